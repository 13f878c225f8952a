/*
 * Drives the Game plugin and the link helpers under Robolectric. The game tests open a game with a
 * fixed URL, appId 7 and code c1. They then talk to the overlay's GameWebView through its
 * NativeBridge interface and read back the script it evaluates. The other tests call SpingoBridge
 * and ExternalLinks directly. Each reads the next started activity as package, data and a
 * custom-tabs marker.
 */
package app.evdarex.giftpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import cc.k2.game.webview.K2GameView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import webbridge.GameWebView;
import webbridge.NativeBridge;
import webbridge.ResultCodes;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.DebugSwitch.class)
public class GameTest {
    /** Keeps the last WebView.setWebContentsDebuggingEnabled value, which Robolectric drops. */
    @Implements(WebView.class)
    public static class DebugSwitch extends ShadowWebView {
        /**
         * Static because the shadowed method is static; it stays false unless some code turns
         * debugging on.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    private final Page page = new Page();

    private String open(String options) {
        // options is spliced after a comma into JSON text, so it must be one or more complete
        // key:value pairs.
        return page.call("Game", "openGame", "{\"url\":\"https://game.example/play?g=1\",\"appId\":7,\"code\":\"c1\"," + options + "}");
    }

    private K2GameView gameView() {
        return page.overlay(K2GameView.class);
    }

    private String startedView() {
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        // The Custom Tabs session extra marks a custom tab; a null package prints as "null", and
        // no started activity gives null.
        return started == null ? null : started.getPackage() + " " + started.getDataString()
                + (started.hasExtra("android.support.customtabs.extra.SESSION") ? " customtabs" : "");
    }

    @Test
    public void gameOpensWithConfigEventsWalletAndDestroy() throws Exception {
        assertTrue(Page.result(open("\"userId\":\"u1\",\"metadata\":\"m\",\"gameId\":\"g7\",\"currencyIcon\":\"coin.png\"")).getBoolean("success"));
        GameWebView game = (GameWebView) gameView().getChildAt(0);
        ShadowWebView shadow = shadowOf(game);
        assertEquals("https://game.example/play?g=1", shadow.getLastLoadedUrl());
        NativeBridge bridge = (NativeBridge) shadow.getJavascriptInterface("NativeBridge");

        // getConfig answers by evaluating OnCallGame('getConfig',{...}); the JSON is cut from
        // after the first comma to before the closing parenthesis.
        bridge.getConfig();
        page.idle();
        String js = shadow.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("OnCallGame('getConfig',"));
        JSONObject config = new JSONObject(js.substring(js.indexOf(',') + 1, js.length() - 1));
        assertEquals(7, config.getInt("appId"));
        assertEquals("u1", config.getString("userId"));
        assertEquals("c1", config.getString("code"));
        assertEquals("m", config.getString("metadata"));
        assertEquals("g7", config.getString("gameId"));
        // open passed neither language nor gsp, so these values come from the config's own
        // defaults.
        assertEquals("en-US", config.getString("language"));
        assertEquals(101, config.getInt("gsp"));
        assertEquals("coin.png", config.getString("currencyIcon"));
        assertNotNull("links stay in the game", shadow.getWebViewClient());
        assertFalse("no remote debugging outside debuggable builds", DebugSwitch.enabled);

        page.listen("Game", "gameLoaded");
        page.listen("Game", "refreshBalance");
        bridge.gameLoaded();
        // Call ids count up per page call: openGame was 1, the gameLoaded listener 2 and
        // refreshBalance 3, so this event answers callback 2.
        assertEquals("the gameLoaded listener", "2", Page.result(page.idle()).getString("callbackId"));
        bridge.refreshBalance(50);
        assertEquals(50, Page.result(page.idle()).getJSONObject("data").getInt("balance"));

        page.call("Game", "walletUpdate", "{\"data\":{\"coins\":5}}");
        // The wallet data reaches the game as its JSON text inside OnCallGame.
        assertEquals("OnCallGame('walletUpdate',{\"coins\":5})", shadow.getLastEvaluatedJavascript());

        // The game's own destroy removes the overlay and destroys its WebView through
        // closeGameView on the main thread.
        bridge.destroy();
        page.idle();
        assertNull(gameView());
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void gameChecksUserIdAndRoom() throws Exception {
        JSONObject noUser = Page.result(open("\"userId\":\"\""));
        // An empty userId is rejected, and closeGameView leaves no overlay behind.
        assertTrue(noUser.getJSONObject("error").getString("message").startsWith(ResultCodes.describe(12)));
        assertNull(gameView());
        assertTrue(Page.result(open("\"userId\":\"u1\",\"mode\":\"ROOM_MODE\"")).getJSONObject("error")
                .getString("message").contains("code:1012"));
        // With a roomId, the game URL gains the isRoom and room_id query parameters.
        open("\"userId\":\"u1\",\"mode\":\"ROOM_MODE\",\"roomId\":\"r9\"");
        assertEquals("https://game.example/play?g=1&isRoom=true&room_id=r9",
                shadowOf((GameWebView) gameView().getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void spingoBridgeClosesAndOpensUrlsInCustomTabs() {
        SpingoBridge spingo = (SpingoBridge) page.shadow.getJavascriptInterface(SpingoBridge.NAMESPACE);
        // close reaches the page as a spingo-bridge CustomEvent on window.
        spingo.close();
        assertEquals("window.dispatchEvent(new CustomEvent('spingo-bridge',{detail:{type:'close'}}))", page.idle());
        spingo.openBrowser("https://spingo.example/a");
        assertEquals("null https://spingo.example/a customtabs", startedView());
        // OPEN_URL through jsAction opens the same way as openBrowser: a custom tab with no fixed
        // package.
        spingo.jsAction("OPEN_URL", "https://spingo.example/b");
        assertEquals("null https://spingo.example/b customtabs", startedView());
    }

    @Test
    public void externalLinksRouteByScheme() {
        assertTrue(ExternalLinks.open(page.activity, "https://play.google.com/store/apps/details?id=com.foo&referrer=abc"));
        assertEquals("com.android.vending market://details?id=com.foo&referrer=abc", startedView());
        // A scheme the router does not handle returns false and starts nothing.
        assertFalse(ExternalLinks.open(page.activity, "ftp://files.example/x"));
        assertNull(startedView());

        // Only a browser is installed: the intent's target is missing.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        // Registers a browser for https VIEW intents, so the fallback URL has a handler while
        // checkActivities makes unresolvable starts fail.
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(ExternalLinks.open(page.activity, "intent://scan/#Intent;scheme=zxing;package=com.missing;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end"));
        assertEquals("null https://fallback.example/ customtabs", startedView());
    }
}
