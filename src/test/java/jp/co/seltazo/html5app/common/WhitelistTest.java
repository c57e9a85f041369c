/*
 * Robolectric tests of the shared Whitelist. load reads rules from contents/web/whitelist.xml
 * under the app folder, and isAllowedUrl checks URLs against them. Each test writes the rules
 * file, or skips it, before calling load.
 */
package jp.co.seltazo.html5app.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    private Context context = RuntimeEnvironment.getApplication();
    private File appDir;
    private Whitelist whitelist = Whitelist.getSharedInstance();

    @Before
    public void makeAppDir() {
        appDir = new File(context.getFilesDir(), "app");
        // mkdirs makes the whole path so that writeRules can create the file in it.
        new File(appDir, "contents/web").mkdirs();
    }

    private void writeRules(String xml) throws Exception {
        FileWriter writer = new FileWriter(new File(appDir, "contents/web/whitelist.xml"));
        writer.write(xml);
        writer.close();
    }

    private String appPage(String name) {
        // This is a file URI inside the app's own web folder, which passes without any rule.
        return Uri.fromFile(appDir).toString() + "/contents/web/" + name;
    }

    @Test
    public void rulesWithWildcardsAllowOnlyTheirUrls() throws Exception {
        writeRules("<applican-whitelist><allowed>https://*.bronco.example/*</allowed>"
                + "<allowed>http://cdn?.example/a.js</allowed></applican-whitelist>");
        whitelist.load(context, appDir);
        assertTrue(whitelist.isAllowedUrl("https://www.bronco.example/news"));
        // ? stands for exactly one character, so cdn1 matches and cdn12 does not.
        assertTrue(whitelist.isAllowedUrl("http://cdn1.example/a.js"));
        assertFalse(whitelist.isAllowedUrl("http://cdn12.example/a.js"));
        // The dot is matched literally, not as any character.
        assertFalse(whitelist.isAllowedUrl("http://cdn1xexample/a.js"));
        // A rule must match the whole URL, and this one holds no .bronco.example/ for the rule's
        // fixed parts to land on.
        assertFalse(whitelist.isAllowedUrl("https://bronco.example.evil/"));
        assertTrue(whitelist.isAllowedUrl(appPage("index.html")));
        // The applican-api scheme passes without a rule of its own.
        assertTrue(whitelist.isAllowedUrl("applican-api://screenbacklight/getScreenBacklightLevel"));
    }

    @Test
    public void withoutAFileEverythingIsAllowed() {
        // No rules file was written, so every URL passes.
        whitelist.load(context, appDir);
        assertTrue(whitelist.isAllowedUrl("https://anywhere.example/"));
    }

    @Test
    public void anUnreadableFileAllowsOnlyTheAppsOwnPages() throws Exception {
        // The mismatched closing tag makes the file unparseable; its rule then allows nothing, yet
        // the app's pages still pass.
        writeRules("<applican-whitelist><allowed>https://www.bronco.example/*</allowed></whitelist>");
        whitelist.load(context, appDir);
        assertFalse(whitelist.isAllowedUrl("https://www.bronco.example/news"));
        assertTrue(whitelist.isAllowedUrl(appPage("index.html")));
    }

    @Test
    public void appDirectorySchemesPointAtTheAppsFolders() throws Exception {
        writeRules("<applican-whitelist><allowed>app-cache:///img/*</allowed>"
                + "<allowed>app-file:///data/*</allowed></applican-whitelist>");
        whitelist.load(context, appDir);
        assertTrue(whitelist.isAllowedUrl(Uri.fromFile(context.getCacheDir()) + "/img/a.png"));
        assertTrue(whitelist.isAllowedUrl(Uri.fromFile(context.getFilesDir()) + "/data/b.json"));
        assertFalse(whitelist.isAllowedUrl("app-cache:///img/a.png"));
    }
}
