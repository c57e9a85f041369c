/*
 * Robolectric tests of the SDK's setup, settings, registration, retry, log and location paths
 * against the test server. Each test gets the SDK instance with RecordingDelegate attached. Where
 * work finishes later, a test waits for delegate entries or server bodies, then reads stored
 * values back through IxneTixSDKConfig and the package-named preferences. In one test,
 * RefusingLocationManager replaces the system location manager so that permission checks behave as
 * they do on a device.
 */
package com.ixnetix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest extends WithStandInServer {
    private Context app = RuntimeEnvironment.getApplication();
    private RecordingDelegate delegate = new RecordingDelegate();
    private IxneTixSDK sdk;

    @Before
    public void setUpSdk() {
        sdk = IxneTixSDK.getInstance(app);
        IxneTixSDK.setPHDelegate(delegate);
    }

    private android.location.LocationManager systemLocation() {
        // Returns the system service, not the SDK class of the same simple name.
        return (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The system's location manager, refusing updates while the app holds no location grant, as a device's does. */
    @Implements(android.location.LocationManager.class)
    public static class RefusingLocationManager extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // Throws unless fine location is granted; LocationManager.startLocationService catches
            // the exception and clears its listener, so a later start can register.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(provider);
            }
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = RefusingLocationManager.class)
    public void setupReadsThePropertiesAndStartStartsLocationWhenEnabled() {
        // Key and secret match apiKey and apiSecret from sdkProperties, and debug mode is on.
        assertEquals(sdkProperties.getProperty("apiKey"), IxneTixSDKConfig.getApiKey(app));
        assertEquals(sdkProperties.getProperty("apiSecret"), IxneTixSDKConfig.getApiSecret(app));
        assertTrue(IxneTixSDK.isDebug());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is off by default, so a granted permission alone requests no updates.
        assertTrue(sdk.start());
        assertTrue(shadowOf(systemLocation()).getLocationRequests("gps").isEmpty());

        // refused while location is not granted; once it is, the next start asks for updates
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IxneTixSDKConfig.setLocationEnabled(true, app);
        assertTrue(sdk.start());
        assertTrue(shadowOf(systemLocation()).getLocationRequests("gps").isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(sdk.start());
        assertFalse(shadowOf(systemLocation()).getLocationRequests("gps").isEmpty());

        // With no active network, start() returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(sdk.start());
    }

    @Test
    public void settingsAreKeptWithTheirDefaults() {
        // Defaults on a fresh install: notifications on, location off, video muted, mute button
        // shown, simple pushes in the notification area, an empty eid, no token and no tags.
        assertTrue(IxneTixSDK.getNotificationEnabled());
        assertFalse(IxneTixSDK.getLocationEnabled());
        assertTrue(IxneTixSDK.getVideoMute());
        assertTrue(IxneTixSDK.getMuteButtonVisibility());
        assertEquals(NotificationIntentService.SimpleNotificationType.NOTIFICATION_AREA, IxneTixSDK.getSimplePushNotifyType());
        assertEquals("", IxneTixSDK.getEid());
        assertNull(IxneTixSDK.getRegistrationId());
        assertNull(IxneTixSDK.getTags());

        String uuid = IxneTixSDK.getUuId();
        // A UUID string is 36 characters (32 hex digits and 4 hyphens), and a second call returns
        // the same value, so the UUID is kept.
        assertEquals(36, uuid.length());
        assertEquals(uuid, IxneTixSDK.getUuId());

        IxneTixSDK.setTags(new ArrayList<String>(Arrays.asList("a", "b")));
        // Tags are joined with ":;:" under "tag"; an empty list reads back as null, not as an
        // empty list.
        assertEquals("a:;:b", app.getSharedPreferences(app.getPackageName(), 0).getString("tag", null));
        assertEquals(Arrays.asList("a", "b"), IxneTixSDK.getTags());
        IxneTixSDK.setTags(new ArrayList<String>());
        assertNull(IxneTixSDK.getTags());

        final ArrayList<String> told = new ArrayList<String>();
        // The listener hears each change in call order, mute first and then the button.
        sdk.setMuteStateChangedLisntener(new IxneTixSDK.OnVolumeStateChangeListener() {
            public void onMuteStateChanged(boolean isMute) { told.add("mute " + isMute); }
            public void onButtonVisibleChanged(boolean isVisible) { told.add("button " + isVisible); }
        });
        IxneTixSDK.setVideoMute(false);
        IxneTixSDK.setMuteButtonVisibility(false);
        assertEquals(Arrays.asList("mute false", "button false"), told);
        assertFalse(IxneTixSDK.getVideoMute());
        assertFalse(IxneTixSDK.getMuteButtonVisibility());
    }

    @Test
    public void tokenRefreshRegistersTheOldAndNewTokens() throws Exception {
        IxneTixSDKConfig.setFCMRegisterId("old-token", app);
        Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);
        // The service finishes later, so the test waits for the delegate call before it reads the
        // server.
        waitUntil(() -> delegate.calls.contains("didRegisterRegIDWithUserInfo"));

        // The body sends the previous token as old_token, the current Firebase token as token and
        // the UUID as device_id; the eid stored afterwards is the one the server assigned to that
        // UUID.
        JSONObject body = new JSONObject(server.received("/c/register").get(0));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals("old-token", body.getString("old_token"));
        assertEquals(token, body.getString("token"));
        assertEquals(token, IxneTixSDK.getRegistrationId());
        assertEquals(IxneTixSDK.getUuId(), body.getString("device_id"));
        assertEquals(server.endpointIds.get(IxneTixSDK.getUuId()), IxneTixSDK.getEid());
    }

    @Test
    public void commitDataSendsTheStoredTokenWithTagsAndAlias() throws Exception {
        IxneTixSDKConfig.setFCMRegisterId("token-1", app);
        IxneTixSDK.setTags(new ArrayList<String>(Arrays.asList("news")));
        IxneTixSDK.setAlias("user-7");
        IxneTixSDK.commitData();
        waitUntil(() -> delegate.calls.contains("didCommitData"));

        JSONObject body = new JSONObject(server.received("/c/register").get(0));
        assertEquals("token-1", body.getString("token"));
        // commitData sends no old_token, only the stored token along with tags, alias and the
        // notification switch.
        assertFalse(body.has("old_token"));
        assertEquals("news", body.getJSONArray("tags").getString(0));
        assertEquals("user-7", body.getString("alias"));
        assertTrue(body.getBoolean("enabled_notification"));
    }

    @Test
    public void registrationFailsWhenRefusedOrOffline() throws Exception {
        // A wrong secret fails both registration and commit, nothing is recorded at /c/register,
        // and the eid stays "".
        IxneTixSDK.setApiSecret("wrong-secret");
        Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);
        waitUntil(() -> delegate.calls.contains("didFailToRegisterRegIDWithError"));
        IxneTixSDK.commitData();
        waitUntil(() -> delegate.calls.contains("didFailToCommitDataWithError"));
        assertTrue(server.received("/c/register").isEmpty());
        assertEquals("", IxneTixSDK.getEid());

        IxneTixSDK.setApiSecret(sdkProperties.getProperty("apiSecret"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clearing calls ensures that the awaited failure comes from the offline commit.
        delegate.calls.clear();
        IxneTixSDK.commitData();
        waitUntil(() -> delegate.calls.contains("didFailToCommitDataWithError"));
    }

    @Test
    public void aFailedRequestIsResentAfterTheNextSuccess() throws Exception {
        IxneTixSDKConfig.setFCMRegisterId("token-1", app);
        IxneTixSDK.setApiSecret("wrong-secret");
        IxneTixSDK.commitData();
        waitUntil(() -> delegate.calls.contains("didFailToCommitDataWithError"));
        // The failed commit is kept in the retry list.
        assertEquals(1, IxneTixSDKConfig.getRetryList(app).size());

        IxneTixSDK.setApiSecret(sdkProperties.getProperty("apiSecret"));
        IxneTixSDK.commitData();
        // After a success the kept request is resent, so the server records 2 registrations in
        // all, and the list empties.
        waitUntil(() -> server.received("/c/register").size() == 2 && IxneTixSDKConfig.getRetryList(app).isEmpty());
    }

    @Test
    public void logsGoOutByAlarmToTheLogApi() throws Exception {
        IxneTixSDKConfig.setFCMRegisterId("token-1", app);
        long before = System.currentTimeMillis();
        IxneTixSDK.sendErrorlog("boom", "log-1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fire after the call and no later than 601000 ms after it.
        assertTrue(alarm.getTriggerAtMs() > before && alarm.getTriggerAtMs() <= before + 601000);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(NotificationIntentService.class, fired).create().startCommand(0, 1);
        JSONObject body = new JSONObject(received("/c/log", 1).get(0));
        assertEquals("token-1", body.getString("token"));
        // Each log entry carries mid, act and desk; an error log uses act "error" and puts the
        // message in desk.
        JSONObject log = body.getJSONArray("log").getJSONObject(0);
        assertEquals("log-1", log.getString("mid"));
        assertEquals("error", log.getString("act"));
        assertEquals("boom", log.getString("desk"));
    }

    @Test
    public void logRequestIdsAreUnusedAndOldOnesArePruned() {
        // Request ids are stored as "millis:id," entries.
        SharedPreferences ids = app.getSharedPreferences("jp.co.valuepush.sdk_intent_id_tmp", Context.MODE_PRIVATE);
        long now = Calendar.getInstance().getTimeInMillis();
        String recent = (now - 60000) + ":7,";
        // One entry is 660000 ms (11 min) old and the other is 60000 ms (1 min) old.
        ids.edit().putString("intent_id", (now - 660000) + ":5," + recent).commit();

        IxneTixSDK.sendLog(null, "open", "m1", now);
        String stored = ids.getString("intent_id", "");
        // The old entry is dropped, the recent one stays first and a new id is appended; that id
        // is not 7 and equals the alarm's request code.
        assertTrue(stored.startsWith(recent));
        String[] entries = stored.split(",");
        assertEquals(2, entries.length);
        String newId = entries[1].split(":")[1];
        assertNotEquals("7", newId);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(Integer.parseInt(newId), shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void positionsAreKeptAndSentWhileLocationIsOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IxneTixSDKConfig.setFCMRegisterId("token-1", app);
        IxneTixSDK.setLocationEnabled(true);
        Location here = new Location("gps");
        here.setLatitude(35.68);
        here.setLongitude(139.76);
        here.setAccuracy(12f);
        // The simulated fix reaches the registered listener, which stores and reports it.
        shadowOf(systemLocation()).simulateLocation(here);

        JSONObject body = new JSONObject(received("/c/location", 1).get(0));
        assertEquals("token-1", body.getString("token"));
        assertEquals(35.68, body.getDouble("lat"), 1e-9);
        assertEquals(139.76, body.getDouble("lng"), 1e-9);
        // Accuracy 12f arrives as 12.0.
        assertEquals(12.0, body.getDouble("accuracy"), 1e-9);
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // The preferences hold the latitude as a string.
        assertEquals("35.68", prefs.getString("location_lat", null));

        assertEquals(1, server.received("/c/location").size());

        IxneTixSDK.setLocationEnabled(false);
        // Disabling location removes the stored location keys.
        assertFalse(prefs.contains("location_lat"));
        assertFalse(prefs.contains("location_accuracy"));
        shadowOf(systemLocation()).simulateLocation(here);
        // The pause and the idled main looper give a report for the second fix a chance to run; a
        // count that stays at 1 shows that none was made.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, server.received("/c/location").size());
    }
}
