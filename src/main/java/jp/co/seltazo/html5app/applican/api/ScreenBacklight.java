/*
 * Reads and sets the system screen brightness for calls from the page's JavaScript, converting
 * between the system setting of 0–255 and a 0–100 level seen by the page. execute records the
 * called name and dispatches to one of two handlers. Each handler takes the activity from a weak
 * reference, reads or writes Settings.System through its content resolver, and answers through the
 * activity's success or failure callback under that recorded name. Setting needs write-settings
 * permission on Android 6.0 and later, and the first set saves the prior brightness and mode on
 * the activity.
 */
package jp.co.seltazo.html5app.applican.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.seltazo.html5app.WebActivity;

import org.json.JSONObject;

/**
 * 画面バックライト制御API(Android)
 */
public class ScreenBacklight extends ApplicanAPI {
  private final String TAG = ScreenBacklight.class.getSimpleName();

  private final String component = "screenbacklight";
  /**
   * Name of the JS method being handled; the handlers pass it back in every callback, so it links
   * one call to its reply.
   */
  private String method = "undefined";

  private final static int MAX_BRIGHTNESS = 100;
  private final static int MIN_BRIGHTNESS = 0;
  /**
   * Top of the system brightness setting; the conversions scale between this and MAX_BRIGHTNESS.
   */
  private final static int MAX_ANDROID_BRIGHTNESS = 255;

  /**
   * Weak references keep this object from holding the activity alive; each handler returns
   * silently once the activity has been cleared.
   */
  protected WeakReference<WebActivity> web;
  private WeakReference<Context> context;

  /**
   * Codes put in front of failure messages, which are sent as code, a colon and the exception
   * message (which may be null).
   */
  private class ScreenBacklightError {
    public static final String NOT_EXIST_ERROR = "NOT_EXIST";
    public static final String SYSTEM_ERROR = "SYSTEM_ERROR";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
  }

  public ScreenBacklight(Context context, WebActivity activity){
    this.web = new WeakReference<WebActivity>(activity);
    this.context = new WeakReference<Context>(context);
  }

  /**
   * ScreenBacklightAPIメソッド呼び出し
   * @param method JSから呼び出されたメソッド名
   * @param params JSから渡された引数
   * @param cbID コールバックID
   */
  @Override
  public void execute(String method, JSONObject params, Integer cbID) {
    Log.i(TAG, "Executing: " + method + "_JSMethod");
    this.method = method;
    if("getScreenBacklightLevel".equals(method)){
      getScreenBacklightLevelJSMethod(params);
    }else if("setScreenBacklightLevel".equals(method)){
      setScreenBacklightLevelJSMethod(params);
    }else{
      // Unknown names send no callback to JS.
      this.method = "undefined";
      return;
    }
  }

  /**
   * JS メソッド(getScreenBacklightLevel)の処理本体。
   * 画面輝度を取得する。<br>
   * 画面輝度は100(最大)～0(最小)の値で表す。<br>
   * getScreenBacklightLevelの成功結果には画面輝度(number)をセットする。<br>
   * @param params JSから渡された引数
   */
  private void getScreenBacklightLevelJSMethod(JSONObject params) {
    Log.i(TAG, "getScreenBacklightLevelJSMethod");
    WebActivity weba = this.web.get();
    // With no activity there is nothing to report to, so no callback is sent.
    if(weba==null){
      Log.e(TAG, "WebActivity is null");
      return;
    }
    // 取得
    try {
      // 自動輝度 0:手動、1:自動
      int mode = Settings.System.getInt(weba.getApplicationContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS_MODE);
      // 輝度 0～255
      int brightness = Settings.System.getInt(weba.getApplicationContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS);
      // Applican輝度(0-100)に変換
      int level = toApplicanBrightness(brightness);

      // Example: a system value of 127 gives level 49, because 127/255*100 = 49.8 is truncated.
      Log.i(TAG, "mode=" + mode + ", brightness=" + brightness + ", level=" + level);

      // JSにデータを返す
      weba.sendSuccessJS(component, method, String.valueOf(level));
    } catch (Exception e) {
      e.printStackTrace();
      // A missing setting raises SettingNotFoundException, which is reported here as SYSTEM_ERROR.
      weba.sendFailJS(component, method, ScreenBacklightError.SYSTEM_ERROR + ":" + e.getMessage());
    }
  }

