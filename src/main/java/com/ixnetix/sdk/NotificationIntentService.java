/*
 * Handles intents tagged with the "from" extra "IxneTixSDK" on the IntentService worker thread,
 * one intent at a time. A notification-open intent (type 1) reads the pushed JSON. For "html" or
 * "ad" types it fetches the message content and opens PushMessageActivity; otherwise it launches
 * the host app. It then passes the raw JSON to MessagingService.messageHandler and sends an "open"
 * log. A log intent (type 2) builds RequestParams from the extras and runs them through
 * ReportTask, while the nested enum maps stored ints to display types.
 */
package com.ixnetix.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.ixnetix.sdk.activity.PushMessageActivity;
import com.ixnetix.sdk.request.ContentsRequestExecutor;
import com.ixnetix.sdk.request.DefaultRequestExecutor;
import com.ixnetix.sdk.request.ReportTask;
import com.ixnetix.sdk.request.RequestExecutorAbstruct;
import com.ixnetix.sdk.request.RequestParams;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.util.Calendar;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        // IntentService uses this name for its worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }



    /**
     * Values of the "type" extra that select a branch in onHandleIntent.
     */
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_LOG = 2;

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // The null check must come before the equals call below, or an intent without "from" would
        // throw instead of being ignored.
        if (intent.getStringExtra("from") == null) {
            return;
        }

        if (!intent.getStringExtra("from").equals("IxneTixSDK")) {
            return;
        }


        // A missing "type" extra reads as 0, which matches no case, so the intent is dropped.
        switch (intent.getIntExtra("type", 0)) {

            case TYPE_NOTIFICATION:

                String messageId = intent.getStringExtra("mid");

                String json = intent.getStringExtra("formatedJson");
                // HTML広告のみ画面を出す
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    if (jsonObj.has("type")) {
                        // get throws JSONException when "alert" is absent, so a payload with a
                        // type but no alert opens no screen and skips straight to the callback.
                        String type = (String) (jsonObj.get("type"));
                        String alert = (String) (jsonObj.get("alert"));

                        // Only these two types go through the content fetch; any other type, or a
                        // payload with no "type" key, opens the app's launch activity.
                        if (type.equals("html") || type.equals("ad")) {
                            openPushMessageActivity(messageId, type, alert);
                        } else {
                            startActivity(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
                        }

                    } else {
                        startActivity(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // コールバック呼び出し
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("json", json);
                b.putBoolean("isActive", intent.getBooleanExtra("isActive", false));
                msg.setData(b);
                // This runs even when the JSON failed to parse, so the handler can receive
                // unparsable text; "isActive" defaults to false.
                MessagingService.messageHandler.sendMessage(msg);

                //　オープンログ送信
                IxneTixSDK.getInstatnce(getApplicationContext());
                // The open log carries the message id and the current epoch milliseconds; the
                // getInstatnce call just before it discards its result.
                IxneTixSDK.sendLog(null, "open", messageId, Calendar.getInstance().getTimeInMillis());

                break;
            case TYPE_LOG:

                IxneTixSDKLog.d("Log request started.");
                // A missing "ts" extra is sent as timestamp 0.
                executeLogRequest(
                        intent.getStringExtra("desc"),
                        intent.getStringExtra("act"),
                        intent.getStringExtra("log_msg_id"),
                        intent.getLongExtra("ts", 0)
                );

                break;
        }


    }

    private void executeLogRequest(String desc, String act, String logMsgId, long timestamp) {
        // The FCM registration id is read from config for each request, together with the log's
        // message id, action, time and description.
        RequestParams params = new RequestParams(this.getApplicationContext(), IxneTixSDKConfig.getFCMRegisterId(getApplicationContext()), logMsgId, act, timestamp, desc);
        RequestExecutorAbstruct readExecuter = new DefaultRequestExecutor(params, this.getApplicationContext());
        // The executor is handed to ReportTask to send; this method returns without waiting for
        // the result.
        new ReportTask(getApplicationContext(), false).execute(readExecuter);

    }

    /**
     * 詳細メッセージ画面を開く
     */
    private void openPushMessageActivity(String messageId, final String type, final String desc) {

        final ContentsRequestExecutor executor = new ContentsRequestExecutor(messageId, this);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The request runs inside the AsyncTask's background thread, off the service's
                    // worker thread.
                    int httpCode = executor.executeRequest();

                    // Only 200 or 204 opens the screen; any other code, and any exception, ends
                    // with nothing shown.
                    if (httpCode == HttpStatus.SC_OK || httpCode == HttpStatus.SC_NO_CONTENT) {
                        Context context = NotificationIntentService.this;
                        Intent intent = new Intent(NotificationIntentService.this, PushMessageActivity.class);
                        // Required because the activity is started from a service context, not
                        // from another activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("push_data", executor.getResultData());
                        intent.putExtra("type", type);
                        intent.putExtra("message_id", messageId);
                        intent.putExtra("alert", desc);

                        IxneTixSDKLog.d("ContentsRequest RESULT", executor.getResultData());
                        context.startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);


    }

    /**
     * 表示タイプ
     */
    public enum SimpleNotificationType {

        /**
         * ユーザ設定に依存
         */
        USER_SETTING(-1),
        /**
         * システムのステータ
         * スバーに通知
         */
        NOTIFICATION_AREA(0),
        DIALOG_FIRST(1),

        DIALOG_SECOND(2),

        DIALOG_THIRD(3);

        /**
         * Raw value stored for the type; it matches the case labels in getIntToType.
         */
        int type;

        SimpleNotificationType(int type) {
            this.type = type;
        }

        public int getInt() {
            return type;
        }

        /**
         * Reverses getInt for -1 through 3; any other value, such as 7, falls back to
         * NOTIFICATION_AREA.
         */
        public static SimpleNotificationType getIntToType(int type) {

            switch (type) {
                case -1:
                    return SimpleNotificationType.USER_SETTING;
                case 0:
                    return SimpleNotificationType.NOTIFICATION_AREA;
                case 1:
                    return SimpleNotificationType.DIALOG_FIRST;
                case 2:
                    return SimpleNotificationType.DIALOG_SECOND;
                case 3:
                    return SimpleNotificationType.DIALOG_THIRD;
                default:
                    return SimpleNotificationType.NOTIFICATION_AREA;
            }

        }
    }


}
