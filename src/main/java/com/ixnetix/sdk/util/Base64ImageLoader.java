/*
 * Turns one of two embedded Base64 PNG strings into a new Bitmap on each call, chosen by the
 * requested ImageName.
 */
package com.ixnetix.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * クラス内に持つBase64のPNGからミュートボタンの画像を読み込む。
 * 画像は仮のもの: VOLUME は緑の円、MUTE は赤の四角 (16x16)
 */
public class Base64ImageLoader {

	public enum ImageName {
		VOLUME,
		MUTE
	}

	private static final String VOLUME_PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAN0lEQVR42mNgoAXQW+DyHxumSDNRhhDSjNcQYjVjNYRUzRiGjBpABQMojkaqJCSqJGWqZCZSAQBSQEJs2TkwzgAAAABJRU5ErkJggg==";

	private static final String MUTE_PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR42mO4YGDwnxLMMGrAqAGjBgwXAwB4ES8fBZUmlgAAAABJRU5ErkJggg==";

	public Bitmap load(ImageName name) {
		// Only VOLUME is tested, so both MUTE and a null name yield the MUTE image.
		byte[] png = Base64.decode(name == ImageName.VOLUME ? VOLUME_PNG : MUTE_PNG, Base64.DEFAULT);
		// decodeByteArray returns null if the bytes cannot be decoded as an image.
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}
}
