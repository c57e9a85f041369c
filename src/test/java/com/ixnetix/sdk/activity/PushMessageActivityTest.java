/*
 * Drives PushMessageActivity under Robolectric with intents shaped like those a fetched push
 * message produces, and checks what the screen builds for HTML and ad contents, how taps leave it,
 * and what it reports. Each test opens a screen through open, then walks its view tree with find
 * from the content root to count and reach WebViews, SurfaceViews, ImageViews and buttons. The
 * delegate records lifecycle and video callbacks in order. The base class's server serves the
 * media files, and the ad log queries sent when a screen pauses are read back with received.
 */
package com.ixnetix.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.RecordingDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageActivityTest extends WithStandInServer {
    private Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so calls lists only the callbacks of the screens
     * opened in that test; setUpSdk hands this delegate to the SDK.
     */
    private RecordingDelegate delegate = new RecordingDelegate();

    /**
     * Runs before each test so the SDK singleton exists and reports to this test's delegate before
     * any screen is created.
     */
    @Before
    public void setUpSdk() {
        IxneTixSDK.getInstance(app);
        IxneTixSDK.setPHDelegate(delegate);
    }

    /** The screen as NotificationIntentService starts it for a fetched message. */
    private ActivityController<PushMessageActivity> open(String type, String pushData) {
        // The message id m1 is what the ad log query is later checked to start with; setup runs
        // create, start and resume, so the appear callbacks have fired when this returns.
        Intent intent = new Intent(app, PushMessageActivity.class);
        intent.putExtra("push_data", pushData);
        intent.putExtra("type", type);
        intent.putExtra("message_id", "m1");
        intent.putExtra("alert", "お知らせ");
        return Robolectric.buildActivity(PushMessageActivity.class, intent).setup();
    }

    /**
     * Builds the push_data JSON for an ad, where layout and media type decide the views; the first
     * media URL is movie.mp4 for video and image.png otherwise, and the second image, destinations
     * and banners are filled for every layout.
     */
    private String ad(String layout, String mediaType) throws Exception {
        return new JSONObject().put("layout", layout).put("media_type", mediaType)
                .put("media_url", server.url() + "media/" + (mediaType.equals("video") ? "movie.mp4" : "image.png"))
                .put("destination", "https://shop.example/").put("media_type2", "image")
                .put("media_url2", server.url() + "media/banner.png").put("destination2", "https://shop.example/2")
                .put("banner", server.url() + "media/banner.png").put("banner_l", server.url() + "media/banner.png").toString();
    }

    /**
     * Depth-first, pre-order collection of the views of the given type, starting with view itself;
     * results follow child order, so get(0) is the first such view in the layout.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // isInstance also matches subclasses: a Button is a TextView, so TextView counts include
        // buttons.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Searching from the content root covers the views the activity set and skips the window
     * decor.
     */
    private static View root(PushMessageActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void anHtmlBodyShowsWithBrowserLinksInsideAndTheLogGoesOutOnPause() throws Exception {
        ActivityController<PushMessageActivity> screen = open("html", "{\"body\":\"<a href='browser://in.example/p'>in</a>\"}");
        WebView web = find(root(screen.get()), WebView.class).get(0);
        // The body string is handed to the WebView unchanged as data.
        assertEquals("<a href='browser://in.example/p'>in</a>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "browser://in.example/p"));
        assertEquals("http://in.example/p", shadowOf(web).getLastLoadedUrl());
        // Opening the screen reports only the two appear callbacks, in this order.
        assertEquals("[viewWillAppear, viewDidAppear]", delegate.calls.toString());

        // Any other URL is handed to an outside activity, and the screen finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://out.example/"));
        assertEquals("https://out.example/", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        assertTrue(screen.get().isFinishing());
        // Pausing is what sends the log; for an html message, eid and layout are empty, action is
        // close, and start, end and position are 0.
        screen.pause();
        String query = received("/log/richpush/ad/", 1).get(0);
        assertTrue(query, query.startsWith("mid=m1&ts=") && query.contains("&eid=&layout=&action=close&start=0&end=0&position=0&"));
        assertTrue(delegate.calls.contains("viewDidDisappear"));

        // other types show their data as HTML too
        WebView other = find(root(open("text", "<p>お知らせ</p>").get()), WebView.class).get(0);
        assertEquals("<p>お知らせ</p>", shadowOf(other).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void eachAdLayoutShowsItsParts() throws Exception {
        // layout, media type: video views, image views (image, second image, banner), header texts
        String[][] layouts = {{"A1", "video", "1", "1", "0"}, {"A2", "video", "1", "2", "0"}, {"A3", "image", "0", "2", "0"},
                {"B1", "video", "1", "1", "2"}, {"B2", "video", "1", "0", "2"}, {"B3", "image", "0", "1", "2"},
                {"B4", "image", "0", "1", "2"}, {"C9", "image", "0", "2", "0"}, {"C9", "video", "1", "1", "0"}};
        // Each row opens a new screen and compares its counts with the view tree; for example, B1
        // video expects one SurfaceView, one ImageView and two header texts. The C9 rows use a
        // layout name found nowhere else in the table, and their parts differ only by media type.
        for (String[] layout : layouts) {
            View root = root(open("ad", ad(layout[0], layout[1])).get());
            String name = layout[0] + " " + layout[1];
            assertEquals(name, Integer.parseInt(layout[2]), find(root, SurfaceView.class).size());
            assertEquals(name, Integer.parseInt(layout[3]), find(root, ImageView.class).size());
            List<Button> buttons = find(root, Button.class);
            // Buttons are TextViews, so they are subtracted to leave only plain text views.
            int texts = find(root, TextView.class).size() - buttons.size();
            assertEquals(name, Integer.parseInt(layout[4]), texts);
            // The last button in tree order carries the same fixed label in every layout.
            assertEquals(name, "起動", buttons.get(buttons.size() - 1).getText().toString());
        }
    }

    @Test
    public void anAdVideoPlaysWithAMuteButtonAndImagesLoad() throws Exception {
        // Registers the video URL with Robolectric's player as media of 10000 ms duration with no
        // preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "media/movie.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ActivityController<PushMessageActivity> screen = open("ad", ad("A2", "video"));
        final List<ImageView> images = find(root(screen.get()), ImageView.class);
        // Images load from the server off the main thread, so the test polls until both have
        // drawables.
        waitUntil(() -> images.get(0).getDrawable() != null && images.get(1).getDrawable() != null);
        // The first ImageView holds the decoded image, and it must be 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
        // one tap on the video or the image opens its destination once
        for (View media : new View[] {find(root(screen.get()), SurfaceView.class).get(0), images.get(0)}) {
            // A down followed by an up counts as one tap. The first getNextStartedActivity must
            // find the destination intent and the second must find none, so each tap starts
            // exactly one activity.
            media.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            media.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertNotNull(shadowOf(screen.get()).getNextStartedActivity());
            assertNull(shadowOf(screen.get()).getNextStartedActivity());
        }

        // The first button in tree order is the mute toggle.
        Button mute = find(root(screen.get()), Button.class).get(0);
        assertEquals("消音", mute.getText().toString());
        // A click flips the label and stores Boolean.FALSE in the tag. setVideoMute(true) on the
        // SDK then puts the label back, so the button follows the SDK-wide mute state.
        mute.performClick();
        assertEquals("音声", mute.getText().toString());
        assertEquals(Boolean.FALSE, mute.getTag());
        IxneTixSDK.setVideoMute(true);
        assertEquals("消音", mute.getText().toString());
        // Hiding the button through the SDK sets it to GONE, not INVISIBLE.
        IxneTixSDK.setMuteButtonVisibility(false);
        assertEquals(View.GONE, mute.getVisibility());

        // The second button leaves the screen; the log query then shows layout A2, action open2,
        // start 1 and end 0.
        find(root(screen.get()), Button.class).get(1).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause();
        assertTrue(received("/log/richpush/ad/", 1).get(0).contains("&layout=A2&action=open2&start=1&end=0&"));
        // The pause also reports videoStopped with 0/10 to the delegate.
        assertTrue(delegate.calls.contains("videoStopped 0/10"));

        // coming back to the screen plays a new player and releases the one before
        ActivityController<PushMessageActivity> again = open("ad", ad("B2", "video"));
        // Reads the activity's private player before pausing. After pause and resume, that old
        // player must be in END state, which MediaPlayer reaches only once it is released.
        MediaPlayer first = ReflectionHelpers.getField(again.get(), "mMediaPlayer");
        again.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void unreadableAdContentsCloseTheScreenAndMediaThatIsNoImageShowsNone() throws Exception {
        // Built with create only and push_data {} carrying no ad fields, the screen finishes
        // itself during create and starts nothing.
        PushMessageActivity screen = Robolectric.buildActivity(PushMessageActivity.class,
                new Intent(app, PushMessageActivity.class).putExtra("type", "ad").putExtra("push_data", "{}")).create().get();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device, decoding what is no image gives null
        // Points media_url at the log path, which answers with status 200 but a body that is no
        // image.
        String notAnImage = new JSONObject(ad("A3", "image")).put("media_url", server.url() + "log/richpush/ad/").toString();
        ImageView image = find(root(open("ad", notAnImage).get()), ImageView.class).get(0);
        // The SDK logs this exact message under its tag when the image cannot be decoded despite
        // status 200. Waiting for it makes sure the load has finished before the drawable is
        // checked to be null.
        waitUntil(() -> ShadowLog.getLogsForTag("IxneTixSDK").stream().anyMatch(log -> log.msg.equals("GET_MEDIA_IMAGE : HTTP ACCESS ERROR 200")));
        assertNull(image.getDrawable());
    }
}
