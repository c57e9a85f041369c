/*
 * Fetches one message by id with a signed GET and keeps the reply body when the server answers
 * 200. The constructor fixes the URL, a timestamp-and-nonce query string and the signed path.
 * executeRequest first checks connectivity. The inherited execute then builds a client with
 * getHttpClient, sends getHttpUriRequest, and lets the handler record the status and body.
 */
package com.ixnetix.sdk.request;

import android.content.Context;

import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ContentsRequestExecutor extends RequestExecutorAbstruct{
	
	String mPath;
	
	/**
	 * Initialised after the super call and before the rest of the constructor body, so mPath can
	 * reuse it. The nonce is floor(random*9E07)+10000000, which lies between 10000000 and 99999999
	 * and so always has eight digits.
	 */
	String mQueryString = "?timestamp="+Calendar.getInstance().getTimeInMillis()+
				"&nonce="+(String.valueOf((int)Math.floor(Math.random()*9E07)+10000000));

	
	public ContentsRequestExecutor(String msgId, Context context) {
		super(RequestParams.API_SERVER_URL + "c/msg/" + msgId,
				RequestParams.APICODE_MSG, context);

		// The signed path carries the same query string that getHttpUriRequest appends to the URL,
		// so both describe the identical request.
		mPath = "/c/msg/" + msgId+mQueryString;

	}

	@Override
	public int executeRequest() throws ClientProtocolException, IOException {

		if (isOffline(getContext())) {
			IxneTixSDKLog.d("OFFLINE REQUEST EXIT");
			setRequestResultStatus(REQUEST_OFFLINE);
			return getRequestResultStatus();
		}

		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

			@Override
			public String handleResponse(final HttpResponse response)
					throws ClientProtocolException, IOException {

				// Any HTTP status replaces the local code. Only 200 yields a body, so 204 or an
				// error status leaves mResultData null.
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


		HttpGet request = new HttpGet(getUrl()+mQueryString);

		// A GET has no body, so an empty string is what the signature covers after the method and
		// the path.
		request.addHeader("X-Signature",
				getSignature(IxneTixSDKConfig.getApiSecret(getContext()),
						"GET", mPath,""));

		request.addHeader("Content-type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("Authorization", "authkey "
				+ IxneTixSDKConfig.getApiKey(getContext()));

		return request;
	}
	

	



}
