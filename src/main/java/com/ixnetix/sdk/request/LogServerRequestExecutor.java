/*
 * Sends an event record to a separate log server with an unsigned GET whose parameters all sit in
 * the query string. The constructor builds the query once from its arguments, the current client
 * time and an MD5 hash of the API key. executeRequest then uses the same offline check and the
 * same status and body handling as the other executors. No Authorization or X-Signature header is
 * sent, and the API key reaches the server only as its hex MD5 digest.
 */
package com.ixnetix.sdk.request;

import android.content.Context;

import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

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

public class LogServerRequestExecutor extends RequestExecutorAbstruct {

	static final String LOG_SERVER_SCHEME = "http";
	/**
	 * Public and not final, so a value set here changes the host of every executor constructed
	 * afterwards. Each URL is fixed in its constructor.
	 */
	public static String LOG_SERVER_DOMAIN = "clog.notify.example";
	/**
	 * Ends with '?', so the query string from getQueryStr, which starts with 'mid=', can be
	 * appended directly.
	 */
	static final String LOG_SERVER_API_PATH = "/log/richpush/ad/?";

	String mPath;

	String mQueryString;

	class Keys {
		static final String MID = "mid";
		static final String TS = "ts"; // timestamp (unix timestamp)
		static final String EID = "eid";
		static final String LAYOUT = "layout";
		static final String ACTION = "action";
		static final String START = "start";
		static final String END = "end";
		static final String POSITION = "position";
		static final String CTS = "cts"; // client timestamp (unix timestamp)
		static final String APP_HASH = "app_hash";
	};

	public LogServerRequestExecutor(String mid, Context context, long ts,
			String eid, String layout, String action, int start, int end,
			int position) {
		super(LOG_SERVER_SCHEME + "://" + LOG_SERVER_DOMAIN + LOG_SERVER_API_PATH, RequestParams.APICODE_TOTALING_LOG, context);

		mQueryString = getQueryStr(mid, ts, eid, layout, action, start, end,
				position);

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

		HttpGet request = new HttpGet(getUrl() + mQueryString);

		request.addHeader("Content-type", "application/json");
		request.addHeader("Accept", "application/json");

		return request;
	}

	private String getQueryStr(String mid, long ts, String eid, String layout,
			String action, int start, int end, int position) {

		// mid is the first pair and is written without URL-encoding or a leading '&'. Every later
		// pair comes from addParamater, which encodes the value and prefixes '&'.
		StringBuilder builder = new StringBuilder(Keys.MID + "=" + mid);

		// ts arrives in milliseconds and is sent in seconds: 12345678 becomes 12345 by integer
		// division.
		builder.append(addParamater(Keys.TS, ts / 1000));
		builder.append(addParamater(Keys.EID, eid));
		builder.append(addParamater(Keys.LAYOUT, layout));
		builder.append(addParamater(Keys.ACTION, action));
		builder.append(addParamater(Keys.START, start));
		builder.append(addParamater(Keys.END, end));
		builder.append(addParamater(Keys.POSITION, position));
		// cts is the client's current time in seconds, taken when the executor is constructed, not
		// when it is sent.
		builder.append(addParamater(Keys.CTS, new Date().getTime() / 1000));
		// If the API key is null or empty the hash is null, and String.valueOf turns it into the
		// text 'null' in the query.
		builder.append(addParamater(Keys.APP_HASH, getAppHash()));

		return builder.toString();
	}

	private Object getAppHash() {

		String apiKey = IxneTixSDKConfig.getApiKey(getContext());

		try {
			return md5(apiKey);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static String addParamater(String key, Object val) {

		// Stays empty if encoding fails, which yields '&key=' with no value.
		String value_str = "";
		try {
			value_str = URLEncoder.encode(String.valueOf(val), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return "&" + key + "=" + value_str;
	}

	/**
	 * Hashes the default-charset bytes of the string. It returns null for null or empty input
	 * rather than a digest.
	 */
	private static String md5(String s) throws NoSuchAlgorithmException {
		if (s == null || s.length() == 0) {
			return null;
		}
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(s.getBytes());
		return bytesToHexString(md.digest());
	}

	/**
	 * Writes lowercase hex, two characters per byte. 0x0A gives '0a' through the padding zero, and
	 * -1 masked with 0xFF gives 'ff'. A 16-byte MD5 digest becomes 32 characters.
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if ((bytes[i] & 0xFF) < 16)
				builder.append("0");
			builder.append(Integer.toHexString(bytes[i] & 0xFF));
		}
		return builder.toString();
	}

}
