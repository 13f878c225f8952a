package app.evdarex.giftpop;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 主 Activity。
 *
 * <p>继承 BridgeActivity（Capacitor），托管 WebView 加载前端。
 * 注册 {@link DevicePlugin} 和 {@link GamePlugin} 供前端调用。
 *
 * <p>执行时机：在 onCreate 中调用 registerPlugin 注册插件，需在 super.onCreate 之前。
 */
public class MainActivity extends BridgeActivity {

    /** 可信来源的 origin，只有 WebView 当前页面属于该来源时才写入邀请码 */
    private static final String TRUSTED_ORIGIN = "https://portal.example";

    /** 在 WebViewListener.onPageLoaded 中注入的 bridge 兼容层 JS */
    private String bridgeGlueJs;

    /** WebView 初始页面是否已加载完成（决定 inviteCode 何时 flush）。 */
    private boolean webViewReady = false;

    // ============ 返回键双按退出 ============

    private long lastBackPressedAt = 0;
    /**
     * The comparison in handleOnBackPressed is inclusive, so a second press exactly 2000 ms after
     * the first still exits.
     */
    private static final long DOUBLE_BACK_EXIT_WINDOW_MS = 2000; // 2 秒

    // ============ 状态栏 ============
    private static final int SHELL_BRAND_COLOR = 0xFF141432;

    // ============ 开屏图 ============
    private static final int SPLASH_BRAND_COLOR = 0xFF1A0780;
    /**
     * The minimum is counted from overlay creation, not from page load. If the page loads 300 ms
     * in, the fade is posted 400 ms later; if it loads after 1200 ms, it is posted with no delay.
     * The maximum is an unconditional timer set in setupSplashOverlay.
     */
    private static final long SPLASH_MIN_MS = 700L;
    private static final long SPLASH_MAX_MS = 3500L;
    private static final long SPLASH_FADE_MS = 260L;

    /**
     * Null means the splash was already dismissed. dismissSplashOverlay clears this first, so
     * whichever of the two timers fires second does nothing.
     */
    private View splashOverlay;
    private long splashShownAt = 0L;

    // ============ 离线回退 ============

    /** 主页面加载失败时弹出的离线界面，WebView 加载成功后隐藏。 */
    private View offlineOverlay;
    /** 主页面加载失败时置 true；重载成功前抑制隐藏离线界面。 */
    private boolean mainFrameHadError = false;

    // ============ 登录页本地图片 ============

    /** /login-assets/ 拦截：仅允许安全命名的静资源，拒绝路径遍历。 */
    private static final String LOGIN_ASSET_PREFIX = "/login-assets/";
    /**
     * Slashes are not in the class, so a matching name is a single path segment under
     * assets/login/.
     */
    private static final Pattern ASSET_NAME = Pattern.compile("^[A-Za-z0-9._-]+$");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 必须在 super.onCreate 之前 install splash screen
        SplashScreen.installSplashScreen(this);

