package jp.co.seltazo.html5app;

import static org.robolectric.Shadows.shadowOf;

import com.ixnetix.sdk.InstanceIDService;
import com.ixnetix.sdk.IxneTixSDK;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.seltazo.html5app.common.Conf;
import jp.selmelio.lib.CommonLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WithStandInServer;

/**
 * Starts the app under Robolectric with the stand-in server (README: "Start the app"): launches
 * MainActivity, plays Firebase's part once by starting InstanceIDService as Firebase does when it
 * issues a token, then prints the page the screen shows and what the stand-in server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends WithStandInServer {

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Conf.REG_URL = server.url() + "reg";
        Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);
        waitUntil(() -> CommonLib.loadPreferences(activity, "send_device_token") != null);

        String url = shadowOf(activity.webView).getLastLoadedUrl();
        String page = new String(Files.readAllBytes(new File(activity.getFilesDir(), "contents/web/index.html").toPath()), StandardCharsets.UTF_8);
        System.out.println("== MainActivity shows " + url);
        System.out.println(page.substring(page.indexOf("<body>")).replaceAll("<[^>]+>", " ").replaceAll("\\s*\n\\s*", "\n").trim());
        System.out.println("== The stand-in server received");
        System.out.println("POST /c/register " + server.received("/c/register"));
        System.out.println("GET /reg " + server.received("/reg"));
        System.out.println("== Registration brought back endpoint id (eid) " + IxneTixSDK.getEid());
        System.out.println("== send_device_token " + CommonLib.loadPreferences(activity, "send_device_token"));
    }
}
