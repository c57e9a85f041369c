/*
 * Starts the app. It copies the bundled web assets into internal storage and prepares
 * SystemController before WebActivity's onCreate loads the page from there. Then, when
 * Conf.REMOTE_PUSH is set, it starts the push SDK with itself as the delegate. onResume and
 * onPause keep IxneTixSDK.isActive true only while this screen is in front, and among the delegate
 * callbacks only registration does any work; the rest just log.
 */
package jp.co.seltazo.html5app;

import android.os.Bundle;
import android.util.Log;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.IxneTixSDKDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;

/**
 * 起動画面。同梱のWebコンテンツを展開して表示し、プッシュSDKを開始する
 */
public class MainActivity extends WebActivity implements IxneTixSDKDelegate {
  private static final String TAG = MainActivity.class.getSimpleName();
  private static final String WEB_ASSETS = "contents/web";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // ページを読み込む前に同梱コンテンツを展開し、設定を読み込む
    copyAssets(WEB_ASSETS);
    SystemController sc = SystemController.getInstance();
    sc.main = this;
    sc.initDisplayMetrics(getResources().getDisplayMetrics());
    sc.initUUID();
    sc.initApplican();

    // Must come after the copy, because WebActivity.onCreate loads contents/web/index.html from
    // the files directory immediately.
    super.onCreate(savedInstanceState);

    if (Conf.REMOTE_PUSH) {
      IxneTixSDK sdk = IxneTixSDK.getInstance(getApplicationContext());
      IxneTixSDK.setPHDelegate(this);
      sdk.start();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // SimplePushMessageDialog copies this flag into its service intent when the open button is
    // pressed.
    IxneTixSDK.isActive = true;
  }

  @Override
  protected void onPause() {
    IxneTixSDK.isActive = false;
    super.onPause();
  }

  /**
   * Copies each entry of the asset folder to the same path under getFilesDir(), replacing the
   * files on every launch; an IOException is logged and ends the remaining copies.
   */
  private void copyAssets(String dir) {
    File outDir = new File(getFilesDir(), dir);
    outDir.mkdirs();
    try {
      byte[] buffer = new byte[1024];
      for (String name : getAssets().list(dir)) {
        InputStream in = getAssets().open(dir + "/" + name);
        OutputStream out = new FileOutputStream(new File(outDir, name));
        int size;
        // read returns -1 at end of stream; otherwise only the first size bytes of the 1024-byte
        // buffer hold data.
        while ((size = in.read(buffer)) != -1) {
          out.write(buffer, 0, size);
        }
        in.close();
        out.close();
      }
    } catch (IOException e) {
      Log.e(TAG, "copy assets: " + e);
    }
  }

  /**
   * Returning false would skip the notification and route the push to the inactive callback with
   * an open log, as MessagingServiceTest shows with RecordingDelegate.
   */
  @Override
  public boolean didReceivePushMessage(String pushJson) {
    // trueを返すとSDKが通知を表示する
    return true;
  }

  @Override
  public void didRegisterRegIDWithUserInfo() {
    // The token is saved under "gcm_id" in the default preferences before
    // SystemController.sendDeviceToken runs.
    CommonLib.savePreferences(this, "gcm_id", IxneTixSDK.getRegistrationId());
    SystemController.getInstance().sendDeviceToken();
  }

  @Override
  public void didReceiveRemotePushNotificationWithStateInactive(String pushJson) {
    Log.i(TAG, "push (inactive): " + pushJson);
  }

  @Override
  public void didReceiveRemotePushNotificationWithStateActive(String pushJson) {
    Log.i(TAG, "push (active): " + pushJson);
  }

  @Override
  public void didFailToRegisterRegIDWithError() {
    Log.i(TAG, "registration failed");
  }

  @Override
  public void didCommitData() {
    Log.i(TAG, "data committed");
  }

  @Override
  public void didFailToCommitDataWithError() {
    Log.i(TAG, "commit failed");
  }

  @Override
  public void livepasspushsdkViewWillAppear() {
    Log.i(TAG, "push view will appear");
  }

  @Override
  public void livepasspushsdkViewDidAppear() {
    Log.i(TAG, "push view did appear");
  }

  @Override
  public void livepasspushsdkViewWillDisappear() {
    Log.i(TAG, "push view will disappear");
  }

  @Override
  public void livepasspushsdkViewDidDisappear() {
    Log.i(TAG, "push view did disappear");
  }

  @Override
  public void livepasspushsdkViewDidStoppedVideo(int position, int duration) {
    Log.i(TAG, "push video stopped at " + position + "/" + duration);
  }
}
