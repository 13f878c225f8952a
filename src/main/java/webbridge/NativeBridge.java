/*
 * Exposes methods that the page calls as NativeBridge; each forwards a game event to the app's
 * IK2GameSendAppEvent listener held by the GameWebView, and getConfig answers by calling back into
 * the page. The listener is read at each call, so it follows whichever load most recently stored
 * it.
 */
package webbridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cc.k2.game.IK2GameSendAppEvent;

import java.util.HashMap;

public final class NativeBridge
{
    /**
     * Both fields receive the same view from GameWebView; getConfig reads parameters through
     * webView but checks them and replies through gameWebView.
     */
    public final GameWebView webView;
    public final GameWebView gameWebView;
    
    public NativeBridge( GameWebView webView, GameWebView gameWebView )
    {
        this.webView = webView;
        this.gameWebView = gameWebView;
    }
    
    /**
     * Puts the text on the system clipboard as plain text under the label copyText.
     */
    @JavascriptInterface
    public void copyText( String text )
    {
        ClipboardManager cm = (ClipboardManager) webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("copyText", text);
        cm.setPrimaryClip(clipData);
    }

    @JavascriptInterface
    public void destroy()
    {
        android.util.Log.d("AndroidNativeBridge" , "destroy");
        // Null until a load stores a listener; until then the event is only logged.
        IK2GameSendAppEvent gameEvent = gameWebView.gameEvent;
        if( gameEvent != null )
        {
            gameEvent.destroy();
        }
    }

    @JavascriptInterface
    public void gameLoaded()
    {
        android.util.Log.d("AndroidNativeBridge" , "gameLoaded");
        IK2GameSendAppEvent gameEvent = gameWebView.gameEvent;
        if( gameEvent != null )
        {
            gameEvent.gameLoaded();
        }
    }

    @JavascriptInterface
    public void gameLoading( String progress )
    {
        android.util.Log.d("AndroidNativeBridge" , "gameLoading->" + progress);
        IK2GameSendAppEvent gameEvent = gameWebView.gameEvent;
        if( gameEvent != null )
        {
            gameEvent.gameLoading( progress );
        }
    }
    

    @JavascriptInterface
    public void gameRecharge()
    {
        android.util.Log.d("AndroidNativeBridge" , "gameRecharge");
        IK2GameSendAppEvent gameEvent = gameWebView.gameEvent;
        if( gameEvent != null )
        {
            gameEvent.gameRecharge();
        }
    }

    @JavascriptInterface
    public void gameStart()
    {
        android.util.Log.e("NativeBridge","gameStart");
        gameWebView.gameEvent.gameStart();
    }

    /**
     * Replies through callGame("getConfig", json) instead of a return value; with no parameters
     * stored, it sends nothing.
     */
    @JavascriptInterface
    public void getConfig()
    {
        android.util.Log.d("AndroidNativeBridge" , "getConfig");
        try
        {
            HashMap<String,Object> configMap = new HashMap<String,Object>();
        
            if( gameWebView.gameParams == null )
            {
                return;
            }

            // appId, userId and code are always sent; e.g. appId 5, userId "u1", code "c" with
            // null configParams gives {"appId":5,"userId":"u1","code":"c"}, in whatever key order
            // the HashMap yields.
            configMap.put("appId",this.webView.gameParams.baseParams.appId);
            configMap.put("userId",this.webView.gameParams.baseParams.userId);
            configMap.put("code",this.webView.gameParams.baseParams.code);
            // String fields are sent only when non-null and non-empty, so the defaults leave out
            // metadata, gameId and currencyIcon but send language "en-US"; the four int fields are
            // always sent, by default coinType 0, amountRate 1, bgmSwitch 1 and gsp 101.
            if( this.webView.gameParams.configParams != null )
            {
                String metadata = this.webView.gameParams.configParams.metadata;
                if( metadata != null && !metadata.isEmpty() )
                {
                    configMap.put("metadata", this.webView.gameParams.configParams.metadata );
                }
                String gameId = this.webView.gameParams.configParams.gameId;
                if( gameId != null && !gameId.isEmpty() )
                {
                    configMap.put("gameId", this.webView.gameParams.configParams.gameId );
                }         
                String language = this.webView.gameParams.configParams.language;
                if( language != null && !language.isEmpty() )
                {
                    configMap.put("language", this.webView.gameParams.configParams.language );
                }          
                configMap.put("coinType", this.webView.gameParams.configParams.coinType );
                configMap.put("amountRate", this.webView.gameParams.configParams.amountRate );
                configMap.put("bgmSwitch", this.webView.gameParams.configParams.bgmSwitch );
                configMap.put("gsp", this.webView.gameParams.configParams.gsp );

                String currencyIcon = this.webView.gameParams.configParams.currencyIcon;
                if( currencyIcon != null && !currencyIcon.isEmpty() )
                {
                    configMap.put("currencyIcon", currencyIcon);
                }
            }

            gameWebView.callGame("getConfig", GameWebView.gson.toJson(configMap));
        }catch( java.lang.Exception e)
        {
            // Any failure, such as a null baseParams, is printed and the page gets no reply.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void refreshBalance( int balance )
    {
        android.util.Log.d("AndroidNativeBridge" , "refreshBalance->" + balance);
        // Like the other forwarding methods, this passes the value to the listener unchanged.
        IK2GameSendAppEvent gameEvent = gameWebView.gameEvent;
        if( gameEvent != null )
        {
            gameEvent.refreshBalance( balance );
        }
    }
}
