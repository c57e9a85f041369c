/*
 * Runs one request executor off the UI thread and then, back on the UI thread, updates a stored
 * retry list in IxneTixSDKConfig according to the outcome. A status of 200 or 204 counts as
 * success. Any other status counts as failure, including the offline code and the initial 0 left
 * when an exception stops the request. A successful first attempt resends the queued requests as
 * separate retry tasks. Retry tasks never start further retries themselves, so resending does not
 * cascade.
 */
package com.ixnetix.sdk.request;

import android.content.Context;
import android.os.AsyncTask;

import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTask extends
		AsyncTask<RequestExecutorAbstruct, Void, RequestExecutorAbstruct> {

	private boolean isRetry = false;

	private Context mContext;

	private onTaskExitCallBack mCallback;

	public ReportTask(Context context, boolean isRetry) {

		mContext = context;
		this.isRetry = isRetry;
	}

	@Override
	protected RequestExecutorAbstruct doInBackground(
			RequestExecutorAbstruct... params) {

		// リクエストの実行(task)

		try {
			IxneTixSDKLog.d("IxneTixSDK REQUEST_START");

			// Only the first executor is run. Exceptions are only printed, leaving the status at
			// whatever the executor last set, which is 0 if no response was handled.
			params[0].executeRequest();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return params[0];
	}

	@Override
	protected void onPostExecute(RequestExecutorAbstruct task) {
		super.onPostExecute(task);

		String isRequest = String.valueOf(isRetry);

		// Every executor passed here must be a DefaultRequestExecutor, since its RequestParams
		// drive the logging, eid and retry steps below.
		DefaultRequestExecutor reRequest = (DefaultRequestExecutor) task;

		IxneTixSDKLog.d("IxneTixSDK REQUEST_EXIT", "isRequest = "
				+ isRequest + reRequest.mRequestPrams.toString());

		// UUID生成リクエストの場合eidを保存。
		if (reRequest.mRequestPrams.getApiCode() == RequestParams.APICODE_REGISTER) {

			// The executors keep a body only for 200, so a 204 reply leaves the result data null
			// and no eid is stored.
			if ((task.getRequestResultStatus() == HttpStatus.SC_OK
					|| task.getRequestResultStatus() == HttpStatus.SC_NO_CONTENT)
					&& task.getResultData() != null) {

				try {
					JSONObject obj = new JSONObject(task.getResultData());

					IxneTixSDKConfig.setEid(obj.getString("uuid"),
							mContext);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		IxneTixSDKLog.d("IxneTixSDK REQUEST_RESULT",
				((task.getRequestResultStatus() == HttpStatus.SC_OK || task
						.getRequestResultStatus() == HttpStatus.SC_NO_CONTENT) ? "SUCCESS"
						: "ERROR " + String.valueOf(task.getRequestResultStatus())));

		// リクエスト成功時 (200 / 204)
		if ((task.getRequestResultStatus() == HttpStatus.SC_OK || task
				.getRequestResultStatus() == HttpStatus.SC_NO_CONTENT)) {

			if (task.getResultData() != null) {
				IxneTixSDKLog.d("IxneTixSDK REQUEST_RESULT_DATA",
						task.getResultData());
			}

			// retryリクエストの成功時
			if (isRetry) {
				IxneTixSDKConfig.removeFromRetryList(reRequest.mRequestPrams,
						getContext());

			} else {
				// 通常リクエストの成功時
				retry(getContext());
			}

		} else {
			// リクエスト失敗
			if (isRetry) {
				// retryリクエスト失敗時
				IxneTixSDKConfig.removeFromRetryList(reRequest.mRequestPrams,
						getContext());

				// The entry is removed, its count raised and the entry stored again, so the stored
				// copy carries the new count that retry() checks.
				reRequest.mRequestPrams.mRetryCount++;

				IxneTixSDKConfig.appendToRetryList(reRequest.mRequestPrams,
						getContext());

			} else {
				// 通常リクエスト失敗時
				IxneTixSDKConfig.appendToRetryList(reRequest.mRequestPrams,
						getContext());
			}
		}

		if (mCallback != null) {
			mCallback.OnTaskExit(task);
		}
	}

	public Context getContext() {
		return mContext;
	}

	public void setCallback(onTaskExitCallBack callback) {
		mCallback = callback;
	}

	public onTaskExitCallBack getCallback() {
		return mCallback;
	}

	public static interface onTaskExitCallBack {
		public void OnTaskExit(RequestExecutorAbstruct reRequest);
	}

	/**
	 * retryリストに保存されたリクエストを再送信。
	 */
	private static void retry(final Context context) {
		ArrayList<RequestParams> paramsList = IxneTixSDKConfig.getRetryList(context);

		if (paramsList == null) {
			return;
		}

		for (final RequestParams params : paramsList) {

			IxneTixSDKLog.d("START_RETRY", params.toString());

			// retryカウントが3以上のリクエストはここでリトライリストから削除して
			// retryしない。
			if (params.mRetryCount > 2) {
				// An entry whose count has reached 3 through failed retries is dropped here rather
				// than resent, which caps the attempts per entry.
				IxneTixSDKConfig.removeFromRetryList(params, context);

				continue;
			}

			// isRetry true makes this task remove or re-queue its own entry on exit instead of
			// calling retry() again.
			ReportTask reTask = new ReportTask(context, true);

			reTask.setCallback(new onTaskExitCallBack() {

				@Override
				public void OnTaskExit(RequestExecutorAbstruct reRequest) {
					IxneTixSDKLog.d("EXIT_RETRY",
							((DefaultRequestExecutor) reRequest).mRequestPrams
									.toString());
				}
			});

			reTask.execute(new DefaultRequestExecutor(params, context));

		}
	}
}
