/*
 * Static helpers: string values in the default SharedPreferences, an AlertDialog with only an OK
 * button, and a URL fetch handed to HttpClient.
 */
package jp.selmelio.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 共通処理
 */
public class CommonLib {

	/**
	 * 保存した値を読み込む。未保存ならnull
	 */
	public static String loadPreferences(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void savePreferences(Context context, String key, String value) {
		// Writes to the same default preferences that loadPreferences reads, and commit finishes
		// writing before it returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * OKボタンだけのダイアログを表示する
	 */
	public static void showDialog(Context context, String title, String message) {
		// With a null listener, OK only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * URLからデータを取得する。失敗した場合はnull
	 */
	public static byte[] http2data(String url) {
		return HttpClient.getByteArrayFromURL(url);
	}
}
