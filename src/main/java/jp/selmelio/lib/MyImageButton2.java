/*
 * Builds a borderless image button from two image files on disk, showing the second image while
 * selected or pressed and the first otherwise, stretched to fill the view. The constructor applies
 * the pair at once, and setButtonImage can swap it later.
 */
package jp.selmelio.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class MyImageButton2 extends ImageButton {
	public MyImageButton2(Context context
			,String filepathNormal, String filepathActive) {
		super(context);
		setButtonImage(context, filepathNormal, filepathActive);
	}
	public void setButtonImage(Context context
			,String filepathNormal, String filepathActive) {
		// Both files are decoded before any view property changes, so a failure opening either
		// file leaves the button as it was.
		try {
			File f = new File(filepathNormal);
			FileInputStream in = new FileInputStream(f);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			File f2 = new File(filepathActive);
			FileInputStream in2 = new FileInputStream(f2);
			Bitmap bmp2 = BitmapFactory.decodeStream(in2);
			in2.close();

			setBackgroundColor(Color.TRANSPARENT);

			setPadding(0, 0, 0, 0);
			// Entries are matched in the order they are added, so the fallback that needs neither
			// state comes last.
			StateListDrawable sListdr = new StateListDrawable();
			sListdr.addState(new int[] { android.R.attr.state_selected },
					new BitmapDrawable(context.getResources(), bmp2));
			sListdr.addState(new int[] { android.R.attr.state_pressed },
					new BitmapDrawable(context.getResources(), bmp2));
			sListdr.addState(new int[] { -android.R.attr.state_pressed,
					-android.R.attr.state_selected }, new BitmapDrawable(context
							.getResources(), bmp));
			setImageDrawable(sListdr);
			setScaleType(ImageView.ScaleType.FIT_XY);
			
		} catch (Exception e) {
		}
	}
}
