/*
 * Receives FCM data messages and turns each one into either delegate callbacks or an SDK-drawn
 * notification, with a dialog for some messages. onMessageReceived copies the data map into a JSON
 * object, drops a message whose mid equals the last one stored in IxneTixSDKConfig, records the
 * new mid, and then lets the app's delegate choose through didReceivePushMessage. Messages the SDK
 * shows are routed by their type and by user.sdk_notify_pattern to postIxneTixSDKNotification,
 * sendDialogIntent, or both. Delegate callbacks go through the static messageHandler, and both
 * display paths take a ten-second wake lock first.
 */
package com.ixnetix.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnetix.sdk.activity.SimplePushMessageDialog;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IxneTixSDKのFCMから通知を受け取るためのサービス
 */
public class MessagingService extends FirebaseMessagingService {

	/**
	 * Keys of the FCM data map; the same names are reused in the JSON handed to the delegate and
	 * the notification intent.
	 */
	private static final String JSON_KEY_MESSAGE_ID         = "mid";
	private static final String JSON_KEY_TYPE               = "type";
	private static final String JSON_KEY_ALERT              = "alert";

	/**
     * プッシュ通知を受け取った際に呼び出される
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> bundle = remoteMessage.getData();

        // Called before any IxneTixSDK getter is read below.
        IxneTixSDK.getInstatnce(this);
        // With notifications disabled, the message is ignored entirely, and its mid is not
        // recorded.
        if(!IxneTixSDK.getNotificationEnabled()) return;

        IxneTixSDKLog.d("RECIVED PUSH MESSAGE", bundle.toString());
        StringBuilder strb = new StringBuilder();
        try {
    		Set<String> keys = bundle.keySet();
    		JSONObject formatedJson = new JSONObject();
    		for (String key : keys) {
    			strb.append("[");
    			strb.append(key);
    			strb.append("=");
    			// The user value is parsed as a JSON object, so a user string that is not valid
    			// JSON throws and the whole message is dropped by the catch at the end.
    			if(key.equals("user")){
	    			formatedJson.put(key, new JSONObject(bundle.get(key)));
	    			strb.append(bundle.get(key));
	    			strb.append("] ");
    			} else{
    				strb.append(bundle.get(key));
    				strb.append("] ");
    				formatedJson.put(key, bundle.get(key));
    			}
    		}
    		IxneTixSDKLog.d("RECIVED_PUSH_INTENT_VALUE", strb.toString());

            // Copies mid and alert again under the same keys that the loop has already filled from
            // the map.
            formatedJson.put(JSON_KEY_MESSAGE_ID, bundle.get(JSON_KEY_MESSAGE_ID));
            formatedJson.put(JSON_KEY_ALERT, bundle.get(JSON_KEY_ALERT));


            // fetch last push mid
            String lastPushMid = IxneTixSDKConfig.getLastPushMid(getApplicationContext());
            String receivedPushMid = bundle.get(JSON_KEY_MESSAGE_ID);
            // Only the most recent mid is compared: deliveries A, A are shown once, but A, B, A
            // shows A twice. A null mid never matches, and setData does not store it.
            if (lastPushMid.equals(receivedPushMid)) return;
            IxneTixSDKConfig.setLastPushMid(receivedPushMid, getApplicationContext());

            // If a delegate returns false, the message goes only to its push callbacks and an
            // "open" log; if there is no delegate, or it returns true, the SDK displays the
            // message itself below.
            if (IxneTixSDK.getPHDelegate() != null &&
                    !IxneTixSDK.getPHDelegate().didReceivePushMessage(formatedJson.toString())) {
                Message msg  = new Message();
                Bundle data = new Bundle();
                data.putString("json", formatedJson.toString());
                data.putBoolean("isActive", IxneTixSDK.isActive);
                msg.setData(data);
                messageHandler.sendMessage(msg);
                IxneTixSDK.sendLog(null, "open", bundle.get("mid"), Calendar.getInstance().getTimeInMillis());
            } else {
                if (bundle.get(JSON_KEY_TYPE) == null) {
                	int sdkNotifyPattern = -1;
            		try{
            			// A missing user object, a missing key or a non-int value leaves the
            			// pattern at -1.
            			sdkNotifyPattern = ((JSONObject)formatedJson.get("user")).getInt("sdk_notify_pattern");
            		}catch (Exception e) {
            			// 何もしない
					}
                    switch (NotificationIntentService.SimpleNotificationType.getIntToType(sdkNotifyPattern)) {
                        case NOTIFICATION_AREA:
                            postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                            break;
                        case DIALOG_FIRST:
                        case DIALOG_SECOND:
                        case DIALOG_THIRD:
                            sendDialogIntent(bundle, this, formatedJson);
                            postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                            break;
                        // USER_SETTING defers to the app's saved choice, read through
                        // IxneTixSDK.getSimplePushNotifyType, using the same three outcomes as the
                        // outer switch.
                        case USER_SETTING:
                            switch (IxneTixSDK.getSimplePushNotifyType()) {
                                case NOTIFICATION_AREA:
                                    postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                                    break;
                                case DIALOG_FIRST:
                                case DIALOG_SECOND:
                                case DIALOG_THIRD:
                                    sendDialogIntent(bundle, this, formatedJson);
                                    postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (bundle.get(JSON_KEY_TYPE).equals("html")) {
                    postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                } else if (bundle.get(JSON_KEY_TYPE).equals("ad")) {
                    postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                } else {
                	// Any other type is routed exactly like a message without a type.
                	int sdkNotifyPattern = -1;
            		try{
            			sdkNotifyPattern = ((JSONObject)formatedJson.get("user")).getInt("sdk_notify_pattern");
            		}catch (Exception e) {
            			// 何もしない
					}
                    switch (NotificationIntentService.SimpleNotificationType.getIntToType(sdkNotifyPattern)) {
                        case NOTIFICATION_AREA:
                            postIxneTixSDKNotification(IxneTixSDK.isActive, this,bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                            break;
                        case DIALOG_FIRST:
                        case DIALOG_SECOND:
                        case DIALOG_THIRD:
                            sendDialogIntent(bundle, this, formatedJson);
                            postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                            break;
                        case USER_SETTING:
                            switch (IxneTixSDK.getSimplePushNotifyType()) {
                            case NOTIFICATION_AREA:
                                postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                                break;
                            case DIALOG_FIRST:
                            case DIALOG_SECOND:
                            case DIALOG_THIRD:
                                sendDialogIntent(bundle, this, formatedJson);
                                postIxneTixSDKNotification(IxneTixSDK.isActive, this, bundle.get(JSON_KEY_MESSAGE_ID), bundle.get(JSON_KEY_ALERT), formatedJson);
                                break;
                            default:
                                break;
                        }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Posts a notification whose tap starts NotificationIntentService with the message. Every
     * failure is printed and nothing is posted.
     */
    private void postIxneTixSDKNotification(boolean isActive, Context context, String mid, String message, JSONObject formatedJson){
    	// Takes the wake lock before building, so the screen is woken even if building later
    	// fails.
    	wakeLock();
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.putExtra("isActive", isActive);
        intent.putExtra("from", "IxneTixSDK");
        intent.putExtra("formatedJson", formatedJson.toString());
        // The tap intent carries the full JSON and mid, so NotificationIntentService can act
        // without the original FCM data.
        intent.putExtra("type", NotificationIntentService.TYPE_NOTIFICATION);
        intent.putExtra("mid", mid);
		PackageManager packageManager = context.getPackageManager();
		try {
			ApplicationInfo applicationInfo  = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Drawable drawable = packageManager.getApplicationIcon(this.getPackageName());
	        Bitmap bitmap;
	        if (drawable instanceof BitmapDrawable) {
	            bitmap = ((BitmapDrawable) drawable).getBitmap();
	        } else {
	            // An adaptive icon (Android 8 and later) is drawn into a bitmap of its own size
	            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bitmap);
	            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	            drawable.draw(canvas);
	        }

			// The app's label is the notification title; the alert text becomes both the ticker
			// and the body.
			String title = (String) packageManager.getApplicationLabel(applicationInfo);
			// The small icon falls back in order: the FCM default_notification_icon meta-data,
			// then the app icon, then a drawable named ic_notification. An app with no meta-data
			// at all has a null metaData bundle, which ends in the outer catch.
			int icon = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            try {
				if (icon == 0) icon = packageManager.getApplicationInfo(context.getPackageName(), 0).icon;
			} catch (Exception e) {}
            if (icon == 0) icon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
			// The meta-data holds a color resource id, which is resolved to a color here; 9999
			// marks that none was given, and that is checked before setColor.
			int color = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_color");
			if (color != 0) {
				color = context.getResources().getColor(color);
			} else  {
				color = 9999;
			}

			// Drops the first four digits of the current milliseconds so the rest fits in an int:
			// 1234567890123 becomes "567890123", that is 567890123.
			int notificationId = Integer.parseInt(String.valueOf(Calendar.getInstance().getTimeInMillis()).substring(4));
            PendingIntent pendingIntent;
            try {
                // Any collapse_key other than "do_not_collapse" collapses. A numeric key becomes
                // the notification id, so later messages with that key replace the earlier one.
                // The notification id as request code with FLAG_UPDATE_CURRENT gives each
                // notification its own PendingIntent, which a replacing message updates with its
                // extras. A missing key falls to the catch and gets a unique id.
                boolean shouldCollapseKey = (!formatedJson.getString("collapse_key").equals("do_not_collapse"));
	            if (shouldCollapseKey) {
                    try {notificationId = Integer.parseInt(formatedJson.getString("collapse_key"));} catch (Exception e){}
                    pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getService(context, notificationId, intent, 0);
                }
            } catch (Exception e) {
	            pendingIntent = PendingIntent.getService(context, notificationId, intent, 0);
            }

            // Sound is turned on only when user.sound is the string "true" or "1"; a missing or
            // non-string value leaves it off.
            boolean isSound = false;
            try {
                String sound = ((JSONObject) formatedJson.get("user")).getString("sound");
                if (("true").equals(sound) || ("1").equals(sound)) {
                    isSound = true;
                }
            } catch (Exception e) {}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
											.setContentIntent(pendingIntent)
											.setTicker(message)
					.setContentTitle(title)
											.setContentText(message)
											.setLargeIcon(bitmap)
											.setSmallIcon(icon)
                                            .setAutoCancel(true)
                                            .setWhen(Calendar.getInstance().getTimeInMillis());
			if (color != 9999) builder.setColor(color);

			// Vibration is added to the defaults only when the app holds the VIBRATE permission;
			// otherwise the sound plays without it.
			if (isSound && permissionCheck(context, android.Manifest.permission.VIBRATE)) {
				builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			} else if (isSound) {
				builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
			}

            // Android Oreo以上は必ずNotification Channelを作成する必要あり
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id does not duplicate it, so repeating this for
            // every notification is harmless.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel notificationChannel = new NotificationChannel(
                        "fcm_default_channel",
                        "プッシュ通知",
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId("fcm_default_channel");
            }

