/*
 * Shows one WebView, with JavaScript on, that loads contents/web/index.html from internal storage.
 * Its WebViewClient sends applican-api URLs to executeAPI, lets whitelisted URLs load in place and
 * opens every other URL in an outside app. executeAPI picks an ApplicanAPI from apis by the URL
 * host and passes it the last path segment, the params JSON and cbID. The APIs reply through
 * sendSuccessJS or sendFailJS, which run applican.success or applican.fail in the page.
 * ScreenBacklight writes the brightness fields, and onDestroy reads them.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.HashMap;

import jp.co.seltazo.html5app.applican.api.ApplicanAPI;
import jp.co.seltazo.html5app.applican.api.ScreenBacklight;
import jp.co.seltazo.html5app.common.Whitelist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewを1枚表示する画面。ページからは applican-api://{component}/{method}?params={JSON}&cbID={n}
 * でAPIを呼び出し、結果は applican.success / applican.fail でページに返す
 */
public class WebActivity extends Activity {
  private static final String TAG = WebActivity.class.getSimpleName();
  private static final String API_SCHEME = "applican-api://";

  /** 画面輝度を変更したか(ScreenBacklightが最初の変更時に立てる) */
  public boolean isChangedBrightness = false;
  /** 変更前の画面輝度(0-100) */
  public int originalApplicanBrightness;
  /** 変更前の自動輝度モード */
  public int originalBrightnessMode;

  protected WebView webView;
  /**
   * Keyed by the URI host; "screenbacklight" is the only entry registered.
   */
  private final HashMap<String, ApplicanAPI> apis = new HashMap<String, ApplicanAPI>();

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    apis.put("screenbacklight", new ScreenBacklight(this, this));

    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(API_SCHEME)) {
          executeAPI(Uri.parse(url));
          return true;
        }
        if (Whitelist.getSharedInstance().isAllowedUrl(url)) {
          return false;
        }
        // ホワイトリスト外はアプリの外で開く
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
    });
    setContentView(webView);

    File appDir = getFilesDir();
    // The whitelist is loaded before the page, so links followed from the page are checked against
    // it.
    Whitelist.getSharedInstance().load(this, appDir);
    webView.loadUrl(Uri.fromFile(new File(appDir, "contents/web/index.html")).toString());
  }

  @Override
  protected void onDestroy() {
    // 変更した画面輝度を元に戻す
    if (isChangedBrightness) {
      try {
        JSONObject params = new JSONObject();
        params.put("level", originalApplicanBrightness);
        params.put("mode", originalBrightnessMode);
        // Restores the saved level and mode through the same API the page uses, with a null cbID.
        apis.get("screenbacklight").execute("setScreenBacklightLevel", params, null);
      } catch (JSONException e) {
        Log.e(TAG, e.toString());
      }
    }
    super.onDestroy();
  }

  private void executeAPI(Uri uri) {
    ApplicanAPI api = apis.get(uri.getHost());
    if (api == null) {
      Log.e(TAG, "unknown API: " + uri);
      return;
    }
    try {
      String params = uri.getQueryParameter("params");
      String cbID = uri.getQueryParameter("cbID");
      // Missing params become an empty object and a missing cbID becomes null; params that are not
      // valid JSON are logged, and the API is not called.
      api.execute(uri.getLastPathSegment(), params == null ? new JSONObject() : new JSONObject(params),
          cbID == null ? null : Integer.valueOf(cbID));
    } catch (JSONException e) {
      Log.e(TAG, "bad params: " + uri);
    }
  }

  public void sendSuccessJS(String component, String method, String result) {
    callJS("applican.success", component, method, result);
  }

  public void sendSuccessJS(String component, String method) {
    sendSuccessJS(component, method, null);
  }

  public void sendFailJS(String component, String method, String error) {
    callJS("applican.fail", component, method, error);
  }

  private void callJS(String function, String component, String method, String value) {
    // JSONObject.quote turns each argument into a quoted, escaped JavaScript string, and a null
    // value becomes the literal null.
    webView.evaluateJavascript(function + "(" + JSONObject.quote(component) + "," + JSONObject.quote(method) + ","
        + (value == null ? "null" : JSONObject.quote(value)) + ")", null);
  }
}
