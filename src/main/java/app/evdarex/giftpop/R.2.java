package app.evdarex.giftpop;

public final class R {
    private R() {}

    public static final class string {
        public static int title_activity_main = 2131558446;
        public static int custom_url_scheme = 2131558438;
        public static int app_name = 2131558428;
        public static int package_name = 2131558443;
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131755009;
        public static int config = 2131755008;
        private xml() {}
    }

    public static final class color {
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int colorAccent = 2131034160;
        public static int brandDark = 2131034145;
        public static int statusBarBackground = 2131034202;
        public static int splashBackground = 2131034201;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_launcher_background = 2131165280;
        public static int splash_art = 2131165296;
        public static int splash_icon = 2131165297;
        public static int splash_no_icon = 2131165298;
        public static int splash_window = 2131165299;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492868;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        private mipmap() {}
    }
}