            // Posting with an id already shown replaces that notification, which is how numeric
            // collapse keys take effect.
            notificationManager.notify(notificationId, builder.build());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Checks whether the app's own package has been granted the named permission.
	 */
	private boolean permissionCheck(Context context, String permissionName){
		return (context.getPackageManager().checkPermission(permissionName, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}

    /**
     * Starts the dialog activity and also reports the message to the delegate's push callbacks
     * through messageHandler, so the DIALOG cases notify the delegate as well as posting a
     * notification.
     */
    private void sendDialogIntent(Map<String, String> bundle, Context context, JSONObject formatedJson) {
    	wakeLock();
        Intent intent = new Intent(context, SimplePushMessageDialog.class);
        intent.putExtra("json",formatedJson.toString());
        intent.putExtra("mid", bundle.get("mid"));
        // A service is not an Activity, so starting an activity from it needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("json", formatedJson.toString());
        data.putBoolean("isActive", IxneTixSDK.isActive);
        msg.setData(data);
        messageHandler.sendMessage(msg);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * initializes this class. It picks the Active or Inactive callback from the isActive flag
     * carried in the message.
     */
    public static final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // isActive is IxneTixSDK.isActive as it was when the message arrived, not when the
            // handler runs.
            if (data.getBoolean("isActive")) {
                if (IxneTixSDK.getPHDelegate() != null) {
                    IxneTixSDK.getPHDelegate().didReceiveRemotePushNotificationWithStateActive(data.getString("json"));
                }
            } else {
                if (IxneTixSDK.getPHDelegate() != null) {
                    IxneTixSDK.getPHDelegate().didReceiveRemotePushNotificationWithStateInactive(data.getString("json"));
                }
            }
        }
    };

    /**
     * Skips quietly when no power service is available.
     */
    private void wakeLock(){
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) return;
		// The lock is never released explicitly; the timeout given to acquire ends it after ten
		// seconds.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
		wakeLock.acquire(10000);//タイムアウト付きで取得
    }
}
