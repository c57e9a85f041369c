/*
 * Robolectric tests of the SystemController singleton, using a freshly set-up MainActivity as
 * context. They check three things: passwords stored by savePw stay encrypted in preferences and
 * read back through loadPw, the UUID is upper case and kept, and coordinates on a 320-wide base
 * scale to a 1080-pixel screen. getInstance gives every test the same object, so initDisplay
 * overwrites its display fields each time, and the last test puts the unmeasured status bar back.
 */
package jp.co.seltazo.html5app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.co.bronco.app.bronco.R;
import jp.co.seltazo.html5app.MainActivity;
import jp.selmelio.lib.CommonLib;
import jp.selmelio.lib.Encryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemControllerTest {
    private SystemController sc = SystemController.getInstance();
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void initDisplay(float statusBarH) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 1080;
        metrics.heightPixels = 1920;
        metrics.scaledDensity = 3;
        // These are set before initDisplayMetrics so that the call sees them; -1 is the unmeasured
        // case in the height test.
        sc.statusBarH = statusBarH;
        sc.baseH = 480;
        sc.initDisplayMetrics(metrics);
    }

    @Test
    public void passwordsAreKeptEncryptedAndBadDataReadsBackEmpty() throws Exception {
        sc.savePw("pw", "s3cret-パス");
        String stored = CommonLib.loadPreferences(activity, "pw");
        assertNotEquals("s3cret-パス", stored);
        // the key comes from this install's own random seed, not from a value the app's package holds
        byte[] withPackagedSeed = Encryptor.encrypt("s3cret-パス".getBytes(), Encryptor.getKey("YOUR_KEY_SEED".getBytes()));
        assertNotEquals(Base64.encodeToString(withPackagedSeed, Base64.DEFAULT), stored);
        // Reading back through loadPw undoes the encryption, non-ASCII characters included.
        assertEquals("s3cret-パス", sc.loadPw("pw"));

        CommonLib.savePreferences(activity, "pw", "bm90IGVuY3J5cHRlZA==");
        // A stored value that savePw did not produce and a key never saved both read back as the
        // empty string rather than failing.
        assertEquals("", sc.loadPw("pw"));
        assertEquals("", sc.loadPw("never-saved"));
    }

    @Test
    public void uuidIsUpperCaseAndKept() {
        String first = sc.uuid;
        // 36 is the length of a UUID string with its four hyphens.
        assertEquals(36, first.length());
        assertEquals(first.toUpperCase(), first);
        assertEquals(first, CommonLib.loadPreferences(activity, "uuid"));
        // With the field cleared, initUUID picks up the kept value instead of making a new one.
        sc.uuid = null;
        sc.initUUID();
        assertEquals(first, sc.uuid);
    }

    @Test
    public void coordinatesScaleFromThe320WideBase() {
        initDisplay(-1);
        // The scale is 1080 / 320 = 3.375, so 100 becomes 337.5, and the int overload truncates
        // that to 337.
        assertEquals(337, sc.v2r(100));
        assertEquals(337.5f, sc.v2r(100f), 0.001f);
        // 540 / 3.375 = 160.
        assertEquals(160, sc.r2v(540));
        // 11.25 dp times scaledDensity 3 gives 33.75 pixels, and 33.75 / 3.375 = 10.
        assertEquals(10f, sc.dp2v(11.25f), 0.001f);
        LinearLayout.LayoutParams param = sc.createParam(100, 50);
        assertEquals(337, param.width);
        // 50 * 3.375 = 168.75, truncated to 168.
        assertEquals(168, param.height);
        RelativeLayout.LayoutParams placed = sc.createParam(10f, 20f, 100f, 50f);
        // 10 * 3.375 = 33.75 and 20 * 3.375 = 67.5, giving margins of 33 and 67.
        assertEquals(33, placed.leftMargin);
        assertEquals(67, placed.topMargin);
        LinearLayout.LayoutParams text = sc.createTextParam(10);
        assertEquals(33, text.leftMargin);
        assertEquals(33, text.rightMargin);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, text.width);

        assertNotNull(sc.makeLightBitmap(activity.getResources(), R.drawable.icon));
        // The log is cleared first so that only the next call counts; log is expected to write
        // nothing under [Trace].
        ShadowLog.clear();
        sc.log("not written");
        assertTrue(ShadowLog.getLogsForTag("[Trace]").isEmpty());
    }

    @Test
    public void realSizesAreClampedToTheBase() {
        initDisplay(-1);
        // Results are clamped to 0..320; 2000 / 3.375 would be about 592.
        assertEquals(320, sc.r2v(2000));
        assertEquals(0, sc.r2v(-5));
        assertEquals(320f, sc.r2v(2000f), 0.001f);
        assertEquals(0f, sc.r2v(-5f), 0.001f);
    }

    @Test
    public void screenHeightFollowsTheStatusBarOnceMeasured() {
        initDisplay(-1);
        // Without a measured bar, the height of 1620 equals the preset baseH of 480 times 3.375.
        assertEquals(1620, sc.DH);
        assertEquals(480f, sc.baseH, 0.001f);
        initDisplay(72);
        // With the bar measured, DH is 1920 - 72 = 1848 and baseH is 1848 / 3.375 ≈ 547.6, kept as
        // 547; centerY is half of DH.
        assertEquals(1848, sc.DH);
        assertEquals(547f, sc.baseH, 0.001f);
        assertEquals(924, sc.centerY);
        // Puts the shared singleton back in the unmeasured state for later tests.
        initDisplay(-1);
    }
}
