/*
 * Handles Firebase token refreshes: the new token is logged and stored in the SDK config in place
 * of the previous one. Both the old and the new token are then sent to the server through a
 * ReportTask, and its callback reports success or failure to the SDK delegate. The config access
 * and the request setup run on a background AsyncTask.
 */
package com.ixnetix.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixnetix.sdk.request.DefaultRequestExecutor;
import com.ixnetix.sdk.request.ReportTask;
import com.ixnetix.sdk.request.RequestExecutorAbstruct;
import com.ixnetix.sdk.request.RequestParams;
import com.ixnetix.sdk.util.IxneTixSDKLog;

public class InstanceIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken(); //最新のIDを取得.
		this.sendRegistrationToServer(refreshedToken); //サーバー側に、今リフレッシして最新になったIDを送信するメソッド
	}

	//registrationIdを送るメソッド.
	private void sendRegistrationToServer(final String token) {
		IxneTixSDKLog.d(InstanceIDService.class.getSimpleName(), token);

		final Context context = this;

		// The config read and write run off the main thread. The previous ID must be read before
		// the new one is saved, or both values in RequestParams would be the new token.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// 前回のIDを退避
				String prevId = IxneTixSDKConfig.getFCMRegisterId(context);
				// 新しいIDを設定
				IxneTixSDKConfig.setFCMRegisterId(token, context);

				// requestParamsのインスタンス化
				final RequestParams requestParams = new RequestParams(context, prevId, token);
				DefaultRequestExecutor dre = new DefaultRequestExecutor(requestParams, context);
				ReportTask task = new ReportTask(context, false);
				task.setCallback(new ReportTask.onTaskExitCallBack() {
					//レスポンスコードの処理(コールバック).
					@Override
					public void OnTaskExit(RequestExecutorAbstruct executor) {
						// Any status below 400 other than 2 counts as success. For example, 200
						// calls didRegisterRegIDWithUserInfo, while 2 or 404 call
						// didFailToRegisterRegIDWithError.
						if (executor.getRequestResultStatus() < 400 && executor.getRequestResultStatus() != 2) {
							// GCM IDの登録処理（成功）
							IxneTixSDK ph = IxneTixSDK.getInstatnce(((DefaultRequestExecutor) executor).mRequestPrams.mContext);
							ph.getPHDelegate().didRegisterRegIDWithUserInfo();
						} else {
							// GCM IDの登録処理（失敗）
							IxneTixSDK ph = IxneTixSDK.getInstatnce(((DefaultRequestExecutor) executor).mRequestPrams.mContext);
							ph.getPHDelegate().didFailToRegisterRegIDWithError();
						}
					}
				});
				task.execute(dre);
				return null;
			}
		};
		task.execute(null, null, null);
	}
}
