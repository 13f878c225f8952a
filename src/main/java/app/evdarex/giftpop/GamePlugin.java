/*
 * Lays a full-screen K2 game view over the Capacitor page on request and relays the game's
 * callbacks to the page as plugin events; at load it also registers the SpingoBridge JavaScript
 * interface. openGame builds the game parameters from the call, then on the main thread replaces
 * any open game view. gameView and game hold the running game, which walletUpdate needs and
 * closeGameView clears. The closeGame method and the game's destroy callback both end in
 * closeGameView. A refused load rejects with the text the loadGameError callback last stored.
 */
package app.evdarex.giftpop;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cc.k2.game.IK2AppSendGameEvent;
import cc.k2.game.IK2GameSendAppEvent;
import cc.k2.game.params.GameBaseParams;
import cc.k2.game.params.GameConfigParams;
import cc.k2.game.params.GameMode;
import cc.k2.game.params.GameParams;
import cc.k2.game.webview.K2GameView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 游戏：K2 游戏（K2GameView 覆盖在页面之上，游戏事件转发给前端）与 SpinGo 桥（window.android）。
 */
@CapacitorPlugin(name = "Game")
public class GamePlugin extends Plugin {
    private K2GameView gameView;
    private IK2AppSendGameEvent game;
    /** 最近一次 loadGameError 的文本，loadGame 返回 null 时用于 reject。 */
    private String lastError;

    @Override
    public void load() {
        // Capacitor 在加载页面之前调用 load()，第一个页面即可使用 window.android。
        WebView webView = getBridge().getWebView();
        webView.addJavascriptInterface(new SpingoBridge(getActivity(), webView), SpingoBridge.NAMESPACE);
    }

    /** 打开 K2 游戏：mode 为 "ROOM_MODE" 时是房间游戏（需 roomId），否则 NORMAL。 */
    @PluginMethod
    public void openGame(PluginCall call) {
        // Only the exact string ROOM_MODE selects room mode; a missing value or any other
        // spelling, such as room_mode, gives NORMAL.
        GameMode mode = GameMode.ROOM_MODE.name().equals(call.getString("mode")) ? GameMode.ROOM_MODE : GameMode.NORMAL;
        // optLong gives 0 when appId is missing or not a number; code and userId default to empty
        // strings.
        GameBaseParams base = new GameBaseParams(call.getData().optLong("appId"),
                call.getString("code", ""), call.getString("userId", ""), mode);
        GameConfigParams config = new GameConfigParams();
        // Each option falls back to the value GameConfigParams already holds, so omitted keys keep
        // its defaults.
        config.metadata = call.getString("metadata", config.metadata);
        config.language = call.getString("language", config.language);
        config.coinType = call.getInt("coinType", config.coinType);
        config.amountRate = call.getInt("amountRate", config.amountRate);
        config.bgmSwitch = call.getInt("bgmSwitch", config.bgmSwitch);
        config.gameId = call.getString("gameId", config.gameId);
        config.gsp = call.getInt("gsp", config.gsp);
        config.currencyIcon = call.getString("currencyIcon", config.currencyIcon);
        GameParams params = new GameParams(base, config);
        params.roomId = call.getString("roomId", "");
        String url = call.getString("url", "");

        getBridge().executeOnMainThread(() -> {
            // A second openGame first tears down the previous view, so openGame leaves at most one
            // game overlay in the content view.
            closeGameView();
            K2GameView view = new K2GameView(getActivity());
            ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gameView = view;
            game = view.loadGame(url, params, gameEvents);
            // A null result means the game refused to load; the half-built view is removed before
            // the call is rejected.
            if (game == null) {
                closeGameView();
                call.reject(lastError);
            } else {
                call.resolve();
            }
        });
    }

    /** 把钱包数据（data 对象）交给运行中的游戏。 */
    @PluginMethod
    public void walletUpdate(PluginCall call) {
        if (game == null) {
            call.reject("no game");
            return;
        }
        // A missing data object is sent to the game as the text of an empty JSON object.
        game.walletUpdate(call.getObject("data", new JSObject()).toString());
        call.resolve();
    }

    @PluginMethod
    public void closeGame(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            closeGameView();
            call.resolve();
        });
    }

    /** 移除游戏视图并销毁其 GameWebView（UI 线程），游戏被拒绝加载时也一样。 */
    private void closeGameView() {
        // The fields are reset even when no view exists, so a repeated call does nothing further.
        if (gameView != null) {
            ((ViewGroup) gameView.getParent()).removeView(gameView);
            // Only a first child that is a WebView is destroyed; any other child is just removed
            // with its parent.
            View inner = gameView.getChildAt(0);
            if (inner instanceof WebView) ((WebView) inner).destroy();
        }
        gameView = null;
        game = null;
    }

    private void emit(String event, String key, Object value) {
        JSObject data = new JSObject();
        // Events without a key carry an empty data object.
        if (key != null) data.put(key, value);
        // Called without the retain flag, so an event fired before the page listens is not kept,
        // unlike telegramAuth.
        notifyListeners(event, data);
    }

    private final IK2GameSendAppEvent gameEvents = new IK2GameSendAppEvent() {
        @Override public void gameLoading(String progress) { emit("gameLoading", "progress", progress); }
        @Override public void gameLoaded() { emit("gameLoaded", null, null); }
        @Override public void gameStart() { emit("gameStart", null, null); }
        @Override public void refreshBalance(int balance) { emit("refreshBalance", "balance", balance); }
        @Override public void gameRecharge() { emit("gameRecharge", null, null); }

        @Override
        public void loadGameError(String error) {
            lastError = error;
            emit("loadGameError", "error", error);
        }

        @Override
        public void destroy() {
            emit("destroy", null, null);
            // closeGameView touches views, so it is posted to the main thread rather than run
            // inside the callback.
            getBridge().executeOnMainThread(GamePlugin.this::closeGameView);
        }
    };
}
