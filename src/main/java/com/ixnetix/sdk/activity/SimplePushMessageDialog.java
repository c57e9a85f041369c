/*
 * Builds a small screen entirely in code from the launch intent: the "alert" field of the "json"
 * extra appears above a row with a close button and an open button. Close only finishes the
 * activity. Open sends the same json and the launch intent's "mid" to NotificationIntentService,
 * with the extras a notification tap carries, and then finishes.
 */
package com.ixnetix.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.NotificationIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * シンプルプッシュ(タイプ1,2,3)のダイアログ<br/>
 * アプリ名(タイトル)の下にメッセージを表示し、「開く」で通知をタップした時と同じ処理を行う
 */
public class SimplePushMessageDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String json = getIntent().getStringExtra("json");
		TextView alertView = new TextView(this);
		try {
			// optString gives "" when "alert" is absent, and a parse failure is only printed, so
			// the text stays empty while both buttons keep working.
			alertView.setText(new JSONObject(json).optString("alert"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Button closeButton = new Button(this);
		closeButton.setText("閉じる");
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button openButton = new Button(this);
		openButton.setText("開く");
		openButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 通知をタップした時と同じIntentで詳細画面の表示とオープンログ送信を行う
				Intent intent = new Intent(SimplePushMessageDialog.this, NotificationIntentService.class);
				// isActive is read when the button is pressed, not when the dialog was started.
				intent.putExtra("isActive", IxneTixSDK.isActive);
				intent.putExtra("from", "IxneTixSDK");
				intent.putExtra("formatedJson", json);
				intent.putExtra("type", NotificationIntentService.TYPE_NOTIFICATION);
				// The message id comes from this activity's own launch intent, not from the json.
				intent.putExtra("mid", getIntent().getStringExtra("mid"));
				startService(intent);
				finish();
			}
		});

		// A LinearLayout is horizontal by default, so the buttons sit side by side; close is child
		// 0 and open is child 1, the order MessagingServiceTest relies on.
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(closeButton);
		buttons.addView(openButton);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(alertView);
		layout.addView(buttons);
		setContentView(layout);
	}
}
