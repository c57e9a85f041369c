/*
 * A test delegate that appends one string to calls for each SDK callback, prefixing the push JSON
 * where there is one. It answers didReceivePushMessage with postsNotification, so a test can
 * decline pushes.
 */
package com.ixnetix.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A host app's delegate that writes down each callback, with its JSON where it has one. */
public class RecordingDelegate implements IxneTixSDKDelegate {
    /**
     * A CopyOnWriteArrayList lets one thread append callbacks while a test polls or iterates the
     * list on another.
     */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    /**
     * True lets the SDK post the notification; MessagingServiceTest sets it to false to take the
     * declined path.
     */
    public boolean postsNotification = true;

    public void didReceiveRemotePushNotificationWithStateInactive(String pushJson) { calls.add("inactive " + pushJson); }
    public void didReceiveRemotePushNotificationWithStateActive(String pushJson) { calls.add("active " + pushJson); }
    /**
     * Recorded as "received " plus the JSON; tests strip the 9-character prefix with substring(9).
     */
    public boolean didReceivePushMessage(String pushJson) { calls.add("received " + pushJson); return postsNotification; }
    public void didRegisterRegIDWithUserInfo() { calls.add("didRegisterRegIDWithUserInfo"); }
    public void didFailToRegisterRegIDWithError() { calls.add("didFailToRegisterRegIDWithError"); }
    public void didCommitData() { calls.add("didCommitData"); }
    public void didFailToCommitDataWithError() { calls.add("didFailToCommitDataWithError"); }
    public void livepasspushsdkViewWillAppear() { calls.add("viewWillAppear"); }
    public void livepasspushsdkViewDidAppear() { calls.add("viewDidAppear"); }
    public void livepasspushsdkViewWillDisappear() { calls.add("viewWillDisappear"); }
    public void livepasspushsdkViewDidDisappear() { calls.add("viewDidDisappear"); }
    public void livepasspushsdkViewDidStoppedVideo(int position, int duration) { calls.add("videoStopped " + position + "/" + duration); }
}
