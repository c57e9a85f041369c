package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.ixnetix.sdk.InstanceIDService;
import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.R;

import java.io.File;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;
import jp.selmelio.lib.CommonLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandInServer {
    /**
     * Each call appends a method name and an optional query to this prefix; a params value is
     * URL-encoded JSON.
     */
    private static final String API = "applican-api://screenbacklight/";

    /**
     * One controller per test instance: start runs create through resume on it, and the close-path
     * test drives pause, stop and destroy on the same controller.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start() {
        return controller.setup().get();
    }

    /** The page navigates; returns whether the WebView was kept from loading the URL. */
    private static boolean navigate(WebActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    private static String lastJs(WebActivity activity) {
        // Null until the activity has evaluated some script; the settings-screen test relies on
        // this.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private static ContentResolver settings(Context context) {
        return context.getContentResolver();
    }

    @Test
    public void startShowsTheBundledPageAndStartsThePushSdk() {
        MainActivity activity = start();
        SystemController sc = SystemController.getInstance();
        assertSame(activity, sc.main);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, sc.DW);
        // The uuid is kept in uppercase.
        assertEquals(sc.uuid.toUpperCase(), sc.uuid);
        assertTrue(Conf.REMOTE_PUSH);
        assertSame(activity, IxneTixSDK.getPHDelegate());
        // The SDK's API key must equal the apiKey entry of sdkProperties.
        assertEquals(sdkProperties.getProperty("apiKey"), IxneTixSDKConfig.getApiKey(activity));
        File page = new File(activity.getFilesDir(), "contents/web/index.html");
        assertTrue(page.isFile());
        // The bundled page is copied under the files directory and loaded from there as a file
        // URL.
        assertEquals(Uri.fromFile(page).toString(), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageGetsTheScreenBrightnessOrTheReasonItCannot() {
        MainActivity activity = start();
        // Manual mode and 128 of 255 give 128*100/255, about 50.2, reported as the string 50.
        Settings.System.putInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS, 128);
        assertTrue(navigate(activity, API + "getScreenBacklightLevel?cbID=1"));
        assertEquals("applican.success(\"screenbacklight\",\"getScreenBacklightLevel\",\"50\")", lastJs(activity));

        // A null value makes the read fail, and the setting's name follows SYSTEM_ERROR: in the
        // fail call.
        Settings.System.putString(settings(activity), Settings.System.SCREEN_BRIGHTNESS, null);
        navigate(activity, API + "getScreenBacklightLevel");
        assertEquals("applican.fail(\"screenbacklight\",\"getScreenBacklightLevel\",\"SYSTEM_ERROR:screen_brightness\")", lastJs(activity));
    }

    @Test
    public void pageSetsTheScreenBrightnessAndItIsPutBackWhenTheScreenCloses() throws Exception {
        MainActivity activity = start();
        Settings.System.putInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS, 255);
        // Level 50 percent becomes 127 of 255 (50*255/100 is 127.5, kept as 127). The mode is set
        // to manual (0) even though params has no mode.
        navigate(activity, API + "setScreenBacklightLevel?params=" + Uri.encode("{\"level\":50}"));
        assertEquals("applican.success(\"screenbacklight\",\"setScreenBacklightLevel\",null)", lastJs(activity));
        assertEquals(127, Settings.System.getInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, Settings.System.getInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // a second set keeps the first backup
        navigate(activity, API + "setScreenBacklightLevel?params=" + Uri.encode("{\"level\":20,\"mode\":0}"));
        // The backup stays at 100, the 255 from before the first set expressed as a percent, not
        // the 127 that set wrote.
        assertEquals(100, activity.originalApplicanBrightness);

        // Destroying the screen restores brightness 255 and automatic mode 1 from the backup.
        controller.pause().stop().destroy();
        assertEquals(255, Settings.System.getInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1, Settings.System.getInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void brightnessLevelsAreClampedAndAMissingLevelFails() throws Exception {
        MainActivity activity = start();
        // Levels above 100 become 255, and levels below 0 become 0.
        int[][] levels = {{150, 255}, {-5, 0}};
        for (int[] level : levels) {
            navigate(activity, API + "setScreenBacklightLevel?params=" + Uri.encode("{\"level\":" + level[0] + "}"));
            assertEquals(level[1], Settings.System.getInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS));
        }
        // Without level the JSON lookup throws, and its message follows SYSTEM_ERROR: in the fail
        // call.
        navigate(activity, API + "setScreenBacklightLevel?params=" + Uri.encode("{\"mode\":0}"));
        assertEquals("applican.fail(\"screenbacklight\",\"setScreenBacklightLevel\",\"SYSTEM_ERROR:No value for level\")", lastJs(activity));
    }

    @Test
    public void withoutTheWriteSettingsGrantTheSettingsScreenOpens() throws Exception {
        MainActivity activity = start();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied in app ops, a set opens the system write-settings screen for
        // this package instead of changing anything.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS, 200);

        navigate(activity, API + "setScreenBacklightLevel?params=" + Uri.encode("{\"level\":10}"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
        // Brightness stays at 200, no script answers the page, and no change is flagged.
        assertEquals(200, Settings.System.getInt(settings(activity), Settings.System.SCREEN_BRIGHTNESS));
        assertNull(lastJs(activity));
        assertFalse(activity.isChangedBrightness);
    }

    @Test
    public void navigationsFollowTheWhitelist() {
        MainActivity activity = start();
        // Whitelisted hosts and local files under the files directory load in the WebView (false);
        // any other URL opens outside through ACTION_VIEW.
        assertFalse(navigate(activity, "https://app.bronco.example/news.html"));
        assertFalse(navigate(activity, Uri.fromFile(new File(activity.getFilesDir(), "contents/web/other.html")).toString()));
        assertTrue(navigate(activity, "https://elsewhere.example/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/", outside.getDataString());
    }

    @Test
    public void theRegisteredTokenIsSentToRegUrl() throws Exception {
        final MainActivity activity = start();
        // REG_URL is set after start and before the service runs, so the token is sent to the test
        // server.
        Conf.REG_URL = server.url() + "reg";
        // Starting InstanceIDService begins registration; the test then waits for the YES flag
        // that is saved once the token has been sent.
        Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);

        waitUntil(() -> "YES".equals(CommonLib.loadPreferences(activity, "send_device_token")));
        String token = IxneTixSDK.getRegistrationId();
        assertEquals(token, CommonLib.loadPreferences(activity, "gcm_id"));
        // The server maps the token to the app's uuid, and the query starts with the fixed user_id
        // dummy, then the token, then target android.
        assertEquals(SystemController.getInstance().uuid, server.deviceTokens.get(token));
        assertTrue(server.received("/reg").get(0).startsWith("user_id=dummy&device_token=" + token + "&target=android"));
    }

    @Test
    public void theRegUrlQueryIsJoinedWithTheRightSeparator() throws Exception {
        MainActivity activity = start();
        CommonLib.savePreferences(activity, "gcm_id", "token-1");
        // REG_URL already carries a query, so the parameters are joined with & rather than ?,
        // giving app=bronco&user_id=...
        Conf.REG_URL = server.url() + "reg?app=bronco";
        SystemController.getInstance().sendDeviceToken();
        assertTrue(received("/reg", 1).get(0).startsWith("app=bronco&user_id=dummy&device_token=token-1"));

        // With an empty sender id, sendDeviceToken sends nothing. The sleep leaves time for a send
        // to arrive before the count is checked, and it must stay at 1.
        Conf.GCM_SENDER_ID = "";
        SystemController.getInstance().sendDeviceToken();
        Thread.sleep(300);
        assertEquals(1, server.received("/reg").size());
    }

    /** MainActivity whose own string resources can't be read once broken is set. */
    public static class BrokenSettingsActivity extends MainActivity {
        /**
         * Off during setup, so start-up reads resources normally.
         */
        boolean broken;

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            if (!broken) return real;
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String getString(int id) {
                    // Only ids whose top byte is 0x7f, the app package's own resources, throw;
                    // framework strings still read.
                    if (id >>> 24 != 0x7f) return super.getString(id);
                    throw new NotFoundException("unreadable: " + id);
                }
            };
        }
    }

    @Test
    public void unreadableBaseSettingsShowTheErrorDialog() {
        BrokenSettingsActivity activity = Robolectric.buildActivity(BrokenSettingsActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Resources break only after setup. Rerunning initApplican then shows the error dialog
        // with its fixed title and message, and turns remote push off.
        activity.broken = true;
        SystemController.getInstance().initApplican();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("初期化エラー", shadowOf(dialog).getTitle().toString());
        assertEquals("アプリ基本設定値が読み取れませんでした。", shadowOf(dialog).getMessage().toString());
        assertFalse(Conf.REMOTE_PUSH);
    }
}
