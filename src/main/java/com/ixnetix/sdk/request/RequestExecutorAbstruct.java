/*
 * Base for the SDK's HTTP request executors. It holds the target URL, API code, Context and the
 * outcome of the last request, and supplies the shared send path, the connectivity check and
 * HMAC-SHA1 request signing. Subclasses provide the client and the request. Their executeRequest
 * calls execute with a handler that writes the status and returns the body into mResultData.
 */
package com.ixnetix.sdk.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class RequestExecutorAbstruct {

	public static final int REQUEST_SUCSESS = 0;

	public static final int REQUEST_FAILD = 1;

	public static final int REQUEST_OFFLINE = 2;

	protected String mResultData;

	private String mUrl;

	private int mApiCode;

	/**
	 * Holds one of the local codes above or, once a response is handled, its HTTP status. It stays
	 * 0 if no response arrives.
	 */
	private int mRequestResult = REQUEST_SUCSESS;
	
	private int mTaskErrorCode = REQUEST_SUCSESS;

	private Context mContext;

	public abstract int executeRequest() throws ClientProtocolException,
			IOException;

	protected abstract DefaultHttpClient getHttpClient();

	public abstract HttpUriRequest getHttpUriRequest();

	/**
	 * Sends getHttpUriRequest() with a fresh getHttpClient(), whose connections are closed
	 * afterwards.
	 */
	protected String execute(ResponseHandler<String> responseHandler)
			throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = getHttpClient();
		try {
			// The handler runs inside this call, so the body is read before the connection manager
			// is shut down in finally, which happens both on success and on exceptions.
			return httpClient.execute(getHttpUriRequest(), responseHandler);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public RequestExecutorAbstruct(String url, int apiCode, Context context) {
		mUrl = url;
		mApiCode = apiCode;
		mContext = context;
	}

	public String getResultData() {
		return mResultData;
	}

	public int getRequestResultStatus() {
		return mRequestResult;
	}

	public void setRequestResultStatus(int resultStatus) {
		mRequestResult = resultStatus;
	}

	public void setTaskErrorCode(int mTaskErrorCode) {
		this.mTaskErrorCode = mTaskErrorCode;
	}

	public int getTaskErrorCode() {
		return mTaskErrorCode;
	}

	public int getApiCode() {
		return mApiCode;
	}

	public String getUrl() {
		return mUrl;
	}

	public Context getContext() {
		return mContext;
	}

	public static Boolean isOffline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		// No active network, or one that is not yet connected, counts as offline.
		if (network != null && network.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	public String getSignature(String apiSecret, String method, String path,
			String requestStr) {

		String signature = null;

		try {
			// The signed string is the plain concatenation of method, path and body, so a GET with
			// an empty body signs just 'GET' followed by the path. Returns null if signing throws.
			signature = hmacSha1(method + path + requestStr, apiSecret);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return signature;
	}

	private String hmacSha1(String value, String key)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			InvalidKeyException {

		SecretKeySpec skey = new SecretKeySpec(key.getBytes("UTF-8"),
				"HmacSHA1");

		Mac SHA1Mac = Mac.getInstance("HmacSHA1");
		SHA1Mac.init(skey);

		byte[] source = SHA1Mac.doFinal(value.getBytes("UTF-8"));

		StringBuilder builder = new StringBuilder();

		for (byte data : source) {
			// %02x on a byte prints its unsigned value as two lowercase digits, so the 20-byte
			// HMAC becomes 40 hex characters.
			builder.append(String.format("%02x", data));
		}
		return builder.toString();

	}
}
