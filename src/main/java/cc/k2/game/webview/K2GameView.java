/*
 * Hosts one game web view that is replaced on every load: loadGame removes and destroys any
 * previous GameWebView, adds a new one filling this layout, then hands the url and parameter
 * checks and the loading to it. The returned object is that view, through which the app pushes
 * wallet updates to the game.
 */
package cc.k2.game.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import webbridge.GameWebView;
import webbridge.ResultCodes;

import cc.k2.game.IK2AppSendGameEvent;
import cc.k2.game.IK2GameSendAppEvent;
import cc.k2.game.params.GameParams;

public class K2GameView extends FrameLayout {

	private GameWebView container;

	public K2GameView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	public K2GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    	init(context);
	}

	public K2GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public K2GameView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
	}

	/**
	 * 加载游戏
	 * 
	 * @param url
	 *            游戏url
	 * @param gameParams
	 *            游戏参数
	 * @param gameEvent
	 *            接受游戏事件接口
	 * @return 可操作游戏实例
	 */
	public IK2AppSendGameEvent loadGame(String url, GameParams gameParams, IK2GameSendAppEvent gameEvent) {
		// Locks on the class, so loads on all K2GameView instances run one at a time, not just
		// loads on this one.
		synchronized (K2GameView.class) {

			try {
				if (container != null) {
				    if( container.getParent() != null )
                    {
                        this.removeView(container);
                    }
					container.destroy();
					container = null;
				}
				container = new GameWebView(getContext());
				this.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

			} catch (Exception e) {
				e.printStackTrace();
				// A failure while creating or attaching the view is reported as code 1006 with the
				// exception text, and null is returned.
				gameEvent.loadGameError(ResultCodes.describe(7) + "(" + e + ")");
				return null;
			}

			return container.loadGame(url, gameParams, gameEvent);
		}
	}

}
