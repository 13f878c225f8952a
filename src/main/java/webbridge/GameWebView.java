/*
 * Runs the game page and serves both directions of its bridge: loadGame checks the inputs, applies
 * settings and registers NativeBridge once per instance, stores the parameters and listener that
 * NativeBridge reads, then loads the url. Messages from the app to the game go through callGame,
 * which posts a JavaScript OnCallGame call to the UI thread.
 */
package webbridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.k2.game.IK2AppSendGameEvent;
import cc.k2.game.IK2GameSendAppEvent;
import cc.k2.game.params.GameMode;
import cc.k2.game.params.GameParams;

import com.google.gson.Gson;

public final class GameWebView extends WebView implements IK2AppSendGameEvent {
    public static final Gson gson = new Gson();

    public GameWebView(Context context) {
        super(context);
    }
    /**
     * Guards the one-time settings and bridge registration, so a reused view does not register the
     * interface twice.
     */
    public boolean initialized = false;

    /**
     * Set before the room check, so a ROOM_MODE load that fails still replaces them.
     */
    public GameParams gameParams;
    public IK2GameSendAppEvent gameEvent;

    public final GameWebView loadGame(String url, GameParams gameParams, IK2GameSendAppEvent gameEvent) {
        android.util.Log.d("AndroidNativeBridge", "loadGame");

        // Each failed check reports code 1011 with a reason and returns null without loading; a
        // null url or base field throws instead.
        if( url.isEmpty() )
        {
            gameEvent.loadGameError(ResultCodes.describe(12) + "(the game url is invalid)");
            return null;
        }
        
        if( gameParams.baseParams.userId.isEmpty() )
        {
            gameEvent.loadGameError(ResultCodes.describe(12) + "(the game config's userId is invalid)");
            return null;
        }
        
        if( gameParams.baseParams.code.isEmpty() )
        {
            gameEvent.loadGameError(ResultCodes.describe(12) + "(the game config's code is invalid)");
            return null;
        }

        android.util.Log.d("AndroidNativeBridge", "initWeb getSettings()");
        if( !initialized ) {
            // Remote debugging is enabled only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            getSettings().setJavaScriptEnabled(true);

            setBackgroundColor(Color.TRANSPARENT);
            getSettings().setDefaultTextEncodingName("UTF-8");
            getSettings().setAllowFileAccess(true);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setDatabaseEnabled(true);
            getSettings().setDatabasePath(getContext().getFilesDir().getAbsolutePath());
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            getSettings().setDomStorageEnabled(true);
            getSettings().setSupportZoom(true);
            getSettings().setUseWideViewPort(true);
            getSettings().setMediaPlaybackRequiresUserGesture(true);
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            addJavascriptInterface(new NativeBridge(this, this), "NativeBridge");
            setWebViewClient(new WebViewClient());
            initialized = true;
        }

        this.gameParams = gameParams;
        this.gameEvent = gameEvent;

        android.util.Log.d("AndroidNativeBridge", "loadGame end");

        if( gameParams.baseParams.mode == GameMode.ROOM_MODE )
        {
            if( gameParams.roomId.isEmpty() )
            {
                gameEvent.loadGameError(ResultCodes.describe(13));
                return null;
            }
            url += "&isRoom=true&room_id=" + gameParams.roomId;
        }

        loadUrl(url);
        return this;
    }

    @Override
    public final void walletUpdate(String info) {
        callGame("walletUpdate", info);
    }

    // call game message
    public final void callGame(String action, String jsonStr) {
        android.util.Log.d("AndroidNativeBridge","callGame->  " + action + "   " + jsonStr);
        final String obj = jsonStr != null ? jsonStr : "";
        // jsonStr is inserted unquoted as a JavaScript expression, while action is quoted, e.g.
        // OnCallGame('walletUpdate',{...}); a null jsonStr leaves the second argument empty.
        String s = "OnCallGame('" + action + "'," + obj + ")";
        // post runs the evaluation on the view's UI thread, because bridge calls such as getConfig
        // reach callGame from another thread; the script's result is ignored.
        post(() -> {
            evaluateJavascript(s, (value) -> {
            });

        });
    }
}
