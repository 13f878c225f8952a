package app.evdarex.giftpop;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * SpingoBridge — JavaScript interface exposed to the SpinGo web content under
 * the name "android".
 *
 *   window.android.openBrowser(url)  →  open the URL externally
 *   window.android.close()           →  dispatch CustomEvent('spingo-bridge', {detail:{type:'close'}})
 *   window.android.jsAction(action, payload) → OPEN_URL opens payload externally
 *   window.android.openWebview(url)  →  same as openBrowser
 *
 * Interface methods run on a background thread, so JS evaluation is marshalled
 * onto the UI thread.
 */
public class SpingoBridge {
  private static final String TAG = "GiftPopSpinGo";
  /** The object name exposed on window. */
  static final String NAMESPACE = "android";

  private final Activity activity;
  private final WebView webView;

  SpingoBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  /** Open the given URL in the system browser. */
  @JavascriptInterface
  public void openBrowser(String url) {
    boolean ok = ExternalLinks.open(activity, url);
    // The full URL is written to the debug log.
    Log.d(TAG, "openBrowser ok=" + ok + " url=" + url);
  }

  /** Dispatch the close event to the page; the host activity is not finished. */
  @JavascriptInterface
  public void close() {
    Log.d(TAG, "close -> dispatch spingo-bridge");
    // detail is a JS object literal, not strict JSON, spliced into script text as is, so only
    // fixed literals should be passed.
    dispatch("{type:'close'}");
  }

  /** Handles OPEN_URL by opening the payload externally; other actions are only logged. */
  @JavascriptInterface
  public void jsAction(String action, String payload) {
    Log.d(TAG, "jsAction " + action);
    // payload goes to openBrowser unchanged; any other action is logged and otherwise ignored.
    if ("OPEN_URL".equals(action)) openBrowser(payload);
  }

  /** Alias of openBrowser. */
  @JavascriptInterface
  public void openWebview(String url) {
    openBrowser(url);
  }

  /** Fire the spingo-bridge CustomEvent on the WebView (UI thread). */
  private void dispatch(String detailJson) {
    String js = "window.dispatchEvent(new CustomEvent('spingo-bridge',{detail:" + detailJson + "}))";
    // JavascriptInterface calls arrive off the UI thread, and evaluateJavascript must run on it.
    activity.runOnUiThread(() -> {
      // The null check runs inside the posted task, at the moment the script is evaluated.
      if (webView != null) webView.evaluateJavascript(js, null);
    });
  }
}
