package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.IxneTixSDKConfig;

import java.io.File;

import jp.co.seltazo.html5app.common.Conf;
import jp.co.seltazo.html5app.common.SystemController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandInServer {

    @Test
    public void startShowsTheBundledPageAndStartsThePushSdk() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemController sc = SystemController.getInstance();
        assertSame(activity, sc.main);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, sc.DW);
        assertEquals(sc.uuid.toUpperCase(), sc.uuid);
        assertTrue(Conf.REMOTE_PUSH);
        assertSame(activity, IxneTixSDK.getPHDelegate());
        assertEquals(sdkProperties.getProperty("apiKey"), IxneTixSDKConfig.getApiKey(activity));
        File page = new File(activity.getFilesDir(), "contents/web/index.html");
        assertTrue(page.isFile());
        assertEquals(Uri.fromFile(page).toString(), shadowOf(activity.webView).getLastLoadedUrl());
    }
}