  /**
   * JS メソッド(setScreenBacklightLevel)の処理本体。
   * 画面輝度を設定する。<br>
   * 画面輝度は100(最大)～0(最小)の値で表す。<br>
   * setScreenBacklightLevelの成功結果はnullをセットする。<br>
   * @param params JSから渡された引数
   */
  private void setScreenBacklightLevelJSMethod(JSONObject params) {
    Log.i(TAG, "setScreenBacklightLevelJSMethod");
    WebActivity weba = this.web.get();
    if(weba==null){
      Log.e(TAG, "WebActivity is null");
      return;
    }
    // 設定
    try {
      // Without permission, the settings screen is opened and the method returns without any
      // callback to JS.
      if(checkSystemWritePermission(weba)){
        // Applican輝度(0-100)をAndroid輝度(0-255)に変換
        int level = params.getInt("level");
        // Example: level 50 gives 50/100*255 = 127.5, truncated to 127; level 150 is first clamped
        // to 100 and gives 255.
        int brightness = toSystemBrightness(level);

        Log.i(TAG, "****** level="+level+", Brightness="+brightness);

        // Only the first change saves the prior brightness (as a 0–100 level) and mode on the
        // activity, so repeated calls keep the values from before any change.
        if(!weba.isChangedBrightness){
          weba.isChangedBrightness = true;
          // オリジナル輝度バックアップ
          weba.originalApplicanBrightness = toApplicanBrightness(getScreenBrightness());
          // オリジナル自動輝度バックアップ
          weba.originalBrightnessMode = getScreenBrightnessMode();

          Log.d(TAG, "originalBrightness:"+ weba.originalApplicanBrightness +
              ", originalMode" + weba.originalBrightnessMode);
        }

        // モードを取得する(オプション)はない場合は0(手動)とする
        int mode = params.optInt("mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // 自動(mode=1)か手動(mode=0)かを判断し、設定する
        Settings.System.putInt(weba.getApplicationContext().getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            mode);
        // 輝度の設定
        Settings.System.putInt(weba.getApplicationContext().getContentResolver(),
            Settings.System.SCREEN_BRIGHTNESS,
            brightness);

        // JSにデータを返す
        weba.sendSuccessJS(component, method);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A missing or non-integer "level" throws JSONException and is reported here as
      // SYSTEM_ERROR.
      weba.sendFailJS(component, method, ScreenBacklightError.SYSTEM_ERROR + ":" + e.getMessage());
    }
  }

  /**
   * 画面輝度(0-255)を取得
   * @return 画面輝度
   */
  private int getScreenBrightness() {
    WebActivity weba = this.web.get();
    if(weba==null){
      // Returns 0 when the activity is gone or the setting is missing, which becomes level 0 in
      // the backup.
      return 0;
    }
    try {
      return Settings.System.getInt(weba.getApplicationContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS);
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * 輝度モードを取得
   * @return 0:手動、1:自動
   */
  private int getScreenBrightnessMode() {
    WebActivity weba = this.web.get();
    if(weba==null){
      // -1 marks an unknown mode, distinct from manual 0 and automatic 1.
      return -1;
    }
    try {
      return Settings.System.getInt(weba.getApplicationContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS_MODE);// 0:手動、1:自動
    } catch (Settings.SettingNotFoundException e) {
      e.printStackTrace();
      return -1;
    }
  }

  /**
   * パーミッションチェック(6.0以降)
   * @return true:許可、false:不許可
   */
  private boolean checkSystemWritePermission(WebActivity weba) {
    // Below API 23 (6.0), writing system settings needs no runtime check, so the method returns
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(weba)) {
        // パーミッションが有効な場合
        return true;
      } else {
        // パーミッションが無効な場合
        openAndroidPermissionMenu(weba);
        return false;
      }
    } else {
      // Android 6未満の場合
      return true;
    }
  }

  /**
   * パーミッション設定画面を開く(6.0以降)
   */
  private void openAndroidPermissionMenu(WebActivity weba) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      // The package: URI opens this app's own entry in the write-settings screen.
      intent.setData(Uri.parse("package:" + weba.getPackageName()));
      weba.startActivity(intent);
    }
  }

  /**
   * System輝度(0～255)をApplican輝度(0～100)へ変換
   * @param brightness System輝度(0～255)
   * @return Applican輝度(0～100)
   */
  private int toApplicanBrightness(int brightness) {
    // Truncates toward zero: 255 gives 100, 254 gives 99, and 2 gives 0.
    return (int) (brightness / (double) MAX_ANDROID_BRIGHTNESS * MAX_BRIGHTNESS);
  }

  /**
   * Applican輝度(0～100)をSystem輝度(0～255)へ変換
   * @param level Applican輝度(0～100)
   * @return System輝度(0～255)
   */
  private int toSystemBrightness(int level) {
    level = normalizeBrightness(level); // Applican輝度(0-100)に正規化
    return (int) (level / (double) MAX_BRIGHTNESS * MAX_ANDROID_BRIGHTNESS); // Android輝度(0-255)へ変換
  }

  /**
   * 画面輝度を正規化(0-100にする)
   * @param level 画面輝度
   * @return 正規化された画面輝度
   */
  private int normalizeBrightness(int level) {
    int normalizedLevel = level;

    // Clamps the level: 150 becomes 100, -5 becomes 0, and values in range pass through.
    if (level > MAX_BRIGHTNESS) {
      normalizedLevel = MAX_BRIGHTNESS;//100
    } else if (level < MIN_BRIGHTNESS) {
      normalizedLevel = MIN_BRIGHTNESS;//0
    }
    return normalizedLevel;
  }

}
