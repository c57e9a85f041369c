/*
 * Provides the SDK's entry points, mostly as static methods over a shared Context that
 * getInstatnce stores, so an instance must be obtained before the static setters and getters are
 * used. Most settings are read and written through IxneTixSDKConfig. commitData sends the stored
 * registration ID through ReportTask and reports the outcome to the delegate set by setPHDelegate.
 * sendLog schedules a NotificationIntentService log request with AlarmManager after a random
 * delay, using a request code kept distinct from recent ones through a list saved in
 * SharedPreferences. Mute and button-visibility changes are saved and then passed to an optional
 * listener.
 */
package com.ixnetix.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixnetix.sdk.location.LocationManager;
import com.ixnetix.sdk.request.DefaultRequestExecutor;
import com.ixnetix.sdk.request.ReportTask;
import com.ixnetix.sdk.request.RequestExecutorAbstruct;
import com.ixnetix.sdk.request.RequestParams;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * plusHeadの設定値を管理しているクラス<br />
 * 取得・保存することができます
 */
public class IxneTixSDK {
	/**
	 * Replaced on every getInstatnce call, and read by every static method below.
	 */
	private static Context sContext;
	private static IxneTixSDK sInstance;
	private static IxneTixSDKDelegate sPHDelegate;
	private static OnVolumeStateChangeListener sMuteStateChangedListener;
	public static boolean isActive = false;

	/**
	 * Upper bound of the random log delay. It also sets the window (600 × 1000 = 600000 ms) after
	 * which saved intent IDs are dropped.
	 */
	private final static int MAX_DELAY_SECONDS = 600; // 最大遅延時間
	private final static int MIN_DELAY_SECONDS = 1; // 最小遅延時間

	/**
	 * SDK内で発生したMute rel={@link IxneTixSDK}で変更を通知することができるリスナー
	 * @see IxneTixSDK
	 */
	public interface OnVolumeStateChangeListener {
		void onMuteStateChanged(boolean isMute);
		void onButtonVisibleChanged(boolean isVisible);
	}

	private IxneTixSDK(Context context){
		//初期化処理.
		IxneTixSDKConfig.init(context);
	}

	/**
	 * @param context {@link android.content.Context}
	 * @return {@link IxneTixSDK} のインスタンス
	 */
	public static IxneTixSDK getInstance(Context context) {
		return getInstatnce(context);
	}

	/**
	 * SDKのインスタンスを取得します<br/>
	 *
	 * <pre>
	 * IxneTixSDK ixneTixSDK = IxneTixSDK.getInstance(getApplicationContext());
	 * </pre>
	 *
	 * @param context {@link android.content.Context}
	 * @return {@link IxneTixSDK} のインスタンス
	 */
	public static IxneTixSDK getInstatnce(Context context) {
		// The context is updated on each call, but the instance, and with it
		// IxneTixSDKConfig.init, is created only on the first call.
		sContext = context;
		if (sInstance == null) {
			sInstance = new IxneTixSDK(context);
		}
		return sInstance;
	}

