package jp.selmelio.lib;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Vector;

public class ImageCache {
	private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private static Vector<String> urlArray = new Vector<String>();
	public static int limit = 130;

	public static Bitmap getImage(String url) {
		if(cache.containsKey(url)) {
			return cache.get(url);
		} else {
			return null; 
		}
	}
	
	public static void setImage(String url,Bitmap bitmap) {
		cache.put(url, bitmap);
		urlArray.remove(url);
		urlArray.add(url);
		
		// Evicts in insertion order once the map exceeds limit: with limit 130, adding a 131st URL
		// drops the first one added. Setting a cached URL again counts as adding it anew; lookups
		// never change the order.
		if(cache.size() > limit) {
			String deleteUrl = urlArray.get(0);
			cache.remove(deleteUrl);
			urlArray.remove(0); 
		}
	}
	
	public static void clearCache() {
		cache = null;
		cache = new HashMap<String, Bitmap>();
		urlArray = null;
		urlArray = new Vector<String>();
	}
}
