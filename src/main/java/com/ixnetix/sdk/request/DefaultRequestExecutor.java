/*
 * Sends a signed JSON POST described by a RequestParams and keeps the reply body on status 200.
 * Timestamp and nonce are fixed when the executor is created, so every request it builds carries
 * the same query string. ReportTask makes a new executor for each retry, which gives each attempt
 * fresh values. The signature covers the method, the params' path plus that query string, and the
 * exact JSON string that is also sent as the UTF-8 body.
 */
package com.ixnetix.sdk.request;

import android.content.Context;

import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class DefaultRequestExecutor extends RequestExecutorAbstruct {

	/**
	 * Public because ReportTask reads it after the request to decide on eid saving and retry-list
	 * bookkeeping.
	 */
	public RequestParams mRequestPrams;

	private long mTimeStamp;

	private String mNonce;

	public DefaultRequestExecutor(RequestParams requestPrams, Context context) {
		super(requestPrams.getUrl(), requestPrams.getApiCode(), context);

		mRequestPrams = requestPrams;

		mTimeStamp = Calendar.getInstance().getTimeInMillis();
		// floor(random*9E07) ranges from 0 to 89999999, and adding 10000000 moves it into
		// 10000000..99999999, always eight digits.
		mNonce = String.valueOf((int) Math.floor(Math.random()
				* 9E07) + 10000000);

	}

	@Override
	public int executeRequest() throws ClientProtocolException, IOException {

		// Without a network the status becomes REQUEST_OFFLINE (2), which ReportTask counts as a
		// failure and queues for retry.
		if (isOffline(getContext())) {
			IxneTixSDKLog.d("OFFLINE REQUEST EXIT");
			setRequestResultStatus(REQUEST_OFFLINE);
			return getRequestResultStatus();
		}

		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(final HttpResponse response)
					throws ClientProtocolException, IOException {

				setRequestResultStatus(response.getStatusLine().getStatusCode());

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return EntityUtils.toString(response.getEntity());
				} else {
					return null;
				}
			}
		};

		mResultData = execute(responseHandler);

		return getRequestResultStatus();
	}

	@Override
	protected DefaultHttpClient getHttpClient() {

		HttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 接続のタイムアウト
		HttpConnectionParams.setSoTimeout(httpParams, 5 * 60 * 1000); // データ取得のタイムアウト

		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams,
				"UTF-8");
		return new DefaultHttpClient(httpParams);
	}

	@Override
	public HttpUriRequest getHttpUriRequest() {

		HttpPost request = null;

		try {
			String queryString = "?timestamp=" + mTimeStamp + "&nonce="
					+ mNonce;

			String urlStr = getUrl() + queryString;
			request = new HttpPost(urlStr);

			// The signed path is getPath() plus the query string, not the full URL from getUrl().
			// The body and the signed string use the same getJsonStr() value.
			request.addHeader(
					"X-Signature",
					getSignature(IxneTixSDKConfig
							.getApiSecret(getContext()),
							"POST", mRequestPrams.getPath()
									+ queryString, mRequestPrams.getJsonStr()));

			request.addHeader("Content-type", "application/json");
			request.addHeader("Accept", "application/json");
			request.addHeader("Authorization", "authkey "
					+ IxneTixSDKConfig.getApiKey(getContext()));

			StringEntity entity = new StringEntity(mRequestPrams.getJsonStr(),
					"UTF-8");

			request.setEntity(entity);

		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}

		return request;
	}

}
