/*
 * Downloads a URL's body with a GET request into a byte array, and decodes such bytes into a
 * Bitmap. Both getImage overloads delegate to getByteArrayFromURL and return null when it yields
 * null or no bytes, so callers get one null result for failed requests, empty bodies and
 * undecodable data. When Conf.basicId is non-empty, each download first installs a process-wide
 * default Authenticator before connecting.
 */
package jp.selmelio.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import jp.co.seltazo.html5app.common.Conf;

/**
 * HTTPクライアント
 */
public class HttpClient {

	/**
	 * URLから画像を取得する
	 */
	public static Bitmap getImage(String stringUrl){
		byte[] bData = getByteArrayFromURL(stringUrl);
		if(bData != null && bData.length>0)
			return BitmapFactory.decodeByteArray(bData, 0, bData.length);
		else
			return null;
	}
	
	/**
	 * URLから画像を取得する
	 */
	public static Bitmap getImage(String stringUrl, BitmapFactory.Options options){
		byte[] bData = getByteArrayFromURL(stringUrl);
		if(bData != null && bData.length>0)
			return BitmapFactory.decodeByteArray(bData, 0, bData.length, options);
		else
			return null;
	}
	
	
	/**
	 * URLから指定されたデータ(byte配列)を取得する
	 * 
	 * @param stringUrl URL
	 */
	public static byte[] getByteArrayFromURL(String stringUrl) {
		URL url;
		HttpURLConnection http = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		byte[] byteresult = null;
		byte[] byteimg = new byte[1024];
		int readSize;

		if (Conf.basicId.equals(null) == false && Conf.basicId.length() > 0) {
			// Credentials are read from Conf when a server sends a challenge, not when this
			// Authenticator is installed.
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(Conf.basicId, Conf.basicPw.toCharArray());
				}
			});
		}

		try {
			Log.i("[Trace]", "getByteArrayFromURL:" + stringUrl);

			url = new URL(stringUrl);
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
			is = http.getInputStream();
			baos = new ByteArrayOutputStream();

			// Copies the body in 1024-byte chunks until read returns -1, so the whole body is held
			// in memory.
			while (true) {
				readSize = is.read(byteimg);
				if (readSize == -1) {
					break;
				}
				baos.write(byteimg, 0, readSize);
			}
			byteresult = baos.toByteArray();
		} catch (Exception e) {
			// Any failure ends in null rather than partial data, including an HTTP error status
			// that makes getInputStream throw.
			byteresult = null;
			e.printStackTrace();
		} finally {
			if ( http != null ) {
				try { http.disconnect(); } catch (Exception ex) {}
			}
			if( is != null ) {
				try { is.close(); } catch (Exception ex) {}
			}
			if( baos != null ) {
				try { baos.close(); } catch (Exception ex) {}
			}
		}
		return byteresult;
	}

}
