/*
 * Shared singleton holding screen metrics, login and list state, and helpers used across the app.
 * Layout sizes are given in a virtual space baseW units wide (320 by default) and scaled to device
 * pixels, so initDisplayMetrics must run before v2r, r2v or createParam give screen-based sizes.
 * main must be assigned before initUUID, initApplican, makeLightBitmap, sendDeviceToken and the
 * password methods, which reach preferences or resources through it. Passwords are stored
 * encrypted under a key made from a random per-install seed, and device-token registration runs on
 * its own thread against a URL built from Conf.REG_URL.
 */
package jp.co.seltazo.html5app.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.bronco.app.bronco.R;
import jp.co.seltazo.html5app.MainActivity;
import jp.co.seltazo.html5app.WebActivity;
import jp.selmelio.lib.CommonLib;
import jp.selmelio.lib.Encryptor;

import org.json.JSONArray;

public class SystemController {
  /**
   * Created eagerly when the class loads; getInstance always returns this one object.
   */
  private static SystemController instance = new SystemController();

  private SystemController() {
    FP = ViewGroup.LayoutParams.FILL_PARENT;
    WC = ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  public static SystemController getInstance() {
    return instance;
  }

  /** デバッグログ出力有効化フラグ */
  private boolean _isDebugLog = false;
  /** FILL_PARENTの意味 */
  public final int FP;
  /** WRAP_CONTENTの意味 */
  public final int WC;
  /** 画面幅ピクセル */
  public float widthPixels = 0;
  /** 画面高さピクセル */
  public float heightPixels = 0;

  /** 基準座標横幅 */
  public float baseW = 320;
  /** 基準座標高さ */
  public float baseH = 480;

  /** デバイス画面幅 */
  public int DW;
  /** デバイス画面高さ */
  public int DH;

  /** ステータスバーの高さ */
  public float statusBarHSave = -1;
  /** ステータスバーの高さ */
  public float statusBarH = -1;
  /** タブバーの高さ */
  public float tabBarH = -1;
  /** デバイス画面幅中央座標 */
  public int centerX;
  /** デバイス画面高さ中央座標 */
  public int centerY;

  /** 論理密度 */
  public float density;
  /** ディスプレイ描画サイズ */
  public float densityDpi;
  /** 文字描画サイズ */
  public float scaledDensity;
  /** 横方向の論理解像度 */
  public float xDpi;
  /** 縦方向の論理解像度 */
  public float yDpi;

  /** OSバージョン */
  public int osVer = 1;

  public boolean isLowmemory = false;

  /** SystemController Activity　*/
  public MainActivity main = null;

  public boolean isShowKeybord;

  private BitmapFactory.Options _bmfOptions;

  /** パスワード暗号化キーの元になる値を保存する設定名（値はインストールごとの乱数） */
  private final String SEED = "key_seed";

  /**
   * Cached by getKey after its first call.
   */
  private Key key = null;

  public boolean isLogin = false;
  public String email = null;
  public String passwd = null;
  public String uuid = null;

  public WebActivity parentWebView = null;

  public ArrayList<String> consoleArray = new ArrayList<String>();

  public String scheme = null;

  public int listType = 1;
  public JSONArray listData = null;
  public String listTitle = "";
  public int listImgW = 50;
  public int listImgH = 50;

  public int APPC_TYPE_VER = 15;

  /**
   * 基準座標の値をデバイスの実サイズに変換
   *
   * @param s 基準座標の値
   */
  public int v2r(int s) {
    // The multiplication is done in int and the division in float: with DW 1080, v2r(100) = 108000
    // / 320 = 337.5, which is cast to 337. DW is 0 until initDisplayMetrics runs, so results are 0
    // before then.
    return (int) (s * DW / baseW);
  }

  /**
   * 基準座標の値をデバイスの実サイズに変換
   *
   * @param s 基準座標の値
   */
  public float v2r(float s) {
    return (s * DW / baseW);
  }

  /**
   * デバイスの実サイズを基準座標の値(0～baseW)に変換
   *
   * @param s デバイスの実サイズ
   */
  public int r2v(int s) {
    // Inverse of v2r, clamped to [0, baseW]: with DW 1080, r2v(540) = 160, and r2v(2000) = 592 is
    // clamped to 320.
    int ret = (int) (s * baseW / DW);
    if (ret < 0)
      ret = 0;
    if (ret > baseW)
      ret = (int) baseW;
    return ret;
  }

  /**
   * デバイスの実サイズを基準座標の値(0～baseW)に変換
   *
   * @param s デバイスの実サイズ
   */
  public float r2v(float s) {
    float ret = s * baseW / DW;
    if (ret < 0)
      ret = 0;
    if (ret > baseW)
      ret = baseW;
    return ret;
  }

  /**
   * dpの値を基準座標の値に変換
   *
   * @param p dpの値
   */
  public float dp2v(float p) {
    // Scales by scaledDensity, which includes the user's font-size setting, before converting:
    // with scaledDensity 3 and DW 1080, 10 dp gives 30 px, which is about 8.9 units.
    return r2v(p * scaledDensity);
  }

  /**
   * 画面幅画面高さを設定
   *
   */
  public void initDisplayMetrics(DisplayMetrics d) {
    density = d.density;
    densityDpi = d.densityDpi;
    scaledDensity = d.scaledDensity;
    widthPixels = d.widthPixels;
    heightPixels = d.heightPixels;
    xDpi = d.xdpi;
    yDpi = d.ydpi;

    DW = (int) widthPixels;
    // Without a measured status bar height, DH follows the baseW:baseH ratio, so width 1080 gives
    // DH = 480 * 1080 / 320 = 1620. With a measured height, DH is the real height below the bar
    // and baseH is recomputed at the same scale; for example, height 1920 and bar 63 give DH 1857
    // and baseH 550.
    if (statusBarH < 0) {
      DH = (int) (baseH * widthPixels / baseW);
    } else {
      DH = (int) (heightPixels - statusBarH);
      baseH = (int) (DH * baseW / DW);
    }
    centerX = DW / 2;
    centerY = DH / 2;

    osVer = Build.VERSION.SDK_INT;
  }

  /**
   * ステータスバーの高さを取得
   */
  public float getStatusBarHeight(Window w) {
    Rect r = new Rect();
    w.getDecorView().getWindowVisibleDisplayFrame(r);
    // Returns the top edge of the window's visible display frame in pixels; assigning it to
    // statusBarH before initDisplayMetrics selects the measured-height branch there.
    return r.top;
  }

  /**
   * LinearLayout用パラメータ指定(ピクセル指定)
   *
   * @param w 横幅
   * @param h 縦幅
   * @return パラメータ
   */
  public LinearLayout.LayoutParams createParam(int w, int h) {
    // Width and height are both scaled by v2r, so a request of 320 x 50 fills the full device
    // width.
    return new LinearLayout.LayoutParams(v2r(w), v2r(h));
  }

  /**
   * LinearLayout用パラメータ指定
   *
   * @param w 横幅
   * @param h 縦幅
   * @return パラメータ
   */
  public LinearLayout.LayoutParams createParam(float w, float h) {
    return new LinearLayout.LayoutParams((int) v2r(w), (int) v2r(h));
  }

  /**
   * RelativeLayout用パラメータ指定
   *
   * @param x 座標X
   * @param y 座標Y
   * @param w 横幅
   * @param h 縦幅
   * @return パラメータ
   */
  public RelativeLayout.LayoutParams createParam(int x, int y, int w, int h) {
    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(v2r(w), v2r(h));
    // x and y become the left and top margins, placing the view from the parent's top-left corner;
    // the right and bottom margins stay 0.
    param.setMargins(v2r(x), v2r(y), 0, 0);
    return param;
  }

  /**
   * RelativeLayout用パラメータ指定
   *
   * @param x 座標X
   * @param y 座標Y
   * @param w 横幅
   * @param h 縦幅
   * @return パラメータ
   */
  public RelativeLayout.LayoutParams createParam(float x, float y, float w, float h) {
    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) v2r(w), (int) v2r(h));
    param.setMargins((int) v2r(x), (int) v2r(y), 0, 0);
    return param;
  }

  /**
   * ViewGroupパラメータ指定
   *
   * @param w 横幅
   * @param h 縦幅
   * @return パラメータ
   */
  public ViewGroup.LayoutParams createViewGroupParam(int w, int h) {
    return new ViewGroup.LayoutParams(v2r(w), v2r(h));
  }

  /**
   * Full width and content height, with the same scaled margin on the left and right.
   */
  public LinearLayout.LayoutParams createTextParam(int margin) {
    LinearLayout.LayoutParams param =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    param.setMargins(this.v2r(margin), 0, this.v2r(margin), 0);
    return param;
  }

  public void log(String txt) {
    // Logs only when _isDebugLog is set; a null text logs the word null.
    if (!_isDebugLog) return;
    if (txt == null) {
      Log.i("[Trace]", "null");
      return;
    }
    Log.i("[Trace]", txt);
  }

  /**
   * 軽量化されたBitmapを生成します。
   *
   * @param res リソース
   * @param id リソースID
   * @return 生成したBitmap
   */
  public Bitmap makeLightBitmap(Resources res, int id) {
    // The options are built once, and only after main is set; until then the method returns null
    // without decoding.
    if (_bmfOptions == null && main != null) {
      _bmfOptions = new BitmapFactory.Options();
      // ARGB_4444 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, halving bitmap memory
      // at the cost of colour depth.
      _bmfOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
      _bmfOptions.inPurgeable = true;
      DisplayMetrics d = main.getResources().getDisplayMetrics();
      _bmfOptions.inDensity = d.densityDpi;
    }
    if (_bmfOptions == null) {
      return null;
    }
    return BitmapFactory.decodeResource(res, id, _bmfOptions);
  }

  public void initUUID() {
    String uuidTmp = null;

    try {
      uuidTmp = CommonLib.loadPreferences(main, "uuid");
    } catch (Exception e) {
    }

    // A failed or empty load counts as first run: a new upper-case random UUID is generated and
    // saved, so later launches reuse the same value.
    if (uuidTmp == null || uuidTmp.length() < 1) {
      uuidTmp = UUID.randomUUID().toString();
      uuidTmp = uuidTmp.toUpperCase();
      CommonLib.savePreferences(main, "uuid", uuidTmp);
    }
    uuid = uuidTmp;
  }

  public void initApplican() {
    Resources resources = this.main.getResources();
    try {
      Conf.GCM_SENDER_ID = resources.getString(R.string.GCM_SENDER_ID);
    } catch (Exception e) {
    }

    // These three reads share one try: if any is missing, a dialog is shown and the ones read
    // before it keep their new values.
    try {
      Conf.ZIP_URL = resources.getString(R.string.ZIP_URL);
      Conf.REG_URL = resources.getString(R.string.REG_URL);
      Conf.APP_KEY = "YOUR_APP_KEY_PREFIX" + resources.getString(R.string.APP_KEY);
    } catch (Exception e) {
      CommonLib.showDialog(main, "初期化エラー", "アプリ基本設定値が読み取れませんでした。");
    }

    // From here on, each field is assigned its fallback and then overwritten from its resource in
    // its own try, so one missing resource affects only that field.
    Conf.REMOTE_PUSH = false;
    try {
      Conf.REMOTE_PUSH = resources.getString(R.string.REMOTE_PUSH).equals("true");
    } catch (Exception e) {
    }

    Conf.LOAD_LOCAL = false;
    Conf.LOCAL_VERSION = "1";
    try {
      Conf.LOAD_LOCAL = resources.getString(R.string.LOAD_LOCAL).equals("true");
      Conf.LOCAL_VERSION = resources.getString(R.string.LOCAL_VERSION);
    } catch (Exception e) {
    }

    Conf.AUTO_UPDATE = true;
    try {
      // Unlike the other flags, any value other than exactly "false" enables this one, and a
      // missing resource leaves it true.
      Conf.AUTO_UPDATE = !resources.getString(R.string.AUTO_UPDATE).equals("false");
    } catch (Exception e) {
    }

    Conf.POPINFO = false;
    try {
      Conf.POPINFO = resources.getString(R.string.POPINFO).equals("true");
    } catch (Exception e) {
    }
    Conf.POPINFO_APPLICATION_ID = "";
    try {
      Conf.POPINFO_APPLICATION_ID = resources.getString(R.string.POPINFO_APPLICATION_ID);
    } catch (Exception e) {
    }

    Conf.LOADING_SPLASH_WAIT = 1000;
    try {
      // A missing or non-numeric value keeps 1000.
      Conf.LOADING_SPLASH_WAIT = Integer.parseInt(resources.getString(R.string.LOADING_SPLASH_WAIT));
    } catch (Exception e) {
    }

    Conf.APPC = false;
    try {
      Conf.APPC = resources.getString(R.string.APPC).equals("true");
    } catch (Exception e) {
    }
    Conf.APPC_KEY = "";
    try {
      Conf.APPC_KEY = resources.getString(R.string.APPC_KEY);
    } catch (Exception e) {
    }
    Conf.APPC_TYPE = "";
    try {
      Conf.APPC_TYPE = resources.getString(R.string.APPC_TYPE);
    } catch (Exception e) {
    }

    Conf.ARPL = false;
    try {
      Conf.ARPL = resources.getString(R.string.ARPL).equals("true");
    } catch (Exception e) {
    }
    Conf.ARPL_KEY = "";
    try {
      Conf.ARPL_KEY = resources.getString(R.string.ARPL_KEY);
    } catch (Exception e) {
    }
  }

  private String _gaId = "";
  private int _dispatchPeriod = 60;

  public void clearGA() {
    _gaId = "";
  }

  /**
   * Stores the id and the dispatch period; clearGA blanks only the id.
   */
  public void initGA(String id, int period) {
    _gaId = id;
    _dispatchPeriod = period;
  }

  public void sendDeviceToken() {
    // Nothing is sent without a sender id or a stored gcm_id. Otherwise a SendDeviceToken thread
    // starts with the app name and flag true, so a successful request records YES.
    if (Conf.GCM_SENDER_ID.length() <= 0) {
      return;
    }

    String id = CommonLib.loadPreferences(main, "gcm_id");

    if (id != null && id.length() > 0) {
      new SendDeviceToken(main.getString(com.ixnetix.sdk.R.string.app_name), id, true).start();
    }
  }

  public String loadPw(String key) {
    String pw = "";
    try {
      String b = CommonLib.loadPreferences(main, key);
      // Any exception from loading, decoding or decryption is logged, and the method returns an
      // empty string.
      byte[] encrypedPwd = Base64.decode(b, Base64.DEFAULT);
      byte[] decrypt = Encryptor.decrypt(encrypedPwd, getKey());
      pw = new String(decrypt);
    } catch (Exception e) {
      log(e.toString());
    }
    return pw;
  }

  public void savePw(String key, String pw) {
    try {
      // Encrypts the default-charset bytes of pw, which matches new String in loadPw; on failure
      // the error is logged and nothing is saved.
      byte[] encrypted = Encryptor.encrypt(pw.getBytes(), getKey());
      String b = Base64.encodeToString(encrypted, Base64.DEFAULT);
      CommonLib.savePreferences(main, key, b);
    } catch (Exception e) {
      log(e.toString());
    }
  }

  /** 初回はインストールごとの乱数を作って保存し、以後はそれから同じ鍵を作る */
  private Key getKey() {
    if (key == null) {
      String seed = CommonLib.loadPreferences(main, SEED);
      // On first run, 32 bytes from SecureRandom are stored as unwrapped Base64, so the same seed,
      // and therefore the same key, is read back on later launches.
      if (seed == null || seed.length() < 1) {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        seed = Base64.encodeToString(random, Base64.NO_WRAP);
        CommonLib.savePreferences(main, SEED, seed);
      }
      key = Encryptor.getKey(seed.getBytes());
    }
    return key;
  }

  /**
   * Returns its argument unchanged.
   */
  public int f(int i) {
    return i;
  }

  /**
   * Worker thread for the registration request; _flg decides whether a success stores YES or NO
   * under send_device_token.
   */
  class SendDeviceToken extends Thread {
    String _user_id = "";
    String _deviceToken = "";
    boolean _flg = true;

    public SendDeviceToken(String user_id, String deviceToken, boolean flg) {
      _user_id = user_id;
      _deviceToken = deviceToken;
      _flg = flg;
    }

    public void run() {
      try {
        String url = Conf.REG_URL;
        // Appends with & when REG_URL already has a query (a ? after the first character);
        // otherwise it starts a query with ?.
        if (Conf.REG_URL.indexOf("?") > 0) {
          url = Conf.REG_URL + "&user_id=dummy&device_token=" + _deviceToken + "&target=android&uuid=" + uuid;
        } else {
          url = Conf.REG_URL + "?user_id=dummy&device_token=" + _deviceToken + "&target=android&uuid=" + uuid;
        }

        if (Conf.APP_MODE.equals("demo")) {
        }

        log(url);
        byte[] b = CommonLib.http2data(url);
        String result = new String(b);
        log(result);
        // Only a response starting with OK records the result; other responses and any exception
        // leave the preference unchanged.
        if (result != null && result.startsWith("OK")) {
          if (_flg) {
            CommonLib.savePreferences(main, "send_device_token", "YES");
          } else {
            CommonLib.savePreferences(main, "send_device_token", "NO");
          }
        }

      } catch (Exception e) {
      }
    }
  }

}
