/*
 * Keeps one process-wide location listener that, once started, receives fixes from every enabled
 * provider except passive. setLocation writes each fix to the package-named preferences, and a
 * ReportTask then sends it to the server with the stored FCM registration id. sListener also
 * serves as the running flag: start does nothing while it is set, stop clears it, and a refused
 * permission resets it to null so that a later start can try again.
 */
package com.ixnetix.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.request.DefaultRequestExecutor;
import com.ixnetix.sdk.request.ReportTask;
import com.ixnetix.sdk.request.RequestParams;
import com.ixnetix.sdk.util.IxneTixSDKLog;

/**
 * 位置情報サービス。システムの位置情報の更新を受け取り、保持してサーバへ送信する
 */
public class LocationManager {

	private static final String PREFERENCE_NAME_LAT = "location_lat";
	private static final String PREFERENCE_NAME_LNG = "location_lng";
	private static final String PREFERENCE_NAME_ACCURACY = "location_accuracy";

	/**
	 * Non-null once start has registered it; removeUpdates needs this same instance to stop the
	 * updates.
	 */
	private static LocationListener sListener;

	/**
	 * 利用できるプロバイダから位置情報の更新を受け取り始める(開始済みなら何もしない)
	 */
	public static void startLocationService(Context context) {
		if (sListener != null) return;
		// The listener captures the application context because it outlives the caller that
		// started it.
		final Context appContext = context.getApplicationContext();
		android.location.LocationManager lm = (android.location.LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		sListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Each fix is stored first and then reported, so SdkTest sees one /c/location
				// request per simulated position.
				setLocation(appContext, location);
				RequestParams params = new RequestParams(appContext, IxneTixSDKConfig.getFCMRegisterId(appContext),
						location.getLatitude(), location.getLongitude(), location.getAccuracy());
				new ReportTask(appContext, false).execute(new DefaultRequestExecutor(params, appContext));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			for (String provider : lm.getProviders(true)) {
				// passiveは他のプロバイダの位置を重ねて受け取るため除く
				if (provider.equals(android.location.LocationManager.PASSIVE_PROVIDER)) continue;
				// A minimum time and distance of zero ask for every update the provider produces.
				lm.requestLocationUpdates(provider, 0, 0, sListener);
			}
		} catch (SecurityException e) {
			// Clearing the listener lets the next startLocationService call register again, as
			// SdkTest checks after it grants the permission.
			sListener = null;
			IxneTixSDKLog.e("LOCATION", "permission denied");
		}
	}

	/**
	 * 位置情報の更新を止める
	 */
	public static void stopLocationService(Context context) {
		// Does nothing if updates were never started or have already been stopped.
		if (sListener == null) return;
		android.location.LocationManager lm = (android.location.LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(sListener);
		sListener = null;
	}

	/**
	 * 位置情報をSDKのPreferenceに保持する。nullの場合は消去する
	 */
	public static void setLocation(Context context, Location location) {
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		if (location == null) {
			editor.remove(PREFERENCE_NAME_LAT).remove(PREFERENCE_NAME_LNG).remove(PREFERENCE_NAME_ACCURACY);
		} else {
			// Coordinates are stored as strings (35.68 becomes "35.68"), while accuracy stays a
			// float.
			editor.putString(PREFERENCE_NAME_LAT, String.valueOf(location.getLatitude()))
					.putString(PREFERENCE_NAME_LNG, String.valueOf(location.getLongitude()))
					.putFloat(PREFERENCE_NAME_ACCURACY, location.getAccuracy());
		}
		// commit writes synchronously before it returns.
		editor.commit();
	}
}
