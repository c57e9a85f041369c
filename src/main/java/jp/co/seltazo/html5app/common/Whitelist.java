/*
 * Keeps one shared list of URL patterns and tells whether a URL matches any of them. load(File)
 * first seeds the list with the API scheme and the app's web contents folder. It then adds the
 * text of each allowed element inside an applican-whitelist root, read from whitelist.xml under
 * the app directory. load(Context, File) runs that and then rewrites entries that use the four app
 * schemes into file URIs of the matching context directory. isAllowedUrl turns each entry into a
 * regex, so a load must run first or nothing matches.
 */
package jp.co.seltazo.html5app.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Whitelist {
	private final static String APPLICAN_WHITELIST_ROOT_TAG = "applican-whitelist";
	private final static String APPLICAN_WHITELIST_RULE_TAG = "allowed";
	private final static String APPLICAN_WHITELIST_URL = "/contents/web/whitelist.xml";
	
	/**
	 * Tracks nesting depth while parsing: outside the root, inside the root, or inside an allowed
	 * element; text is kept only at the deepest stage.
	 */
	private enum WhiteListXmlParsingStage {
		WHITELIST_XML_PARSING_STAGE_ROOT,
		WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST,
		WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED
	}

	public final static String APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE		= "app-cache://";
	public final static String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE		= "app-ext-cache://";
	public final static String APPLICAN_WHITELIST_URI_SCHEME_APP_FILE		= "app-file://";
	public final static String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE		= "app-ext-file://";
	
	/**
	 * The instance is built by class initialization the first time getSharedInstance reads it.
	 */
	private static final class InstanceHolder {
		private static final Whitelist instance = new Whitelist();
	}

	/**
	 * Rebuilt in place by each load call and read by isAllowedUrl in insertion order.
	 */
	private final Vector<String> allowedUrlList = new Vector<String>();

	private Whitelist() {
	}
    
	public void load(File appdir) {
		String appWebURL = null;
		
		if (null != appdir) {
			Uri uri = Uri.fromFile(appdir);
			
			appWebURL = uri.toString() + "/contents/web/" + "*";
		}

		this.allowedUrlList.clear();
		this.allowedUrlList.add("applican-api://*");
		if (null != appWebURL) {
			this.allowedUrlList.add(appWebURL);
		}
		
		boolean exists = true;
		boolean result = false;
		FileReader reader = null;
		
		try {
			XmlPullParser xmlPullParser = null;

			xmlPullParser = Xml.newPullParser();
			// A missing whitelist.xml throws FileNotFoundException here, which adds the catch-all
			// rule below.
			xmlPullParser.setInput(reader = new FileReader(new File(appdir, APPLICAN_WHITELIST_URL)));

			WhiteListXmlParsingStage stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
			int eventType = xmlPullParser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType){
				// 開始タグ
				case XmlPullParser.START_TAG:
					String name;
					
					switch (stage) {
					case WHITELIST_XML_PARSING_STAGE_ROOT:
						name = xmlPullParser.getName().trim();
							
						// Tag names are trimmed and compared case-insensitively; unmatched tags
						// leave the stage as it is.
						if (APPLICAN_WHITELIST_ROOT_TAG.equalsIgnoreCase(name)) {
							stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
						}
						break;

					case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
						name = xmlPullParser.getName().trim();
							
						if (APPLICAN_WHITELIST_RULE_TAG.equalsIgnoreCase(name)) {
							stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED;
						}
						break;

					default:
						break;
					}
					
					break;
					
				// Any end tag steps the stage back one level, whatever its name.
				case XmlPullParser.END_TAG:
					switch (stage) {
					case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
						stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
						break;

					case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
						stage = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
						break;

					default:
						break;
					}
					
					break;
					
				case XmlPullParser.TEXT:
					String text = xmlPullParser.getText();

					switch (stage) {
					case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
						// Null or empty text is skipped; other text is trimmed before it is
						// stored.
						if (!TextUtils.isEmpty(text)) {
							this.allowedUrlList.add(text.trim());
						}
						break;

					default:
						break;
					}
					
					break;
				}
				
				eventType = xmlPullParser.next();
			}
			
			result = true;
		} catch (FileNotFoundException fnfe) {
			this.allowedUrlList.add("*");
			exists = false;
		} catch (XmlPullParserException xppe) {
			Log.e("Error", "XML Pull parser error: " + xppe.getLocalizedMessage());
		} catch (IOException ioe) {
			Log.e("Error", "IO error: " + ioe.getLocalizedMessage());
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException ioe) {
			}
		}
		
		// A parse or read error on an existing file drops any rules added so far and keeps only
		// the two seeded entries; a missing file keeps "*".
		if (!result && exists) {
			this.allowedUrlList.clear();
			this.allowedUrlList.add("applican-api://*");
			if (null != appWebURL) {
				this.allowedUrlList.add(appWebURL);
			}
		}
	}
	
	public void load(Context context, File appdir) {
		load(appdir);

		for (int cnt = 0; cnt < this.allowedUrlList.size(); cnt++) {
			String urlString = this.allowedUrlList.get(cnt);

			if (null != urlString) {
				File dir = null;
				int position;
				
				if (0 <= (position = urlString.indexOf(APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE))) {
					dir = context.getCacheDir();
					position += APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE.length();
				} else if (0 <= (position = urlString.indexOf(APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE))) {
					dir = context.getExternalCacheDir();
					position += APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE.length();
				} else if (0 <= (position = urlString.indexOf(APPLICAN_WHITELIST_URI_SCHEME_APP_FILE))) {
					dir = context.getFilesDir();
					position += APPLICAN_WHITELIST_URI_SCHEME_APP_FILE.length();
				} else if (0 <= (position = urlString.indexOf(APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE))) {
					dir = context.getExternalFilesDir(null);
					position += APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE.length();
				}

				// If no scheme matched, or the context returned a null directory, the entry stays
				// unchanged.
				if (null != dir) {
					Uri wlUri = Uri.fromFile(dir);
					StringBuilder wlBldr = new StringBuilder(wlUri.toString()).append(urlString.substring(position));

					this.allowedUrlList.set(cnt,  wlBldr.toString());
				}
			}
		}
	}
	
	public boolean isAllowedUrl(String urlString) {
		List<String> list = this.allowedUrlList;
		boolean retval = false;
		
		for (String rule : list) {
			rule = rule.replace(".", "\\.");
			rule = rule.replace("?", ".{1}");
			rule = rule.replace("*", ".*?");
			
			if (urlString.matches(rule)) {
				retval = true;
				break;
			}
		}
		
		return retval;
	}
	
	public static Whitelist getSharedInstance() {
		return InstanceHolder.instance;
	}
}
