package app.evdarex.giftpop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Proxy;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity under Robolectric and plays the page's side of the Capacitor bridge. */
final class Page {
    final MainActivity activity;
    final WebView webView;
    final ShadowWebView shadow;
    private int callbackId;

    Page(Intent intent) {
        // Capacitor's isMinimumWebViewInstalled reads the WebView package's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.getBridge().getWebView();
        shadow = shadowOf(webView);
        // Robolectric's WebView reports progress 0; a page that has loaded reports 100.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class},
                (proxy, method, args) -> method.getName().equals("getProgress") ? 100 : method.invoke(provider, args)));
    }

    Page() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    /** What native-bridge.js sends for Capacitor.nativePromise(plugin, method, options). */
    String call(String plugin, String method, String options) {
        ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
                + (++callbackId) + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return idle();
    }

    String listen(String plugin, String event) {
        return call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Runs the plugin thread and the main looper; returns the last script sent to the page. */
    String idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("CapacitorPlugins".equals(looper.getThread().getName())) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadow.getLastEvaluatedJavascript();
    }

    /** Waits for an answer that a plugin sends from its own thread. */
    String await(String before) throws InterruptedException {
        for (int i = 0; i < 100 && Objects.equals(before, idle()); i++) Thread.sleep(50);
        return idle();
    }

    /** The object that window.Capacitor.fromNative(...) hands the page. */
    static JSONObject result(String js) throws JSONException {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The first view of this type laid over the page in android.R.id.content, or null. */
    <T extends View> T overlay(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        return null;
    }

    /** The page finished loading, as the WebView reports it to the client. */
    void loaded(String url) {
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageFinished(webView, url);
        idle();
    }
}
