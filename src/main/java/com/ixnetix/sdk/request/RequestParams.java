/*
 * Builds, stores and restores the request bodies for the SDK's register, log and location API
 * calls. Each public constructor fixes an API code and fills an ordered map of JSON fields.
 * getJsonStr turns that map into the POST body, and getUrl and getPath pick the endpoint from the
 * code. To resend a request later, serializeByString flattens the code, retry count, first-send
 * time and URL-encoded body into one string. deserializeByString rebuilds an instance from that
 * string through the private constructor, which re-reads only the fields used by each API code.
 * The base address is the mutable static API_SERVER_URL, which all instances share.
 */
package com.ixnetix.sdk.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /**
     * This is a mutable base address that starts as the production server. Every getUrl call reads
     * it, so changing it redirects all later requests, including restored ones. It ends with a
     * slash because the path constants do not start with one.
     */
    public static String API_SERVER_URL = RequestParams.API_SERVER;
    /**
     * 本番サーバー
     */
    public static final String API_SERVER = "https://api.notify-sdk.example/";
    /**
     * ベータ・Qサーバー
     */
    public static final String API_DEV_SERVER = "https://api.dev.notify-sdk.example/";
    public static final String REISTER_PATH = "c/register";
    public static final String LOG_PATH = "c/log";
    public static final String MSG_PATH = "c/msg";
    public static final String LOCATION_PATH = "c/location";
    /**
     * These values are stored in mApiCode. getUrl, getPath and the restoring constructor switch on
     * them, and only REGISTER, LOG and LOCATION have cases there.
     */
    public static final int APICODE_REGISTER = 1;
    public static final int APICODE_LOG = 2;
    public static final int APICODE_MSG = 3;
    public static final int APICODE_LOCATION = 4;
    public static final int APICODE_TOTALING_LOG = 5;
    /**
     * These are values for the act field of a log entry. ACT_ERROR is the only act for which a
     * desc is included, both at creation and on restore.
     */
    public static final String ACT_OPEN = "open";
    public static final String ACT_REPLY = "reply";
    public static final String ACT_OPEN_1 = "open1";
    public static final String ACT_OPEN_2 = "open2";
    public static final String ACT_OPEN_3 = "open3";
    public static final String ACT_OPEN_4 = "open4";
    public static final String ACT_REPLY_1 = "reply1";
    public static final String ACT_REPLY_2 = "reply2";
    public static final String ACT_REPLY_3 = "reply3";
    public static final String ACT_REPLY_4 = "reply4";
    public static final String ACT_TYPE = "type";
    public static final String ACT_CLOSE = "close";
    public static final String ACT_VIEW = "view";
    public static final String ACT_ERROR = "error";
    // JSON KEY
    public static final String JSON_KEY_API_CODE = "api_code";
    public static final String JSON_KEY_FIRST_REQUEST_TIME_STAMP = "first_request_time_stamp";
    public static final String JSON_KEY_URL = "repuest_url";
    public static final String JSON_KEY_POST_JSON = "post_json";
    public static final String JSON_KEY_RETRY_COUNT = "retry_cout";
    /**
     * These are the field names written into the POST body, and so into the stored post_json.
     * Renaming one makes earlier serialized requests unreadable for that field.
     */
    private static final String JSON_KEY_MID = "mid";
    private static final String JSON_KEY_ACT = "act";
    private static final String JSON_KEY_DESC = "desk";
    private static final String JSON_KEY_TS = "ts";
    private static final String JSON_KEY_TOKEN = "token";
    private static final String JSON_KEY_OLD_TOKEN = "old_token";
    private static final String JSON_KEY_TAGS = "tags";
    private static final String JSON_KEY_ALIAS = "alias";
    private static final String JSON_KEY_NOTIFICATION_ENABLED = "enabled_notification";
    private static final String JSON_KEY_LOCATION_ENABLED = "enabled_location";
    private static final String JSON_KEY_DEVICE_ID = "device_id";
    private static final String JSON_KEY_MODEL = "model";
    private static final String JSON_KEY_OS_VERSION = "os_version";
    private static final String JSON_KEY_CTS = "cts";
    private static final String JSON_KEY_LAT = "lat";
    private static final String JSON_KEY_LNG = "lng";
    private static final String JSON_KEY_ACCURACY = "accuracy";
    private static final String JSON_KEY_LOG = "log";
    /**
     * Context
     */
    public Context mContext;
    /**
     * リトライ回数
     */
    public int mRetryCount = 0;
    /**
     * 一度目の送信時刻
     */
    public long mFirstRequestTimeStamp;
    /**
     * APIコード,静的CONST値を設定する
     */
    private int mApiCode;
    /**
     * リクエストパラメータ
     */
    private LinkedHashMap<String, Object> mParams = new LinkedHashMap<String, Object>();

    /**
     * コンストラクタ、内部使用だけに。外部からはdeserializeByString()
     * @param context Context
     * @param serializedStr serializeByString()の戻り値
     */
    private RequestParams(Context context, String serializedStr) {

        IxneTixSDKLog.d("SERIALIZED STR", serializedStr);

        mContext = context;
        try {
            // The envelope is HashMap.toString output such as {"api_code"="2", ...}. It parses
            // because org.json accepts '=' as a key separator.
            JSONObject serialized = new JSONObject(serializedStr);
            // Every envelope value was written as a quoted string, so the numbers are parsed from
            // getString rather than read as ints.
            mApiCode = Integer.valueOf(serialized.getString(JSON_KEY_API_CODE));
            mRetryCount = Integer.valueOf(serialized.getString(JSON_KEY_RETRY_COUNT));
            mFirstRequestTimeStamp = Long.parseLong(serialized.getString(JSON_KEY_FIRST_REQUEST_TIME_STAMP));
            String decodedStr = null;
            try {
                // The body was URL-encoded when stored, so its quotes and commas could not split
                // the outer envelope. Decoding restores the original JSON text.
                decodedStr = URLDecoder.decode(serialized.getString(JSON_KEY_POST_JSON), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            IxneTixSDKLog.d("DESERIALIZED POST_JSON", decodedStr);

            JSONObject postJson = new JSONObject(decodedStr);

            // ApicodeごとにPOSTJSONを戻す
            switch (mApiCode) {
                case APICODE_REGISTER:
                    // Optional fields are copied only when the key is present. Required fields use
                    // get, which throws JSONException on a missing key and ends the rebuild with
                    // mParams only partly filled.
                    if (postJson.has(JSON_KEY_OLD_TOKEN) && postJson.get(JSON_KEY_OLD_TOKEN) != null) {
                        mParams.put(JSON_KEY_OLD_TOKEN, postJson.get(JSON_KEY_OLD_TOKEN));
                    }
                    mParams.put(JSON_KEY_TOKEN, postJson.get(JSON_KEY_TOKEN));
                    if (postJson.has(JSON_KEY_TAGS) && postJson.get(JSON_KEY_TAGS) != null) {
                        mParams.put(JSON_KEY_TAGS, postJson.get(JSON_KEY_TAGS));
                    }
                    if (postJson.has(JSON_KEY_ALIAS) && postJson.get(JSON_KEY_ALIAS) != null) {
                        mParams.put(JSON_KEY_ALIAS, postJson.get(JSON_KEY_ALIAS));
                    }
                    mParams.put(JSON_KEY_NOTIFICATION_ENABLED, postJson.get(JSON_KEY_NOTIFICATION_ENABLED));
                    mParams.put(JSON_KEY_LOCATION_ENABLED, postJson.get(JSON_KEY_LOCATION_ENABLED));
                    mParams.put(JSON_KEY_DEVICE_ID, postJson.get(JSON_KEY_DEVICE_ID));
                    mParams.put(JSON_KEY_MODEL, postJson.get(JSON_KEY_MODEL));
                    mParams.put(JSON_KEY_OS_VERSION, postJson.get(JSON_KEY_OS_VERSION));
                    break;
                case APICODE_LOG:
                    JSONObject log = new JSONObject();
                    // Only the first entry of the stored log array is rebuilt, and it is copied
                    // field by field into a new object.
                    JSONObject logIn = (JSONObject) postJson.getJSONArray(JSON_KEY_LOG).get(0);
                    log.put(JSON_KEY_MID, logIn.get(JSON_KEY_MID));
                    log.put(JSON_KEY_ACT, logIn.get(JSON_KEY_ACT));
                    log.put(JSON_KEY_TS, logIn.get(JSON_KEY_TS));
                    if (logIn.get(JSON_KEY_ACT).equals(ACT_ERROR) && logIn.opt(JSON_KEY_DESC) != null) {
                        log.put(JSON_KEY_DESC, logIn.get(JSON_KEY_DESC));
                    }
                    JSONArray logs = new JSONArray();
                    logs.put(log);
                    mParams.put(JSON_KEY_TOKEN, postJson.get(JSON_KEY_TOKEN));
                    // cts is set to the current time rather than the stored value, so a restored
                    // log request carries its rebuild time while ts keeps the event time.
                    mParams.put(JSON_KEY_CTS, Calendar.getInstance().getTimeInMillis());
                    mParams.put(JSON_KEY_LOG, logs);
                    break;
                case APICODE_LOCATION:
                    mParams.put(JSON_KEY_TOKEN, postJson.get(JSON_KEY_TOKEN));
                    mParams.put(JSON_KEY_LAT, postJson.get(JSON_KEY_LAT));
                    mParams.put(JSON_KEY_LNG, postJson.get(JSON_KEY_LNG));
                    mParams.put(JSON_KEY_ACCURACY, postJson.get(JSON_KEY_ACCURACY));
                    break;
            }
        } catch (JSONException e) {
            // A malformed envelope or body is only printed. The instance still exists, holding
            // whatever code and fields were read before the failure.
            e.printStackTrace();
        }
    }

    /**
     * コンストラクタ
     * location送信用
     * @param context       Context
     * @param token         APNS/FCM Token
     * @param lat           lat
     * @param lng           lng
     * @param accuracy      accuracy
     */
    public RequestParams(Context context, String token, Double lat, Double lng, Float accuracy) {

        mApiCode = APICODE_LOCATION;
        mContext = context;
        // The creation time survives serialization, so later retries still carry the time the
        // first attempt was built.
        mFirstRequestTimeStamp = Calendar.getInstance().getTimeInMillis();
        mParams.put(JSON_KEY_TOKEN, token);
        mParams.put(JSON_KEY_LAT, lat);
        mParams.put(JSON_KEY_LNG, lng);
        mParams.put(JSON_KEY_ACCURACY, accuracy);
    }

    /**
     * コンストラクタ
     * FCM登録用
     * @param context       Context
     * @param oldToken      以前のFCM Token
     * @param token         FCM Token
     */
    public RequestParams(Context context, String oldToken, String token) {

        mApiCode = APICODE_REGISTER;
        mContext = context;
        mFirstRequestTimeStamp = Calendar.getInstance().getTimeInMillis();
        // old_token is sent only when a previous token exists and differs from the new one. For
        // example, old "a" with new "b" adds it, but old "b" with new "b" does not. token must be
        // non-null whenever oldToken is.
        if (oldToken != null && !token.equals(oldToken)) {
            mParams.put(JSON_KEY_OLD_TOKEN, oldToken);
        }
        mParams.put(JSON_KEY_TOKEN, token);
        // tag
        if (IxneTixSDKConfig.getTag(mContext) == null) {
            // tags is always present in a register body; it is an empty array when no tag is
            // configured.
            mParams.put(JSON_KEY_TAGS, new JSONArray());
        } else {
            mParams.put(JSON_KEY_TAGS, new JSONArray(IxneTixSDKConfig.getTag(mContext)));
        }
        // alias
        if (!TextUtils.isEmpty(IxneTixSDKConfig.getAlias(mContext))) {
            // alias is left out entirely when the stored alias is null or empty.
            mParams.put(JSON_KEY_ALIAS, IxneTixSDKConfig.getAlias(mContext));
        }

        mParams.put(JSON_KEY_NOTIFICATION_ENABLED, IxneTixSDKConfig.getNotificationEnabled(mContext));
        mParams.put(JSON_KEY_LOCATION_ENABLED, IxneTixSDKConfig.getLocationEnabled(mContext));
        // UUID
        mParams.put(JSON_KEY_DEVICE_ID, IxneTixSDKConfig.getUuid(mContext));
        // Model
        mParams.put(JSON_KEY_MODEL, Build.MODEL);
        mParams.put(JSON_KEY_OS_VERSION, Build.VERSION.RELEASE);
    }

    /**
     * コンストラクタ
     * ログ登録用
     * @param context   Context
     * @param token     未使用
     * @param mid       mid
     * @param act       act
     * @param ts        ts
     * @param desc      エラー時の詳細
     */
    public RequestParams(Context context, String token, String mid, String act, long ts, String desc) {

        mApiCode = APICODE_LOG;
        mContext = context;
        mFirstRequestTimeStamp = Calendar.getInstance().getTimeInMillis();

        JSONObject log = new JSONObject();
        try {
            log.put(JSON_KEY_MID, mid);
            log.put(JSON_KEY_ACT, act);
            log.put(JSON_KEY_TS, ts);
            // desc is attached only to error acts and is dropped for any other act, even when it
            // is given.
            if (act.equals(ACT_ERROR) && desc != null) {
                log.put(JSON_KEY_DESC, desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray logs = new JSONArray();
        logs.put(log);
        // The token sent is read from the stored FCM registration id, not from the token argument.
        mParams.put(JSON_KEY_TOKEN, IxneTixSDKConfig.getFCMRegisterId(mContext));
        // At creation, cts equals mFirstRequestTimeStamp.
        mParams.put(JSON_KEY_CTS, mFirstRequestTimeStamp);
        mParams.put(JSON_KEY_LOG, logs);
    }

    /**
     * JSON文字列に変換
     * @return  post_json文字列
     */
    public String getJsonStr() {

        // The body is rebuilt from the current map on each call, and JSONArray values nest as JSON
        // arrays.
        JSONObject json = new JSONObject(mParams);
        return json.toString();
    }

    /**
     * APIコードを返す
     * @return  APIコード
     */
    public int getApiCode() {
        return mApiCode;
    }

    /**
     * APIのフルURLを返す
     * @return  URL
     */
    public String getUrl() {

        // Codes without a case here, such as APICODE_MSG and APICODE_TOTALING_LOG, fall through to
        // null.
        switch (mApiCode) {
            case APICODE_REGISTER:
                return API_SERVER_URL + REISTER_PATH;
            case APICODE_LOG:
                return API_SERVER_URL + LOG_PATH;
            case APICODE_LOCATION:
                return API_SERVER_URL + LOCATION_PATH;
        }
        return null;
    }

    /**
     * APIのパス名を返す
     * @return  パス
     */
    public String getPath() {

        // This uses the same mapping as getUrl but returns a relative path with a leading slash
        // and no base address, e.g. "/c/log" for APICODE_LOG.
        switch (mApiCode) {
            case APICODE_REGISTER:
                return "/" + REISTER_PATH;
            case APICODE_LOG:
                return "/" + LOG_PATH;
            case APICODE_LOCATION:
                return "/" + LOCATION_PATH;
        }
        return null;
    }

    /**
     *
     * OBJECTをシリアライズする
     * @return              シリアライズされた文字列
     */
    public String serializeByString() {

        // Keys and values are wrapped in quotes by hand so that HashMap.toString yields text like
        // {"retry_cout"="0", "api_code"="2", ...}. The private constructor parses that back with
        // JSONObject, which does not depend on the hash map's entry order.
        HashMap<String, String> serialized = new HashMap<String, String>();
        serialized.put("\"" + JSON_KEY_API_CODE + "\"", "\"" + String.valueOf(mApiCode) + "\"");
        serialized.put("\"" + JSON_KEY_RETRY_COUNT + "\"", "\"" + String.valueOf(mRetryCount) + "\"");
        serialized.put("\"" + JSON_KEY_FIRST_REQUEST_TIME_STAMP + "\"", "\"" + String.valueOf(mFirstRequestTimeStamp) + "\"");
        String encodedStr = null;
        try {
            // URL-encoding replaces the quotes, commas and braces of the body, which would
            // otherwise break the hand-built envelope.
            encodedStr = URLEncoder.encode(getJsonStr(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        serialized.put("\"" + JSON_KEY_POST_JSON + "\"", "\"" + encodedStr + "\"");

        IxneTixSDKLog.d("SERIALIZED", serialized.toString());

        return serialized.toString();
    }

    /**
     * シリアライズした文字列からパラメータオブジェクトを戻す 一応Staticにしておく
     * @param   context             Context
     * @param   serializedParams    シリアルライズされた文字列
     * @return      RequestParams
     */
    public static RequestParams deserializeByString(Context context, String serializedParams) {

        // The argument must be a string returned by serializeByString.
        return new RequestParams(context, serializedParams);
    }

    /**
     * リクエストステータス文字列にして返す
     * @return      RequestParams String
     */
    @Override
    public String toString() {

        // Unlike serializeByString, the keys are unquoted and the body is not encoded, so this
        // output cannot be passed to deserializeByString.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(JSON_KEY_URL, getUrl());
        result.put(JSON_KEY_API_CODE, String.valueOf(mApiCode));
        result.put(JSON_KEY_RETRY_COUNT, String.valueOf(mRetryCount));
        result.put(JSON_KEY_FIRST_REQUEST_TIME_STAMP, String.valueOf(mFirstRequestTimeStamp));
        result.put(JSON_KEY_POST_JSON, getJsonStr());
        return result.toString();
    }

}
