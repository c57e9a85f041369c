/*
 * Callbacks an app implements to hear about push delivery, registration, data commits and the SDK
 * view's lifecycle; in MessagingService, the result of didReceivePushMessage decides whether the
 * SDK shows the message itself.
 */
package com.ixnetix.sdk;

public interface IxneTixSDKDelegate {

	//push notification
	void didReceiveRemotePushNotificationWithStateInactive(String pushJson);
	void didReceiveRemotePushNotificationWithStateActive(String pushJson);
	boolean didReceivePushMessage(String pushJson);

	//index
	void didRegisterRegIDWithUserInfo();
	void didFailToRegisterRegIDWithError();
	void didCommitData();
	void didFailToCommitDataWithError();

	void livepasspushsdkViewWillAppear();
	void livepasspushsdkViewDidAppear();
	void livepasspushsdkViewWillDisappear();
	void livepasspushsdkViewDidDisappear();

	void livepasspushsdkViewDidStoppedVideo(int position, int duration);
}
