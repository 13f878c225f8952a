package app.evdarex.giftpop;

/** Stand-in for the R class generated during Android resource linking. */
public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_notification = 0x7f070074;
        public static int ic_offline = 0x7f070075;
        public static int splash_art = 0x7f070087;
        public static int splash_icon = 0x7f070088;
        public static int splash_no_icon = 0x7f070072;
        public static int splash_window = 0x7f070089;
        public static int splash_window_art = 0x7f07008a;

        private drawable() {}
    }

    public static final class color {
        public static int brandDark = 0x7f050021;
        public static int colorAccent = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int icLauncherBackground = 0x7f050048;
        public static int notificationAccent = 0x7f050055;
        public static int splashBackground = 0x7f050066;
        public static int splashInk = 0x7f050067;
        public static int splashWave = 0x7f050068;
        public static int statusBarBackground = 0x7f050069;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int custom_url_scheme = 0x7f0e0039;
        public static int exit_confirm = 0x7f0e003a;
        public static int game_recharge_go = 0x7f0e003f;
        public static int game_recharge_prompt = 0x7f0e0040;
        public static int gcm_defaultSenderId = 0x7f0e0041;
        public static int google_api_key = 0x7f0e0042;
        public static int google_app_id = 0x7f0e0043;
        public static int google_crash_reporting_api_key = 0x7f0e0044;
        public static int google_storage_bucket = 0x7f0e0045;
        public static int offline_retry = 0x7f0e0047;
        public static int offline_title = 0x7f0e0048;
        public static int package_name = 0x7f0e0049;
        public static int project_id = 0x7f0e004a;
        public static int push_channel_desc = 0x7f0e004b;
        public static int push_channel_name = 0x7f0e004c;
        public static int splash_loading = 0x7f0e004e;
        public static int title_activity_main = 0x7f0e0050;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;

        private xml() {}
    }
}
