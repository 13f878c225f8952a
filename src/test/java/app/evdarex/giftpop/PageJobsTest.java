/*
 * Checks what MainActivity's WebView client and activity do around page loads. The cases are the
 * offline screen, serving login assets from the APK, back-button handling, writing the invite code
 * from a deep link, and injecting the bridge-glue.js asset. Requests are proxy WebResourceRequest
 * objects. Results are read from the view tree or from the shadow WebView's last evaluated script.
 */
package app.evdarex.giftpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // getUrl and getMethod answer with the given URL and GET; every boolean getter,
        // isForMainFrame included, returns mainFrame, and any other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("getMethod") ? "GET"
                        : method.getReturnType() == boolean.class ? mainFrame : null);
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly,
     * and returns null when none matches.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void mainFrameErrorShowsOfflineScreenUntilRetriedLoadSucceeds() {
        Page page = new Page();
        WebViewClient client = page.shadow.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        View root = page.activity.getWindow().getDecorView();
        // An error on a sub-resource such as a script must not show the offline screen.
        client.onReceivedError(page.webView, request("https://portal.example/a.js", false), error);
        assertNull("sub-resource error", find(root, "网络连接失败"));

        client.onReceivedError(page.webView, request("https://portal.example/", true), error);
        assertTrue(find(root, "网络连接失败").isShown());
        // A finished load alone does not hide the screen; only the load that follows the Retry
        // click does.
        page.loaded("https://portal.example/");
        assertTrue("kept until Retry", find(root, "网络连接失败").isShown());
        find(root, "重试").performClick();
        // Retry reloads the WebView exactly once.
        assertEquals(1, page.shadow.getReloadInvocations());
        page.loaded("https://portal.example/");
        assertFalse(find(root, "网络连接失败").isShown());
    }

    @Test
    public void loginAssetsAreServedFromApkElseLeftToBridge() throws Exception {
        Page page = new Page();
        WebViewClient client = page.shadow.getWebViewClient();
        WebResourceResponse logo = client.shouldInterceptRequest(page.webView,
                request("https://portal.example/login-assets/logo.png", false));
        // Asset responses carry a one-year immutable cache header and name their source; 0x89 is
        // the first byte of the PNG signature.
        assertEquals("image/png", logo.getMimeType());
        assertEquals("public, max-age=31536000, immutable", logo.getResponseHeaders().get("Cache-Control"));
        assertEquals("apk", logo.getResponseHeaders().get("X-Asset-Source"));
        assertEquals(0x89, logo.getData().read());

        // Another host, so that the bridge itself has nothing to serve either.
        assertNull(client.shouldInterceptRequest(page.webView, request("https://cdn.example/login-assets/../x", false)));
        // A path that climbs out with .. and a file absent from the APK both return null, leaving
        // the request to the bridge.
        assertNull(client.shouldInterceptRequest(page.webView, request("https://cdn.example/login-assets/none.png", false)));
    }

    @Test
    public void backGoesBackInHistoryElseSecondPressExits() {
        Page page = new Page();
        page.shadow.setCanGoBack(true);
        // With history available, back navigates the WebView instead of leaving.
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.shadow.getGoBackInvocations());

        page.shadow.setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // Without history, the first press only shows the toast; the second press finishes the
        // activity.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(page.activity.isFinishing());
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void inviteCodeIsWrittenOnceTrustedOriginHasLoaded() {
        Page page = new Page(new Intent(Intent.ACTION_VIEW, Uri.parse("giftpop://invite?code=ABC")));
        // A host that merely starts with portal.example is not the portal, so the code stays
        // pending until the real origin loads.
        page.loaded("https://portal.example.other/");
        assertFalse(page.shadow.getLastEvaluatedJavascript().contains("invite_code"));
        page.loaded("https://portal.example/");
        // The code is written into localStorage as a JSON-quoted string.
        assertEquals("localStorage.setItem('invite_code', \"ABC\");", page.shadow.getLastEvaluatedJavascript());

        // A code containing a space, %20 in the link, is not written at all.
        page.activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("giftpop://invite?code=A%20B")));
        page.loaded("https://portal.example/");
        assertFalse(page.shadow.getLastEvaluatedJavascript().contains("invite_code"));
    }

    @Test
    public void bridgeGlueIsEvaluatedOnEachPageLoad() throws Exception {
        Page page = new Page();
        String glue = new String(page.activity.getAssets().open("bridge-glue.js").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < 2; i++) {
            // Evaluating 0 replaces the last evaluated script, so each pass proves the glue was
            // injected again on that load.
            page.webView.evaluateJavascript("0", null);
            page.loaded("https://portal.example/");
            assertEquals(glue, page.shadow.getLastEvaluatedJavascript());
        }
    }
}