	/**
	 * SDKの初期化を行います<br/>
	 * 正常に終了した場合はtrue、エラーが起きた場合はfalseを返します
	 * @return SDKの初期化に成功したかを、bool型で返します
	 */
	public boolean start() {
		boolean result = true;

		try{

			// When offline, start returns false before the location setting is checked.
			if (RequestExecutorAbstruct.isOffline(sContext)) {
				return false;
			}

			// 位置情報送信を有効にしているかチェック
			if(getLocationEnabled()) {
				// ServiceのON/OFFを行うだけのメソッド
				LocationManager.startLocationService(sContext);
			}

			IxneTixSDKLog.d("設定の初期化が完了しました。");

		}catch(Exception e){
			// Any exception during start yields false instead of propagating to the caller.
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	private boolean permissionCheck(String permissionName){
		return sContext.getPackageManager().checkPermission(permissionName, sContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * SDKの状態を通知するためのdelegateを設定
	 * @param delegate 自分で作ってクラスで{@link IxneTixSDKDelegate} をimplementしたものを渡す
	 */
	public static void setPHDelegate(IxneTixSDKDelegate delegate) {
		sPHDelegate = delegate;
	}

	/**
	 * SDKの状態を通知するためのdelegateを取得
	 * @return {@link IxneTixSDKDelegate} ユーザが実装したdelegate
	 */
	public static IxneTixSDKDelegate getPHDelegate() {
		return sPHDelegate;
	}

	/**
	 * デバッグが有効になっているかを取得します
	 * @return デバッグモード
	 */
	public static boolean isDebug() {
		return IxneTixSDKConfig.isDebugMode(sContext);
	}

	/**
	 * デバッグの有効か無効かを設定します
	 * @param enabled デバッグモードを有効にするかを、bool型で設定します
	 */
	public static void setDebugMode(boolean enabled) {
		IxneTixSDKConfig.setDebugMode(enabled ,sContext);
	}

	/**
	 * APIキーを設定します
	 * @param apiKey plusHeadのapi-key
	 */
	public static void setApiKey(String apiKey) {
		IxneTixSDKConfig.setApiKey(apiKey, sContext);
	}

	/**
	 * APIシークレットを設定します
	 * @param apiSecret plusHeadのapi-secert
	 */
	public static void setApiSecret(String apiSecret) {
		IxneTixSDKConfig.setApiSecret(sContext, apiSecret);
	}

	/**
	 * UUIDを外部から設定できます<br/>
	 * @param uuid 外部で発行したuuuid
	 */
	public static void setUUID(String uuid){
		IxneTixSDKConfig.setUuid(sContext, uuid);
	}

	/**
	 * 現在設定しているエイリアス名を取得します
	 */
	public static String getAlias() {
		return IxneTixSDKConfig.getAlias(sContext);
	}

	/**
	 * ユーザに紐づく識別名をセットします。<br/>
	 * ユーザの登録処理が既に終わっている場合は登録に失敗している場合は不一致となるため、開発サポートにお問い合わせください。
	 *
	 * @param alias　エイリアス名
	 */
	public static void setAlias(String alias) {
		IxneTixSDKConfig.setAlias(sContext, alias);
	}

	/**
	 * 設定されたタグが取得できます
	 */
	public static ArrayList<String> getTags() {
		return IxneTixSDKConfig.getTag(sContext);
	}

	/**
	 * 配信タグを設定します<br/>
	 * ユーザの登録処理が既に終わっている場合は登録に失敗している場合は不一致となるため、開発サポートにお問い合わせください。
	 *
	 * @param tags 配信タグ
	 *
	 */
	public static void setTags(ArrayList<String> tags) {
		IxneTixSDKConfig.setTags(tags, sContext);
	}

	/**
	 * 通知が有効になっているかを取得します
	 * @return The status of notifications(enabled or not)
	 */
	public static boolean getNotificationEnabled() {
		return IxneTixSDKConfig.getNotificationEnabled(sContext);
	}

	/**
	 * プッシュに通知がマッチした際に生成するType1,2,3の通知内容を設定する<br/>
	 * @param type プッシュタイプ Type1,2,3
	 */
	public static void setSimplePushNotifyType(NotificationIntentService.SimpleNotificationType type) {
		IxneTixSDKConfig.setSimplePushNotifyType(type, sContext);
	}

	/**
	 * プッシュに通知がマッチした際に生成するType1,2,3の通知内容を取得する<br/>
	 * @return プッシュタイプを取得する　Type1,2,3
	 */
	public static NotificationIntentService.SimpleNotificationType getSimplePushNotifyType() {
		return IxneTixSDKConfig.getSimplePushNotifyType(sContext);
	}

	/**
	 * 内部で使用しているログのタグを設定することができます
	 * @param tag ログのタグ
	 */
	public static void setLogTag(String tag){
		IxneTixSDKLog.setTag(tag);
	}

	/**
	 * 通知を有効にするかどうかを設定します
	 * @param enabled Whether or not to enable notifications
	 */
	public static void setNotificationEnabled(boolean enabled) {
		IxneTixSDKConfig.setNotificationEnabled(enabled, sContext);
	}

	/**
	 * 位置情報の送信が有効になっているかを取得します
	 * @return The status of location(enabled or not)
	 */
	public static boolean getLocationEnabled() {
		return IxneTixSDKConfig.getLocationEnabled(sContext);
	}

	/**
	 * 位置情報の送信を有効にするかどうかを設定します<br/>
	 * trueに設定した場合は位置情報サービスを開始し、falseの場合は停止して保持している位置情報を消去します
	 * @param enabled 位置情報を送信するかを、bool型で設定します
	 */
	public static void setLocationEnabled(boolean enabled) {
		// The old state is read before saving, so the service is started or stopped only on a real
		// change; setting the same value again just saves it.
		boolean oldState = getLocationEnabled();
		IxneTixSDKConfig.setLocationEnabled(enabled, sContext);

		if(!oldState && enabled) {
			// 有効に切り替わった場合には位置情報送信を有効にする
			LocationManager.startLocationService(sContext);
		}
		else if(oldState && !enabled) {
			// 無効に切り替わった場合には位置情報送信を無効にする
			LocationManager.stopLocationService(sContext);

			// Turning location off also clears the stored location by passing null.
			LocationManager.setLocation(sContext, null);
		}
	}

	/**
	 * コンフィグファイルを変更する
	 * @param filename コンフィグファイル名
	 */
	public static void setConfigFilename(Context context, String filename){
		IxneTixSDKConfig.setConfigFileName(context ,filename);
	}

	public static void commitData() {
		IxneTixSDKLog.d("START_COMMIT_DATA");

		// Passes the stored registration ID as both the previous and the new value of
		// RequestParams, unlike a token refresh, which passes two different IDs.
		String regId = IxneTixSDKConfig.getFCMRegisterId(sContext);
		// requestParamsのインスタンス化
		final RequestParams requestParams = new RequestParams(sContext, regId, regId);
		DefaultRequestExecutor dre = new DefaultRequestExecutor(requestParams, sContext);
		ReportTask task = new ReportTask(sContext, false);
		task.setCallback(new ReportTask.onTaskExitCallBack() {
			//レスポンスコードの処理(コールバック).
			@Override
			public void OnTaskExit(RequestExecutorAbstruct executor) {
				// This uses the same rule as the token-refresh callback: a status below 400 other
				// than 2 calls didCommitData, and anything else calls
				// didFailToCommitDataWithError.
				if (executor.getRequestResultStatus() < 400 && executor.getRequestResultStatus() != 2) {
					// データ送信処理（成功）
					IxneTixSDK ph = IxneTixSDK.getInstatnce(((DefaultRequestExecutor) executor).mRequestPrams.mContext);
					ph.getPHDelegate().didCommitData();
				} else {
					// データ送信処理（失敗）
					IxneTixSDK ph = IxneTixSDK.getInstatnce(((DefaultRequestExecutor) executor).mRequestPrams.mContext);
					ph.getPHDelegate().didFailToCommitDataWithError();
				}
			}
		});
		task.execute(dre);
	}

	public static void sendErrorlog(String Description, String logMsgId) {
		long timeStamp = Calendar.getInstance().getTimeInMillis();
		// Stamps the log with the current time in milliseconds and the action "error".
		sendLog(Description, "error", logMsgId, timeStamp);
	}

	/** ログIDはサーバからコピーペーストして持ってきた情報を入力する */
	public static void sendLog(String description, String action, String logMsgId, long timestamp) {

		Intent intent = new Intent(sContext, NotificationIntentService.class);
		intent.putExtra("from", "IxneTixSDK");
		intent.putExtra("type", NotificationIntentService.TYPE_LOG);
		intent.putExtra("desc", description);
		intent.putExtra("act", action);
		intent.putExtra("log_msg_id", logMsgId);
		intent.putExtra("ts", timestamp);

		// PendingIntents are matched on their Intent and request code but not on extras, so a
		// fresh request code keeps each log's extras and alarm separate instead of reusing or
		// replacing an earlier pending one.
		PendingIntent pintent = PendingIntent.getService(sContext, getLogRequestIntentId(), intent, 0);
		AlarmManager am = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		// nextInt(600 - 1 + 1) gives 0 to 599, and adding 1 gives a delay of 1 to 600 seconds; for
		// example, a draw of 0 schedules the alarm one second from now.
		calendar.setTimeInMillis(System.currentTimeMillis());

		//遅延秒数をランダムで取得
		int delaytimeInt = new Random().nextInt((MAX_DELAY_SECONDS - MIN_DELAY_SECONDS) + 1) + MIN_DELAY_SECONDS;

		// 1〜600秒遅らせる
		calendar.add(Calendar.SECOND, delaytimeInt);
		IxneTixSDKLog.d("Delay log request start after " + String.valueOf(delaytimeInt) + " seconds");

		// RTC_WAKEUP fires at the given wall-clock time even if the device is asleep.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
	}

	/**
	 * ログリクエストに指定するランダムのIntent IDを取得
	 */
	private static int getLogRequestIntentId() {
		// The list of recent IDs persists across calls in private SharedPreferences under the key
		// intent_id, and is an empty string until the first save.
		SharedPreferences sharedPreferences = sContext.getSharedPreferences("jp.co.valuepush.sdk_intent_id_tmp", Context.MODE_PRIVATE);
		String request_id_str = sharedPreferences.getString("intent_id", "");

		// request_id_str[' 保存時間:intent_id ' ,' 保存時間:intent_id ', ' 保存時間:intent_id ...]という形で保存される

		//10分以上前にリクエストされている可能性が高いものは削除(無駄なデータを削除する)
		request_id_str = updateLogRequestId(request_id_str);

		//重複しないIntentIDを取得
		int intentId = getIntentId(request_id_str);

		// 時間:intent_id,という形で保存される。最後は文字区切り用の","で終わる
		sharedPreferences.edit().putString("intent_id",
				request_id_str + String.valueOf(Calendar.getInstance().getTimeInMillis()) + ":" + String.valueOf(intentId) + ","
				).apply();	// リクエストに渡されるチェック用文字で一旦保存

		// The entry "now:id," has already been appended, so later calls avoid this ID until it
		// ages out of the ten-minute window.
		return intentId;
	}

	/**
	 * Intent IDを取得。10分以内のものに重複は無いようにする。
	 *
	 * @param idString 保存済みの「時間:intent_id,」の並び
	 */
	private static int getIntentId(String idString) {
		// 0から99999までのランダムを取得
		int intentId = new Random().nextInt(100000);

		// An empty list means no clash is possible, so the first draw is returned as is.
		if (idString == null || idString.equals("") ) return intentId;

		// split drops the trailing empty piece, so "T1:42,T2:7," yields just the entries "T1:42"
		// and "T2:7".
		String[] request_ids = idString.split(",");

		// 重複チェック
		for(String request_id: request_ids) {
			// 時間:intent_idという形で保存している
			String requestIdStr = request_id.split(":")[1];	// idを取得
			// On a clash, the whole check is repeated with a new draw through recursion. The loop
			// then stops, because the recursive call has already checked every entry.
			if(requestIdStr.equals(String.valueOf(intentId))) {
				// 重複したらもう一度取得しにいく
				intentId = getIntentId(idString);
				break;
			}
		}
		return intentId;
	}

	/**
	 * 一個前のログ送信時に保存したIntent IDの中で、10分以上差のあるIDを削除する。
	 * （10分以上前にリクエストされた可能性が結構高いため）
	 *
	 * @param idString 保存済みの「時間:intent_id,」の並び
	 */
	private static String updateLogRequestId(String idString) {
		// Each entry's saved time is compared with now minus 600000 ms, and kept entries are
		// rebuilt with their trailing comma. With now at 700000, the list "50000:42,200000:7,"
		// becomes "200000:7," because only 200000 is above the cutoff of 100000.
		String[] request_ids = idString.split(",");
		String id_str_tmp = "";

		if (idString == null || idString.equals("") ) return idString;

		for(String request_id: request_ids) {
			String request_time_str = request_id.split(":")[0];	// 保存時間を取得

			Long cutoff = Calendar.getInstance().getTimeInMillis() - (MAX_DELAY_SECONDS * 1000);

			// リクエストが10分以内
			if(Long.valueOf(request_time_str) > cutoff) {
				id_str_tmp = id_str_tmp.concat(request_id) + ",";		// 一時保存用に文字列を更新
			}
		}

		return id_str_tmp;
	}

	// Eidが未取得、またはアプリのバージョンが上がっている場合に登録が必要と判定するメソッド
	private static boolean isRequireRegister(){
		// With no Eid yet, the current app version is cached and registration is required.
		// Otherwise it is required only when the cached version is below the current one, for
		// example cached 3 and current 4.
		if(TextUtils.isEmpty(IxneTixSDKConfig.getEid(sContext))){
			IxneTixSDKConfig.setCachedAppVersion(getApplicationVersion(sContext), sContext);
			return true;
		}
		//前回に登録されている
		return IxneTixSDKConfig.getCachedAppVersion(sContext) < getApplicationVersion(sContext);
	}

	/**
	 * Returns the package versionCode, or 0 when the package lookup throws NameNotFoundException.
	 */
	private static int getApplicationVersion(Context context){
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * plusHeadのサーバが発行するEidを取得します
	 * @return受け取ったEid、または空文字列が返されます
	 */
	public static String getEid(){
		return IxneTixSDKConfig.getEid(sContext);
	}

	/**
	 * GCM、FCM等push通知の受信に必要なRegIdを取得します<br/>
	 * @return 取得したRegistration ID、なければnullが返されます
	 */
	public static String getRegistrationId(){
		return IxneTixSDKConfig.getFCMRegisterId(sContext);
	}

	/**
	 * 端末の固有値(uuid)を取得します
	 */
	public static String getUuId(){
		return IxneTixSDKConfig.getUuid(sContext);
	}

	/**
	 * ミュート状態の変更を行った際にミュートボタンの状態も変更し,リスナーで通知を行うようにリスナーを設定することができます
	 * @param listener {@link IxneTixSDK.OnVolumeStateChangeListener}
	 */
	public void setMuteStateChangedLisntener(OnVolumeStateChangeListener listener){
		// The listener field is static, so it is shared by every caller regardless of which
		// instance set it.
		sMuteStateChangedListener = listener;
	}

	/**
	 * 設定されているミュート状態変更のリスナーを取得します
	 * @return {@link IxneTixSDK.OnVolumeStateChangeListener}
	 */
	public OnVolumeStateChangeListener getMuteStateChangedLisntener(){
		return sMuteStateChangedListener;
	}

	/*
	 * ミュートボタンを表示するかを設定します
	 * @param isVisible 表示する場合は `true` 非表示の場合は `false`
	 */
	public static void setMuteButtonVisibility(boolean isVisible){
		// The setting is saved first, and only then is the listener, if one is set, told of the
		// change.
		IxneTixSDKConfig.setMuteButtonVisibility(isVisible, sContext);

		if (sMuteStateChangedListener == null) return;
		sMuteStateChangedListener.onButtonVisibleChanged(isVisible);
	}
	/**
	 * 現在のミュートボタンの表示状態を返却します
	 * @return　ミュートボタンが表示のままの場合は `true`　非表示の場合は `false`
	 */
	public static boolean getMuteButtonVisibility(){
		return IxneTixSDKConfig.isMuteButtonVisibility(sContext);
	}

	/**
	 * ミュートのオンオフが行えます<br/>
	 * このメソッドはミュート状態をアプリより変更する場合に使用します
	 * @param muteState trueでミュート '(スピーカーマークをダブルバツにする)' falseでミュート解除 '(スピーカーマークからバツを消す)'
	 */
	public static void setVideoMute(boolean muteState) {
		// Like button visibility, the mute state is saved before the optional listener is
		// notified.
		IxneTixSDKConfig.setMute(muteState, sContext);

		if (sMuteStateChangedListener == null) return;
		sMuteStateChangedListener.onMuteStateChanged(muteState);
	}

	/**
	 * 現在のミュートの状態を取得します<br/>
	 * @return ミュートの状態を返却する　ミュートonの場合はtrue,offの場合はfalse
	 */
	public static boolean getVideoMute(){
		return IxneTixSDKConfig.isMute(sContext);
	}

	/**
	 * ソフトウェアのバージョンを取得します
	 */
	public static String getSdkVersion(){
		return "2.0.2";
	}
}
