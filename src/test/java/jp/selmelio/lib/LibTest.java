package jp.selmelio.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class LibTest extends WithStandInServer {

    @Test
    public void dataAndImagesAreFetchedFromUrls() throws Exception {
        // The file is read from the folder the server serves, so the fetched bytes compare
        // directly.
        byte[] png = Files.readAllBytes(new File("stubs/media/image.png").toPath());
        assertArrayEquals(png, HttpClient.getByteArrayFromURL(server.url() + "media/image.png"));
        assertArrayEquals(png, CommonLib.http2data(server.url() + "media/image.png"));
        assertEquals(300, HttpClient.getImage(server.url() + "media/image.png").getWidth());
        // A 404 and an unparseable URL both come back as null rather than throwing.
        assertNull(HttpClient.getByteArrayFromURL(server.url() + "media/none.png"));
        assertNull(HttpClient.getImage("not a url"));
    }

    @Test
    public void imageCacheDropsTheOldestPastItsLimit() {
        Bitmap a = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ImageCache.clearCache();
        // limit is static, so it is put back to 130 at the end.
        ImageCache.limit = 2;
        ImageCache.setImage("a", a);
        ImageCache.setImage("b", b);
        // Reading a first does not keep it: adding c pushes out a, the first one stored, so
        // eviction follows insertion order rather than use.
        ImageCache.getImage("a");
        ImageCache.setImage("c", a);
        assertNull(ImageCache.getImage("a"));
        assertSame(b, ImageCache.getImage("b"));
        assertSame(a, ImageCache.getImage("c"));
        ImageCache.clearCache();
        ImageCache.limit = 130;
        assertNull(ImageCache.getImage("b"));
    }

    private static int shownWidth(MyImageButton2 button) {
        // getCurrent gives the drawable for the button's present state, and its width tells which
        // image that is.
        return ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap().getWidth();
    }

    @Test
    public void imageButtonShowsTheActiveImageWhilePressedOrSelected() {
        MyImageButton2 button = new MyImageButton2(RuntimeEnvironment.getApplication(), "stubs/media/image.png", "stubs/media/banner.png");
        assertEquals(300, shownWidth(button));
        button.setPressed(true);
        assertEquals(320, shownWidth(button));
        button.setPressed(false);
        button.setSelected(true);
        assertEquals(320, shownWidth(button));

        // The button is still selected from above, so each swap shows the new active image,
        // image.png, even when the normal image's file is missing.
        button.setButtonImage(RuntimeEnvironment.getApplication(), "stubs/media/banner.png", "stubs/media/image.png");
        assertEquals(300, shownWidth(button));
        button.setButtonImage(RuntimeEnvironment.getApplication(), "stubs/media/none.png", "stubs/media/image.png");
        assertEquals(300, shownWidth(button));
    }
}
