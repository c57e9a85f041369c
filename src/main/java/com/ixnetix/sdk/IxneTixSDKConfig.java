/*
 * Keeps the push SDK's settings and client state in the app's SharedPreferences, in a file named
 * after the package and keyed by the constants below. init copies debugMode, apiKey and apiSecret
 * from a properties asset into those preferences, so it has to run before the getters for those
 * values return anything but their defaults, and setConfigFileName has to come before init for a
 * different asset to be read. Every setter writes through setData, and most getters read back with
 * a fixed default. The retry list is kept as a JSON array string of serialized RequestParams, and
 * tags are joined into one separated string.
 */
package com.ixnetix.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixnetix.sdk.request.RequestParams;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxneTixSDKConfig {

    /**
     * Asset name that getConfigFileName falls back to when no name has been stored under
     * PREFERENCE_NAME_CONFIG_FILE_NAME.
     */
    public static final String DEFAULT_PROPATY_FILE_NAME = "pushsdk.properties";

    // プロパティファイルから読み込むキー
    public static final String PROPATY_NAME_API_KEY = "apiKey";
    public static final String PROPATY_NAME_API_SECRET = "apiSecret";

    /**
     * These key names serve both as property names in the asset and as preference keys, so init
     * can copy each value under the same name.
     */
    public static final String PROPATY_NAME_DEBUG_MODE = "debugMode";

    /**
     * Holds the int written by setCachedAppVersion; getCachedAppVersion returns 0 until one is
     * stored.
     */
    public static final String PREFERENCE_NAME_APP_VERSION     = "application_version";
    public static final String PREFERENCE_NAME_ALIAS           = "alias";
    public static final String PREFERENCE_NAME_TAG             = "tag";
    public static final String PREFERENCE_NAME_ENDPOINT_ID     = "endpoint_id";
    /**
     * Holds the mid of the most recent push that MessagingService accepted, so a repeated delivery
     * of that message can be dropped.
     */
    public static final String PREFERENCE_NAME_LAST_PUSH_MID   = "last_push_mid";
    public static final String PREFERENCE_NAME_FCM_REGISTER_ID = "fcm_register_id";

    // PreferenceID
    public static final String PREFERENCE_NAME_UUID = "uuid";

    // PreferenceID Config file name
    public static final String PREFERENCE_NAME_CONFIG_FILE_NAME = "config_file_name";

    // PrefenceID 通知を受け取るかのフラグを保持する
    public static final String PREFERENCE_NAME_NOTIFICATION_ENABLED = "notification_anabled";

    // PrefenceID 位置情報を追加するかのフラグを保持する
    public static final String PREFERENCE_NAME_LOCATION_ENABLED = "location_enabled";

    // PrefenceID SimplepushNotifyType
    public static final String PREFERENCE_NAME_SIMPLE_NOTIFICATION_TYPE = "simmple_notification_type";

    // Preferenceに再送信リクエストを保持する待ち行列
    public static final String PREFERENCE_NAME_RETRY_LIST = "retry_list";

    // Preferenceに音声ミュートボタンの各種設定を保持するPreferenceのキー
    public static final String PREFERENCE_NAME_IS_VOLUME_BUTTON_SHOW = "volume_button_enabled";
    public static final String PREFERENCE_NAME_IS_MUTE_INITIAL_VOLUME  = "is_mute_initial_volume";

    // PreferenceID 初期化済みフラグ
    public static final String PREFERENCE_NAME_IS_INIT = "is_init";

    /**
     * Requires the config asset to exist at the assets root; if it is absent, or the asset list
     * cannot be read, the error is only printed and none of the values below is written.
     */
    @SuppressLint("InlinedApi")
    public static void init(Context context){
        try {
            // list("") returns the names directly under the assets root, so a config file kept in
            // a subfolder is not found.
            String[] filePathArray = context.getAssets().list("");
            boolean isContainSettingFile = false;
            for (String str : filePathArray) {
                if (str.equals(getConfigFileName(context))) {
                    isContainSettingFile = true;
                }
            }
            // The exception is caught at the bottom of this method, so neither the settings nor
            // the is_init flag are written.
            if (!isContainSettingFile) throw new IxneTixSDKExeption("設定ファイル(" + getConfigFileName(context) + ") が読み込みが存在しません。");
            int mode = Context.MODE_PRIVATE;
            // On API 11 and later the multi-process mode is used, so a process that has already
            // loaded this file reloads it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mode = Context.MODE_MULTI_PROCESS;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), mode).edit();
            // Each getSettingFromPropFile call opens and parses the asset again. A missing
            // debugMode gives null, which parseBoolean turns into false.
            editor.putBoolean(PROPATY_NAME_DEBUG_MODE, Boolean.parseBoolean(getSettingFromPropFile(context, PROPATY_NAME_DEBUG_MODE)));
            // A missing apiKey or apiSecret gives null, and putString with null removes the key,
            // so getApiKey then returns null.
            editor.putString(PROPATY_NAME_API_KEY, getSettingFromPropFile(context, PROPATY_NAME_API_KEY));
            editor.putString(PROPATY_NAME_API_SECRET, getSettingFromPropFile(context, PROPATY_NAME_API_SECRET));
            editor.putBoolean(PREFERENCE_NAME_IS_INIT, true);
            // commit writes synchronously, so the values are readable as soon as init returns.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IxneTixSDKExeption e) {
            e.printStackTrace();
        }
    }

    /**
     * Read-side helper for the file that setData writes; it uses the multi-process mode on the
     * same API levels as init.
     */
    @SuppressLint("InlinedApi")
    private static SharedPreferences getSharedPreferences(Context context) {
        int mode = Context.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        return context.getSharedPreferences(context.getPackageName(), mode);
    }

    /**
     * Writes only String, Boolean and Integer values, each with a synchronous commit; a value of
     * any other type, such as a Long, is silently dropped.
     */
    private static <T> void setData(Context context, T data, String dataName) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (data instanceof String) {
            sp.edit().putString(dataName, (String) data).commit();
        } else if (data instanceof Boolean) {
            sp.edit().putBoolean(dataName, (Boolean) data).commit();
        } else if (data instanceof Integer) {
            sp.edit().putInt(dataName, (Integer)data).commit();
        }
    }

    /**
     * Loads the whole asset on every call and returns the value for key, or null when the asset
     * cannot be opened or the key is absent; both cases are only printed.
     */
    public static String getSettingFromPropFile(Context context, String key) {
        AssetManager assetManager = context.getAssets();
        Properties prop = new Properties();
        try {
            InputStream in = assetManager.open(getConfigFileName(context));
            prop.load(in);
            in.close();
            String result = prop.getProperty(key);
            if (result == null) throw new IxneTixSDKExeption("キー名(" + key + ")が不正です。");
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IxneTixSDKExeption e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the name stored by setConfigFileName, or the default asset name when none has been
     * stored.
     */
    public static String getConfigFileName(Context context) {
        String result = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(PREFERENCE_NAME_CONFIG_FILE_NAME, null);
        return (result != null)? result : DEFAULT_PROPATY_FILE_NAME;
    }

    public static void setConfigFileName(Context context, String fileName) {
        setData(context, fileName, PREFERENCE_NAME_CONFIG_FILE_NAME);
    }

    public static String getApiKey(Context context) {
        return getSharedPreferences(context).getString(PROPATY_NAME_API_KEY, null);
    }

    public static void setApiKey(String key, Context context) {
        setData(context, key, PROPATY_NAME_API_KEY);
    }

    public static boolean isDebugMode(Context context) {
        return getSharedPreferences(context).getBoolean(PROPATY_NAME_DEBUG_MODE, false);
    }

    public static void setDebugMode(boolean b, Context context) {
        setData(context, b, PROPATY_NAME_DEBUG_MODE);
    }

    /**
     * Overwrites the identifier that getUuid would otherwise generate or reuse.
     */
    public static void setUuid(Context context, String uuid) {
        setData(context, uuid, PREFERENCE_NAME_UUID);
    }

    /**
     * Resolves the identifier once and then keeps it: a stored value wins, otherwise the
     * advertising ID is used, and otherwise a random UUID. Whichever one is chosen is saved, so
     * later calls return the same string.
     */
    public static String getUuid(Context context) {
        String uuid =getSharedPreferences(context).getString(PREFERENCE_NAME_UUID, null);
        if (uuid == null) {
            uuid = getAdvertisingID(context);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                IxneTixSDKLog.d("GENAMRATE_UUID_FROM_RANDOM", uuid);
            } else {
                IxneTixSDKLog.d("GET_UUID_FROM_ADVERTISED_ID", uuid);
            }
            setData(context, uuid, PREFERENCE_NAME_UUID);
        }
        return uuid;
    }

    public static String getFCMRegisterId(Context context){
        return getSharedPreferences(context).getString(PREFERENCE_NAME_FCM_REGISTER_ID, null);
    }

    /**
     * Returns null whenever the ID cannot be fetched. Called on the main thread, the library
     * throws IllegalStateException, which is caught here, so getUuid then falls back to a random
     * UUID.
     */
    private static String getAdvertisingID(Context context) {
        String adId = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adId = adInfo.getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return adId;
    }

    public static void setFCMRegisterId(String id, Context context){
        setData(context, id, PREFERENCE_NAME_FCM_REGISTER_ID);
    }

    public static String getApiSecret(Context context) {
        return getSharedPreferences(context).getString(PROPATY_NAME_API_SECRET, null);
    }

    public static void setApiSecret(Context context, String secret) {
        setData(context, secret, PROPATY_NAME_API_SECRET);
    }

    /**
     * Reads the stored array, or starts an empty one, appends this request and writes the whole
     * array back. If the stored string is not valid JSON, the exception is printed and nothing
     * changes.
     */
    public static void appendToRetryList(RequestParams params, Context context) {
        String jsonString = getSharedPreferences(context).getString(PREFERENCE_NAME_RETRY_LIST, null);
        JSONArray jsonArray = null;
        try {
            if (jsonString == null) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(jsonString);
            }

            // Each element is the string form of the request, not a nested object; getRetryList
            // reads elements back with getString.
            jsonArray.put(params.serializeByString());
            setData(context, jsonArray.toString(), PREFERENCE_NAME_RETRY_LIST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no list is stored or it cannot be parsed, and an empty list when the
     * stored array is empty; elements come back in the order they were appended.
     */
    public static ArrayList<RequestParams> getRetryList(Context context) {
        String jsonString = getSharedPreferences(context).getString(PREFERENCE_NAME_RETRY_LIST, null);
        if (jsonString == null) return null;
        try {
            ArrayList<RequestParams> paramsList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonString);
            for(int index = 0; index < jsonArray.length(); index ++ ) {
                paramsList.add(RequestParams.deserializeByString(context, jsonArray.getString(index)));
            }
            return paramsList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the array without the entries whose first_request_time_stamp equals that of params.
     * If any entry lacks that key or is not a JSON object, the JSONException stops the rebuild and
     * the stored list stays as it was.
     */
    public static void removeFromRetryList(RequestParams params, Context context) {
        String jsonString = getSharedPreferences(context).getString(PREFERENCE_NAME_RETRY_LIST, null);
        if (jsonString == null) return;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            JSONArray newJsonArray = new JSONArray();
            for (int index = 0; index < jsonArray.length(); index++) {
                String serialized = jsonArray.getString(index);
                JSONObject jsonObject = new JSONObject(serialized);
                // Matching is by timestamp only, so every entry that shares params' first-request
                // timestamp is removed, not just one.
                if (!jsonObject.getString("first_request_time_stamp").equals(String.valueOf(params.mFirstRequestTimeStamp))) {
                    newJsonArray.put(jsonObject);
                }
            }
            setData(context, newJsonArray.toString(), PREFERENCE_NAME_RETRY_LIST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void clearRetryList(Context context) {
        // setData() ignores null values, so remove the key directly
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().remove(PREFERENCE_NAME_RETRY_LIST).commit();
    }

    /**
     * An empty or null list is stored as the marker "[]". Otherwise the tags are joined with
     * ":;:", so ["a", "b"] becomes "a:;:b".
     */
    public static void setTags(ArrayList<String> tagarray, Context context) {
        if (tagarray == null || tagarray.size() == 0) {
            setData(context, "[]", PREFERENCE_NAME_TAG);
            return;
        }
        String tags = null;
        for (String s : tagarray) {
            if (tags == null) {
                tags = s;
            } else {
                tags += ":;:" +s;
            }
        }
        setData(context, tags, PREFERENCE_NAME_TAG);
    }

    public static ArrayList<String> getTag(Context context) {
        ArrayList<String> tags = new ArrayList<>();
        String str = getSharedPreferences(context).getString(PREFERENCE_NAME_TAG, null);
        // Both an unset key and the "[]" marker give null, not an empty list, so a list whose only
        // tag is "[]" also reads back as null.
        if (str == null || str.equals("[]")) return null;
        // String.split drops trailing empty strings, so a stored "a:;:" reads back as ["a"].
        String[] strArray = str.split(":;:");
        for (String s : strArray) {
            tags.add(s);
        }
        return tags;
    }

    public static void setAlias(Context context, String alias) {
        setData(context, alias, PREFERENCE_NAME_ALIAS);
    }

    public static String getAlias(Context context) {
        return getSharedPreferences(context).getString(PREFERENCE_NAME_ALIAS, null);
    }

    public static boolean getNotificationEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(PREFERENCE_NAME_NOTIFICATION_ENABLED, true);
    }

    public static void setNotificationEnabled(boolean enabled, Context context) {
        setData(context, enabled, PREFERENCE_NAME_NOTIFICATION_ENABLED);
    }

    public static Boolean getLocationEnabled(Context context) {
        return getSharedPreferences(context).getBoolean(PREFERENCE_NAME_LOCATION_ENABLED, false);
    }

    public static void setLocationEnabled(boolean enabled, Context context) {
        setData(context, enabled, PREFERENCE_NAME_LOCATION_ENABLED);
    }

    /**
     * When nothing has been stored, the int 0 is passed to getIntToType.
     */
    public static NotificationIntentService.SimpleNotificationType getSimplePushNotifyType(Context context) {
        return NotificationIntentService.SimpleNotificationType.getIntToType(getSharedPreferences(context).getInt(PREFERENCE_NAME_SIMPLE_NOTIFICATION_TYPE, 0));
    }

    public static void setSimplePushNotifyType(NotificationIntentService.SimpleNotificationType simpleNotificationType, Context context) {
        // The type is stored as its int code, which getSimplePushNotifyType maps back.
        setData(context, simpleNotificationType.getInt(), PREFERENCE_NAME_SIMPLE_NOTIFICATION_TYPE);
    }

    public static void setEid(String eid, Context context) {
        setData(context, eid, PREFERENCE_NAME_ENDPOINT_ID);
    }

    /**
     * Returns an empty string rather than null when no endpoint id is stored.
     */
    public static String getEid(Context context) {
        return getSharedPreferences(context).getString(PREFERENCE_NAME_ENDPOINT_ID, "");
    }

    public static void setLastPushMid(String mid, Context context) {
        setData(context, mid, PREFERENCE_NAME_LAST_PUSH_MID);
    }

    public static String getLastPushMid(Context context) {
        // Never null, which lets MessagingService call equals on the result directly.
        return getSharedPreferences(context).getString(PREFERENCE_NAME_LAST_PUSH_MID, "");
    }

    public static void setCachedAppVersion(int version, Context context) {
        setData(context, version, PREFERENCE_NAME_APP_VERSION);
    }

    public static int getCachedAppVersion(Context context) {
        return getSharedPreferences(context).getInt(PREFERENCE_NAME_APP_VERSION, 0);
    }

    public static void setMuteButtonVisibility(boolean isVisible, Context context) {
        setData(context, isVisible, PREFERENCE_NAME_IS_VOLUME_BUTTON_SHOW);
    }

    public static boolean isMuteButtonVisibility(Context context) {
        // The mute button is shown until setMuteButtonVisibility stores false.
        return getSharedPreferences(context).getBoolean(PREFERENCE_NAME_IS_VOLUME_BUTTON_SHOW, true);
    }

    public static void setMute(boolean isMute, Context context) {
        setData(context, isMute, PREFERENCE_NAME_IS_MUTE_INITIAL_VOLUME);
    }

    public static boolean isMute(Context context) {
        // Both this and isMuteButtonVisibility default to true when nothing has been stored.
        return getSharedPreferences(context).getBoolean(PREFERENCE_NAME_IS_MUTE_INITIAL_VOLUME, true);
    }

}