        // 注册自定义插件（必须在 super.onCreate 之前）
        registerPlugin(DevicePlugin.class);
        registerPlugin(GamePlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(RiskPlugin.class);
        // getBridge() below relies on the bridge that super.onCreate builds, so every setup call
        // must come after this line.
        super.onCreate(savedInstanceState);

        // 预加载 bridge-glue.js
        bridgeGlueJs = loadBridgeGlueJs();

        // 状态栏：白色图标（深紫色背景）
        setupStatusBar();

        // WebView：背景设为品牌色
        setupWebViewBackground();
        // Added to the content view after its existing child, so the overlay draws above the
        // WebView until removed.
        setupSplashOverlay();

        // 离线回退：主页面加载失败时显示原生离线界面
        setupOfflineFallback();

        // 返回键双按退出
        setupBackButtonHandling();

        // 注册 WebView 加载完成监听，用于注入 bridge-glue 兼容层
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // This listener runs on every page load, not only the first. The glue is
                // re-injected after each navigation, and scheduleSplashDismiss becomes a no-op
                // once splashOverlay is null.
                injectBridgeGlue(view);
                webViewReady = true;
                flushPendingInviteCode();
                scheduleSplashDismiss();
            }
        });

        // 处理启动 Intent：OAuth 回调（giftpop://auth）/ 邀请链接（giftpop://invite?code=）
        handleIntent(getIntent());
    }

    /**
     * 配置系统状态栏：#141432 深紫色 + 白色图标。
     */
    private void setupStatusBar() {
        Window window = getWindow();
        window.setStatusBarColor(SHELL_BRAND_COLOR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // An appearance of 0 with LIGHT_STATUS_BARS as the mask clears only that bit,
                // which gives light icons on the dark bar.
                controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            // Before API 30 the same effect comes from clearing the light-status-bar flag while
            // leaving the other visibility flags intact.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * 把页面加载完成前的原生 WebView 背景改成品牌深紫色，
     * 避免白闪。
     */
    private void setupWebViewBackground() {
        // If the WebView is not available yet, the background is simply left unchanged.
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            // 品牌紫底遮盖 WebView 尚未绘制前的背景。
            webView.setBackgroundColor(SPLASH_BRAND_COLOR);
        }
    }

    /** 原生开屏图：splash_art 图像 + splash_window 背景。 */
    private void setupSplashOverlay() {
        ImageView overlay = new ImageView(this);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlay.setImageResource(R.drawable.splash_art);
        overlay.setBackgroundResource(R.drawable.splash_window);
        // Being clickable, the overlay consumes touches, so taps do not reach the WebView
        // underneath while the splash is visible.
        overlay.setClickable(true);
        ((ViewGroup) findViewById(android.R.id.content)).addView(overlay);
        splashOverlay = overlay;
        // Uses the same uptime clock that scheduleSplashDismiss subtracts from.
        splashShownAt = SystemClock.uptimeMillis();
        // 安全定时器确保开屏图不会一直挡住页面。
        overlay.postDelayed(this::dismissSplashOverlay, SPLASH_MAX_MS);
    }

    /** 在保证 SPLASH_MIN_MS 可见后，安排开屏图消失。 */
    private void scheduleSplashDismiss() {
        if (splashOverlay == null) {
            return;
        }
        long shownFor = SystemClock.uptimeMillis() - splashShownAt;
        // Clamped at zero so a splash that has already been visible longer than the minimum is
        // dismissed on the next loop pass.
        long delay = Math.max(0L, SPLASH_MIN_MS - shownFor);
        splashOverlay.postDelayed(this::dismissSplashOverlay, delay);
    }

    /** 淡出开屏图并从视图树移除（幂等）。 */
    private void dismissSplashOverlay() {
        View overlay = splashOverlay;
        if (overlay == null) {
            return;
        }
        // Cleared before the animation starts, so a second caller during the 260 ms fade returns
        // early instead of starting another animation.
        splashOverlay = null;
        overlay.animate()
            .alpha(0f)
            .setDuration(SPLASH_FADE_MS)
            .withEndAction(() -> {
                // The view is detached only after the fade ends; the parent check covers an
                // overlay that is no longer attached.
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) {
                    parent.removeView(overlay);
                }
            })
            .start();
    }

    /**
     * 安装 WebViewClient，处理两件事：
     * 1) 拦截 /login-assets/<name> 请求，直接从 APK assets/login/ 返回本地图片；
     * 2) 主页面导航失败时显示离线界面。其余请求交给 BridgeWebViewClient 处理。
     */
    private void setupOfflineFallback() {
        Bridge bridge = getBridge();
        // Subclassing BridgeWebViewClient and calling super keeps Capacitor's own request and
        // lifecycle handling in place.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Packaged login images are checked first, so a match never reaches the bridge's
                // handler or the network.
                WebResourceResponse local = serveLocalAsset(request);
                if (local != null) {
                    return local;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the offline screen; failed images or scripts
                // inside a loaded page are ignored.
                if (request.isForMainFrame()) {
                    mainFrameHadError = true;
                    showOfflineOverlay();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag keeps the overlay up when the browser's error page finishes loading.
                // Only the retry button resets it.
                if (!mainFrameHadError && view.getProgress() == 100) {
                    hideOfflineOverlay();
                }
            }
        });
    }

    /**
     * 处理 /login-assets/<name> 请求，从 assets/login/ 返回本地图片。
     * 不是本地静资源时返回 null（交给正常网络处理）。
     */
    private WebResourceResponse serveLocalAsset(WebResourceRequest request) {
        // Every rejection below returns null, which makes shouldInterceptRequest fall through to
        // the bridge.
        if (request == null || request.getUrl() == null) {
            return null;
        }
        String path = request.getUrl().getPath();
        if (path == null || !path.startsWith(LOGIN_ASSET_PREFIX)) {
            return null;
        }
        String name = path.substring(LOGIN_ASSET_PREFIX.length());
        if (!ASSET_NAME.matcher(name).matches()) {
            return null;
        }
        try {
            // The open stream is handed to the WebResourceResponse, which the WebView reads; it is
            // not closed here.
            InputStream stream = getAssets().open("login/" + name);
            // The MIME type follows the extension: "bg.webp" becomes image/webp, and an unlisted
            // extension such as ".jpg" becomes application/octet-stream.
            String mime = name.endsWith(".webp") ? "image/webp"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".svg") ? "image/svg+xml"
                : "application/octet-stream";
            Map<String, String> headers = new HashMap<>();
            // 给到长缓存，让 WebView 直接复用 APK 资源。
            headers.put("Cache-Control", "public, max-age=31536000, immutable");
            headers.put("X-Asset-Source", "apk");
            // The encoding is null because the body is binary image data.
            return new WebResourceResponse(mime, null, 200, "OK", headers, stream);
        } catch (IOException notFound) {
            // 该资源未打包：回落到网络请求。
            return null;
        }
    }

    /** 展示离线界面。 */
    private void showOfflineOverlay() {
        // Built lazily once and reused. It is attached inside the first child of the content view,
        // so the splash, a later sibling in content, still draws above it.
        if (offlineOverlay == null) {
            offlineOverlay = buildOfflineOverlay();
            ViewGroup content = findViewById(android.R.id.content);
            ((ViewGroup) content.getChildAt(0)).addView(offlineOverlay);
        }
        offlineOverlay.setVisibility(View.VISIBLE);
        // bringToFront lifts it above the WebView within that shared parent.
        offlineOverlay.bringToFront();
    }

    /** WebView 加载成功后隐藏离线界面。 */
    private void hideOfflineOverlay() {
        if (offlineOverlay != null) {
            offlineOverlay.setVisibility(View.GONE);
        }
    }

    /** 构建离线界面：使用纯 View API（无需 inflate 布局文件）。 */
    private View buildOfflineOverlay() {
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // 纯品牌背景色。
        container.setBackgroundColor(SHELL_BRAND_COLOR);
        // Starts hidden; showOfflineOverlay makes it visible after the view is attached.
        container.setVisibility(View.GONE);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams columnParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        container.addView(column, columnParams);

        TextView message = new TextView(this);
        message.setText("网络连接失败");
        message.setTextColor(Color.WHITE);
        message.setTextSize(18);
        message.setGravity(Gravity.CENTER);
        message.setSingleLine(false);
        message.setMaxLines(Integer.MAX_VALUE);
        message.setEllipsize(null);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        message.setLayoutParams(msgParams);
        column.addView(message);

        Button retry = new Button(this);
        retry.setText("重试");
        // 与品牌背景色一致（#141432）。
        retry.setTextColor(SHELL_BRAND_COLOR);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btnParams.topMargin = dp(24);
        retry.setLayoutParams(btnParams);
        retry.setOnClickListener(v -> {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // Clearing the flag before reloading lets onPageFinished hide the overlay if the
                // reload succeeds; another failure sets it again in onReceivedError.
                mainFrameHadError = false;
                webView.reload();
            }
        });
        column.addView(retry);

        return container;
    }

    private int dp(int value) {
        // Converts dp to pixels. At density 2.75, dp(24) rounds 66.0 to 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void setupBackButtonHandling() {
        // 优先 WebView.goBack()，否则处理双按退出。
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                    // WebView history is consumed first, so the exit prompt only appears on the
                    // first page in the history.
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }

                    // Example: a press at t=0 stores 0 and shows the toast; a press at t=1500
                    // finishes; a press at t=2500 instead restarts the window.
                    long now = System.currentTimeMillis();
                    if (now - lastBackPressedAt <= DOUBLE_BACK_EXIT_WINDOW_MS) {
                        finish();
                    } else {
                        lastBackPressedAt = now;
                        Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; handleIntent then replaces it with a
        // copy that has no data URI.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * 处理 giftpop:// deep link：
     * - giftpop://auth?d=<base64>&n=<nonce>  OAuth 登录回调，转发 Telegram 用户数据
     * - giftpop://invite?code=<code>         邀请链接；先缓存，等 WebView 加载后再 flush
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        // Other schemes return before the try block, so their intents are not sanitized.
        if (!"giftpop".equals(data.getScheme())) return;

        String host = data.getHost();

        // Exceptions are swallowed, and the finally block strips the URI even when handling fails
        // or the host is unknown.
        try {
            if ("auth".equals(host)) {
                handleAuthDeepLink(data);
            } else if ("invite".equals(host)) {
                handleInviteDeepLink(data);
            }
            // 其他 host：不需要额外处理
        } catch (Exception e) {
            // 处理失败时忽略
        } finally {
            // 清掉已消费的 giftpop:// URI，避免再次投递时重放；
            // 保留 flags 和 extras。
            Intent sanitized = new Intent(intent);
            sanitized.setData(null);
            setIntent(sanitized);
        }
    }

    private void handleAuthDeepLink(Uri uri) {
        String encoded = uri.getQueryParameter("d");
        String nonce = uri.getQueryParameter("n");
        // The empty-payload check comes first, so a link without data never consumes a nonce.
        if (encoded == null || encoded.isEmpty()) return;
        // 单次 nonce 重放防护：nonce 无效或已用过时直接跳过。
        if (!DevicePlugin.consumeAuthNonce(getApplicationContext(), nonce)) return;
        try {
            // Invalid base64 or JSON throws here and is caught below, so nothing reaches the
            // plugin.
            byte[] bytes = decodeBase64(encoded);
            String json = new String(bytes, StandardCharsets.UTF_8);
            JSObject jsObj = new JSObject(json);
            emitTelegramAuthToPlugin(jsObj);
        } catch (Exception e) {
            // 解码 / 转发失败：静默忽略，用户重新触发登录即可。
        }
    }

    private void handleInviteDeepLink(Uri uri) {
        String code = uri.getQueryParameter("code");
        // Rejected codes leave any earlier pending code untouched. A valid code replaces it and is
        // flushed immediately if the page is ready; otherwise the next page load flushes it.
        if (code != null && INVITE_CODE_PATTERN.matcher(code).matches()) {
            pendingInviteCode = code;
            flushPendingInviteCode();
        }
    }

    /**
     * base64 解码：先把 url-safe 字符替换成标准字符（- → +, _ → /），再按标准 base64 解码一次。
     */
    private byte[] decodeBase64(String encoded) {
        // Base64.DEFAULT skips '-' and '_' instead of rejecting them, and the standard alphabet has
        // neither, so mapping them first decodes both forms, padded or not.
        return Base64.decode(encoded.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }

    private void emitTelegramAuthToPlugin(JSObject nativeAuthData) {
        // The lookup uses the plugin name "Device". If no plugin is registered under that name, or
        // the instance is not a DevicePlugin, the auth data is dropped.
        PluginHandle handle = getBridge().getPlugin("Device");
        if (handle == null) return;
        Plugin instance = handle.getInstance();
        if (instance instanceof DevicePlugin) {
            ((DevicePlugin) instance).emitTelegramAuth(nativeAuthData);
        }
    }

    /**
     * 把 pendingInviteCode 写入 WebView 的 localStorage（key='invite_code'），
     * 让注册流程读取。仅在 WebView 加载完成 + URL 属于 TRUSTED_ORIGIN 时投递。
     */
    private void flushPendingInviteCode() {
        // Returning here keeps the code pending for the next onPageLoaded.
        if (!webViewReady || pendingInviteCode == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        String url = wv.getUrl();
        // Requiring an exact match or a following "/" rejects hosts that merely begin with the
        // same characters as the origin. A mismatch leaves the code pending.
        if (url == null || !(url.equals(TRUSTED_ORIGIN) || url.startsWith(TRUSTED_ORIGIN + "/"))) return;

        final String code = pendingInviteCode;
        // Cleared before posting, so a second flush from another page load cannot write the same
        // code twice.
        pendingInviteCode = null; // 消费后重置，避免重复注入

        // JSONObject.quote yields a double-quoted, escaped string that is also a valid JavaScript
        // string literal.
        String js = "localStorage.setItem('invite_code', "
            + JSONObject.quote(code)
            + ");";
        // Posting queues the script on the WebView's thread instead of evaluating it in the middle
        // of the caller's work.
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    /**
     * 在 WebView 页面加载完成时注入 bridge-glue 兼容层。
     */
    private void injectBridgeGlue(WebView view) {
        // A null or empty script, from a missing asset or read failure, disables injection on
        // every page load.
        if (bridgeGlueJs == null || bridgeGlueJs.isEmpty()) return;
        view.evaluateJavascript(bridgeGlueJs, null);
    }

    /**
     * 从 assets 读取 bridge-glue.js。
     */
    private String loadBridgeGlueJs() {
        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(getAssets().open("bridge-glue.js"), StandardCharsets.UTF_8))) {
                String line;
                // Reads line by line and rejoins with '\n', so CRLF line endings become LF and a
                // trailing newline is always present.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } catch (IOException e) {
            // Any read failure returns null instead of a partial script.
            return null;
        }
    }

    // 邀请码格式校验：仅允许 1-64 位字母、数字、下划线和连字符。
    private static final Pattern INVITE_CODE_PATTERN =
        Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    // 当前待注入的邀请码（WebView 加载完成后由 flushPendingInviteCode 清空）
    private String pendingInviteCode;
}
