/*
 * Shows a received push message as a full-screen overlay on a translucent black background, either
 * as HTML in a WebView or as an "ad" assembled from push JSON out of video, image, banner, header
 * and footer views. onCreate builds the views for the intent's type and layout through
 * initContentByType, and every onResume fills them through loadContentsByType, so each layout case
 * in the two switches must create and use the same views. Click listeners and player callbacks
 * write the shared log fields action, m_ts, st, end and position. onPause reads them, reports
 * video progress to the delegate, and sends one log request in the background.
 */
package com.ixnetix.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.IxneTixSDKConfig;
import com.ixnetix.sdk.request.LogServerRequestExecutor;
import com.ixnetix.sdk.request.SetNetworkImageTask;
import com.ixnetix.sdk.util.Base64ImageLoader;
import com.ixnetix.sdk.util.Base64ImageLoader.ImageName;
import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the video player can draw on the SurfaceView once its
 * surface exists, and the volume listener so mute changes made by the host app reach the running
 * video.
 */
public class PushMessageActivity extends Activity implements SurfaceHolder.Callback, IxneTixSDK.OnVolumeStateChangeListener {
	private final static String TYPE_HTML = "html";
	private final static String TYPE_AD = "ad";
	private final static String INTENT_TYPE_KEY = "type";
	private final static String INTENT_PUSH_DATA_KEY = "push_data";
	private final static String PUSH_JSON_KEY_LAYOUT = "layout";
	private final static String PUSH_JSON_KEY_MEDIA_TYPE = "media_type";
	private final static String PUSH_JSON_KEY_DESTINATION = "destination";
	private final static String PUSH_JSON_KEY_BODY = "body";
	private final static String PUSH_JSON_KEY_ALERT = "alert";
	private final static String PUSH_JSON_KEY_MEDIA_URL = "media_url";
	private final static String PUSH_JSON_KEY_MEDIA_TYPE_2 = "media_type2";
	private final static String PUSH_JSON_KEY_MEDIA_URL_2 = "media_url2";
	private final static String PUSH_JSON_KEY_DESTINATION_2 = "destination2";
	private final static String PUSH_JSON_KEY_BANNER_P = "banner";
	private final static String PUSH_JSON_KEY_BANNER_L = "banner_l";
	static final String SDK_NAMESPACE = "livepasspushsdk";
	
	/**  内部ブラウザ用スキーム */
	public static final String INNER_BROWSER_SCHEME = "browser://";
	
	/**  レイアウトタイプ列挙型 */
	private enum LayoutType {
		/**
		 * Layout codes read from the push JSON "layout" key; OTHER carries an empty string and
		 * serves as the fallback.
		 */
		A1("A1"),
		A2("A2"),
		A3 ("A3"),
		B1 ("B1"),
		B2 ("B2"),
		B3 ("B3"),
		B4 ("B4"),
		OTHER("")
		;

		String mTypeStr = null;

		private LayoutType(String type) {
			mTypeStr = type;
		}

		/**
		 * Exact, case-sensitive linear scan: "A1" gives A1, while "a1", "" or null all end as
		 * OTHER, because no code matches them except the empty OTHER entry or the final return.
		 */
		public static LayoutType strToLayoutType(String typeStr) {
			for (LayoutType layoutType : LayoutType.values()) {
				if (layoutType.getTypeStr().equals(typeStr))
					return layoutType;
			}
			return OTHER;
		}

		private String getTypeStr() {
			return mTypeStr;
		}
	}
	/**
	 * Holds all message content; initContentByType adds views to it and loadContentsByType later
	 * resizes it per type.
	 */
	private LinearLayout mContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since the window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		setContentView(layout);

		// The type extra must be present, because initContentByType calls equals on it.
		String type = getIntent().getStringExtra(INTENT_TYPE_KEY);
		mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setGravity(Gravity.CENTER);

		mContainer.setBackgroundColor(Color.argb(190, 0, 0, 0));
		layout.addView(mContainer);

		// Only builds the views here; their content is loaded in onResume.
		initContentByType(type, mContainer);

		// Runs after the content exists so the overlay can be shown over the lock screen.
		unlockKeyguard();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ログ用パラメータ取得
		m_ts = 0;
		eid = null;
		mid = null;
		layout = null;
		
		action = "close";
		st = 0;
		end = 0;
		position = 0;
		try {
			JSONObject pushData = new JSONObject(getIntent().getStringExtra(INTENT_PUSH_DATA_KEY));
			// A push without a layout key logs an empty layout string.
			layout = pushData.has(PUSH_JSON_KEY_LAYOUT) ? pushData.getString(PUSH_JSON_KEY_LAYOUT) : "";
		} catch (JSONException e) {
			e.printStackTrace();
			IxneTixSDK.sendErrorlog(e.getMessage(), getMessageId());
		}
		
		// Delegate order is WillAppear here, then DidAppear at the end of loadContentsByType.
		IxneTixSDK.getPHDelegate().livepasspushsdkViewWillAppear();
		
		// SDKの表示処理が終わった後にコンテンツを読み込み
		String type = getIntent().getStringExtra(INTENT_TYPE_KEY);
		// Content is reloaded on every resume, which is why loadVideoView releases any earlier
		// player.
		loadContentsByType(type);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// ログ用パラメータ取得
		m_ts = Calendar.getInstance().getTimeInMillis();

		// Uses 0 when there is no player or the player reports a negative duration.
		int duration = mMediaPlayer == null ? 0 : (mMediaPlayer.getDuration() >= 0) ? mMediaPlayer.getDuration(): 0;

		// mStartTime is only set in onPrepared, so 0 means playback never began and the position
		// stays at 0.
		if (mStartTime == 0) {
			position = 0;
		}
		else {
			long currentPosition = 0;
			try {
				currentPosition = mMediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				currentPosition = 0;
			}
			// Playback becomes a 0 to 100 percentage, and reaching or passing the duration counts
			// as 100.
			if (currentPosition >= mMediaPlayer.getDuration()) {
				position = 100;
			}
			else if (currentPosition < 1) {
				position = 0;
			}
			else {
				// The multiplication runs in long, so large positions cannot overflow; for example
				// 15000 ms of 60000 ms gives 1500000 / 60000 = 25.
				position = (int) Math.floor(currentPosition * 100 / mMediaPlayer.getDuration());
			}
			// Shared with onCompletion and never reset in onResume, so the stopped-video callback
			// fires at most once per activity instance.
			if (isFinishedMovieNotified == false) {
				isFinishedMovieNotified = true;
				// Milliseconds are truncated to whole seconds, so 15999 ms reports 15.
				int currentSecond = currentPosition > 0 ? (int) Math.floor(currentPosition / 1000) : 0;
				int durationSecond = duration > 0 ? (int) Math.floor(duration / 1000) : 0;
				IxneTixSDK.getPHDelegate().livepasspushsdkViewDidStoppedVideo(currentSecond,durationSecond);
			}
		}

		// Null message id, eid and layout become empty strings before they go into the log
		// request.
		mid = getMessageId() != null ? getMessageId() : "";
		// eidがnullの場合は空文字をセットする
		eid = IxneTixSDKConfig.getEid(getApplicationContext());
		eid = eid != null ? eid : "";
		layout = layout != null ? layout : "";
		
		IxneTixSDK.getPHDelegate().livepasspushsdkViewWillDisappear();
		
		// Built here, so the log keeps this pause's values even when onResume resets them first
		final LogServerRequestExecutor logRequest = new LogServerRequestExecutor(mid, PushMessageActivity.this.getApplicationContext(), m_ts, eid, layout, action, st, end, position);
		// The request runs on a background thread, off the main thread; any failure is only
		// printed and the activity goes on.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					logRequest.executeRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};

		task.execute();
		
		IxneTixSDK.getPHDelegate().livepasspushsdkViewDidDisappear();
		
		// Playback stops on pause; the next resume creates a fresh player through loadVideoView.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Removes the lock-screen flags that unlockKeyguard may have added, then frees the player.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only finishes; the log entry is still sent by the onPause that follows, with
		// whatever action was last recorded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls in onResume then read the new push, but the views built in
		// onCreate stay those of the first intent's type and layout.
		setIntent(intent);
	}

	private ImageView mImageView;

	private Button mLaunchAppButton;
	private Button mCloseButton;

	private TextView mAlertMsgView;
	private TextView mAppNameView;
	private LinearLayout mHeaderview;
	private LinearLayout mProgressLayout;
	private WebView mWebview;
	private ProgressBar mProgressbar;
	private LinearLayout mFooterView;
	private FrameLayout mVideoContainer;
	private SurfaceView mVideoSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Button mMuteButton;
	private Base64ImageLoader mImageLoader;
	private LinearLayout mBannerViewLayout;
	private ImageView mBannerView;
	private long mStartTime;
	private GradientDrawable mButtonDrawable;
	private LinearLayout mImageViewLayout;

	private long m_ts;
	private String eid;
	private String layout;
	private String mid;
	/**
	 * Written by listeners and player callbacks and sent in onPause.
	 */
	private String action = "none"; // close | open1 | open2 | open3 | reply1 | reply2 | reply3 | reply4
	/**
	 * st becomes 1 when the video starts, end becomes 1 when it completes, and position holds the
	 * 0 to 100 playback percentage.
	 */
	private int st = 0;
	private int end = 0;
	private int position = 0;

	/**
	 * isFinishedMovieNotified limits the stopped-video callback; bClicked blocks re-entry while a
	 * URL is handled; bEnableHitTest is armed by a touch; bLoaded turns true once the page
	 * finishes.
	 */
	private boolean isFinishedMovieNotified = false;
	private boolean bClicked = false;
	private boolean bEnableHitTest = false;
	private boolean bLoaded = false;

	private boolean handleUrl(String url)
    {
        if (url.startsWith(INNER_BROWSER_SCHEME))
        {
        	url = url.replace(INNER_BROWSER_SCHEME, "http://");
			mWebview.loadUrl(url);
			return true;
        }
        else
        {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        startActivity(intent);
	        finish();
	        return true;
        }
    }

	/**
	 * May be null; onPause turns null into an empty string.
	 */
	private String getMessageId() {
		return getIntent().getStringExtra("message_id");
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void initContentByType(String type, LinearLayout layout) {
		// HTML（html と ad 以外の種類も、その内容を HTML として表示する）
		if (!type.equals(TYPE_AD)) {
			mWebview = new WebView(this);
			// JavaScript is on, and the wide viewport with overview mode fits the page to the
			// screen width.
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.getSettings().setUseWideViewPort(true);
			mWebview.getSettings().setLoadWithOverviewMode(true);
			mWebview.setVerticalScrollbarOverlay(true);
			mWebview.setBackgroundColor(Color.TRANSPARENT);
			mWebview.setWebViewClient(new WebViewClient() {
          	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
          		// Marked as clicked before handling, so onLoadResource ignores the loads this
          		// navigation triggers.
          		bClicked = true;
          		  return handleUrl(url);
          	  }

          	  @Override
               public void onPageFinished(WebView view, String url) {
          		  // Hit testing in onLoadResource and the touch listener stay inactive until this
          		  // fires.
          		  bLoaded = true;
               }

                @Override
                public void onLoadResource(WebView view, String url) {
                    // クリックした時にonLoadResourceが複数回呼ばれるため1回だけ実行
                    if (!bClicked && bEnableHitTest && bLoaded) {
                        // A resource load just after a touch on an image link or an unknown target
                        // is treated as a tap that did not pass shouldOverrideUrlLoading, so
                        // loading stops and the URL is routed through handleUrl.
                        if (view.getHitTestResult() != null) {
                            int type = view.getHitTestResult().getType();
                            if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                                    type == HitTestResult.UNKNOWN_TYPE) {
                                bClicked = true;
                                view.stopLoading();
                                handleUrl(url);
                                bClicked = false;
                            }
                        }
                        // Disarmed after the first checked load, so one touch yields at most one
                        // routed URL.
                        bEnableHitTest = false;
                    }
                }
      	    });
			mWebview.setOnTouchListener(new OnTouchListener() {
			@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returns false in both cases so the WebView still receives the touch itself.
					if (!bLoaded) {
						return false;
					}
					bEnableHitTest = true;
					return false;
				}
			});
			layout.addView(mWebview);
		}
		else {
			// Ad type: each layout case builds the views that the same case in loadContentsByType
			// fills, so both switches must change together.
			JSONObject json = null;
			try {
				json = new JSONObject(getIntent().getStringExtra(INTENT_PUSH_DATA_KEY));

				// getString throws when the key is missing, which sends the error log and closes
				// the screen.
				String mediaType1 = json.getString(PUSH_JSON_KEY_MEDIA_TYPE);
				String layoutStrType = json.getString(PUSH_JSON_KEY_LAYOUT);
				LayoutType layoutType = LayoutType.strToLayoutType(layoutStrType);
				switch (layoutType) {
				case A1:
					// A1 is video followed by a banner.
					initVideoView(layout); {
						mBannerViewLayout = new LinearLayout(this);
						mBannerViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
						mBannerView = new ImageView(this);
						mBannerViewLayout.addView(mBannerView);
						layout.addView(mBannerViewLayout);
					}
					break;
				// A2 is video, then an image, then a banner.
				case A2: {
					initVideoView(layout);
					mImageViewLayout = new LinearLayout(this);
					mImageViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mImageView = new ImageView(this);
					mImageView.setScaleType(ScaleType.FIT_CENTER);
					mImageViewLayout.addView(mImageView);
					layout.addView(mImageViewLayout);
					mBannerViewLayout = new LinearLayout(this);
					mBannerViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mBannerView = new ImageView(this);
					mBannerViewLayout.addView(mBannerView);
					layout.addView(mBannerViewLayout);
					break;
				}
				// A3 is an image followed by a banner, with no video.
				case A3: {
					mImageViewLayout = new LinearLayout(this);
					mImageViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mImageView = new ImageView(this);
					mImageView.setScaleType(ScaleType.FIT_CENTER);
					mImageViewLayout.addView(mImageView);
					layout.addView(mImageViewLayout);
					mBannerViewLayout = new LinearLayout(this);
					mBannerViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mBannerView = new ImageView(this);
					mBannerViewLayout.addView(mBannerView);
					layout.addView(mBannerViewLayout);
					break;
				}
				case B1: {
					// The alert text comes from the intent extras, not from the push JSON.
					String alert = getIntent().getExtras().getString(PUSH_JSON_KEY_ALERT);
					String appName = getAppName(getApplicationContext());
					// アプリ名とメッセージのエリア
					initHeaderView(layout, alert, appName);
					initVideoView(layout);
					// 画像
					mImageViewLayout = new LinearLayout(this);
					mImageViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mImageView = new ImageView(this);
					mImageView.setScaleType(ScaleType.FIT_CENTER);
					mImageViewLayout.addView(mImageView);
					layout.addView(mImageViewLayout);
					break;
				}
				// B2 is header and video only.
				case B2: {
					String alert = getIntent().getExtras().getString(PUSH_JSON_KEY_ALERT);
					String appName = getAppName(getApplicationContext());
					initHeaderView(layout, alert, appName);
					initVideoView(layout);
					break;
				}
				// B3 and B4 share the same views, header and image; they differ only in the sizes
				// used by loadContentsByType.
				case B3:
				case B4: {
					String alert = getIntent().getExtras().getString(PUSH_JSON_KEY_ALERT);
					String appName = getAppName(getApplicationContext());
					initHeaderView(layout, alert, appName);
					mImageViewLayout = new LinearLayout(this);
					mImageViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mImageView = new ImageView(this);
					mImageView.setScaleType(ScaleType.FIT_CENTER);
					mImageViewLayout.addView(mImageView);
					layout.addView(mImageViewLayout);
					break;
				}
				// Unknown layouts show an image when the media type contains "image" and a video
				// otherwise, always followed by a banner.
				case OTHER:
					if (mediaType1.contains("image")) {
						mImageViewLayout = new LinearLayout(this);
						mImageViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
						mImageView = new ImageView(this);
						mImageView.setScaleType(ScaleType.FIT_CENTER);
						mImageViewLayout.addView(mImageView);
						layout.addView(mImageViewLayout);
					} else {
						initVideoView(layout);
					}
					mBannerViewLayout = new LinearLayout(this);
					mBannerViewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					mBannerView = new ImageView(this);
					mBannerView.setScaleType(ScaleType.FIT_CENTER);
					mBannerViewLayout.addView(mBannerView);
					layout.addView(mBannerViewLayout);
					break;
				}
			} catch (JSONException e) {
				IxneTixSDK.sendErrorlog(e.getMessage(), getMessageId());
				e.printStackTrace();
				// finish only schedules closing, so the footer code below still runs.
				finish();
			}
			// フッターエリア
			try {
				// The JSON is parsed again; the footer is added only when the push carries a
				// layout key.
				JSONObject json2 = new JSONObject(getIntent().getStringExtra(INTENT_PUSH_DATA_KEY));
				if (json2.has(PUSH_JSON_KEY_LAYOUT)) {
					initFooterView(layout);
				}
			} catch (JSONException e) {
				IxneTixSDK.sendErrorlog(e.getMessage(), getMessageId());
				e.printStackTrace();
			}

		}
	}

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void initVideoView(LinearLayout layout) {
		// The loader supplies the mute button icons; updateMuteState only uses it when the mute
		// button exists, and both are created only here.
		mImageLoader = new Base64ImageLoader();
		Display disp = getWindow().getWindowManager().getDefaultDisplay();
		int width = 0;
		// Display.getSize needs API 13 (HONEYCOMB_MR2); older versions use the deprecated getWidth
		// and getHeight.
		if (Build.VERSION_CODES.HONEYCOMB_MR2 <= Build.VERSION.SDK_INT) {
		    Point size = new Point();
		    disp.getSize(size);
		    width = size.x;
		} else {
		    width = disp.getWidth();
		}
		
		// プログレス
		mProgressbar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		mProgressLayout = new LinearLayout(this);
		mProgressLayout.setGravity(Gravity.CENTER);
		mProgressLayout.addView(mProgressbar);
		// The placeholder is 16:9 of the screen width using integer steps, so a width of 1080
		// gives 1080 / 16 = 67, then 67 × 9 = 603.
		mProgressLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				width / 16 * 9));
		mProgressLayout.setBackgroundColor(Color.argb(240, 0, 0, 0));
		layout.addView(mProgressLayout);
		// ムービーエリア
		mVideoContainer = new FrameLayout(this);
		mVideoSurfaceView = new SurfaceView(this);
		mSurfaceHolder = mVideoSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		mVideoContainer.addView(mVideoSurfaceView);

		// The mute button exists only when the config enables it; other code checks mMuteButton
		// for null.
		if (IxneTixSDKConfig.isMuteButtonVisibility(this)) {

			mMuteButton = new Button(this);
			mMuteButton.setTextColor(Color.WHITE);
			mMuteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mMediaPlayer == null)
						return;
					// The tag holds the current mute state as a Boolean; updateMuteState sets it,
					// and onPrepared calls that first.
					Boolean isMute = (Boolean) v.getTag();
					updateMuteState(!isMute);
				}
			});
			// A square one eighth of the screen width, placed at the bottom-right corner over the
			// video.
			int bounds = (int) (width / 8f);
			mMuteButton.setLayoutParams(new FrameLayout.LayoutParams(bounds, bounds, Gravity.BOTTOM | Gravity.RIGHT));
			mVideoContainer.addView(mMuteButton);
		}

		layout.addView(mVideoContainer);
		// アプリからのミュート状態・ボタン表示の変更をこの画面に反映する
		IxneTixSDK.getInstance(getApplicationContext()).setMuteStateChangedLisntener(this);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setBackground(View view, Drawable drawable) {
		// View.setBackground exists only from API 16 (JELLY_BEAN).
		if (VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/**
	 * Muting sets the player volume to 0. Unmuting uses the music stream's level as a fraction,
	 * cast to float before dividing, so 7 of 15 gives about 0.467 and not 0. Then the button icon,
	 * label and tag are updated.
	 */
	void updateMuteState(boolean isMute) {
		if (mMediaPlayer == null)
			return;
		if (isMute) {
			mMediaPlayer.setVolume(0, 0);
		} else {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setVolume(currentVolume, currentVolume);
		}
		
		if (mMuteButton == null) return;
		Bitmap bitmap = mImageLoader.load(isMute ? ImageName.VOLUME : ImageName.MUTE);
		setBackground(mMuteButton, new BitmapDrawable(getResources(), bitmap));
		mMuteButton.setText(isMute ? "消音" : "音声");
		mMuteButton.setTag(isMute);
	}

	/**
	 * Tapping the header opens the host app's launch activity, records the tap time and action for
	 * the log, and closes this screen.
	 */
	private void initHeaderView(LinearLayout layout, String alert, String appName) {
		mHeaderview = new LinearLayout(this);

		mHeaderview.setBackgroundColor(Color.argb(240, 0, 0, 0));
		
		mHeaderview.setOrientation(LinearLayout.VERTICAL);
		mHeaderview.setGravity(Gravity.CENTER_HORIZONTAL);
		// アプリ名を表示
		mAppNameView = new TextView(this);
		mAppNameView.setText(appName);
		mAppNameView.setTextColor(Color.WHITE);
		mAppNameView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mAppNameView.setTypeface(Typeface.DEFAULT_BOLD);
		mAppNameView.setTextSize(20);
		// アラートメッセージを表示
		mAlertMsgView = new TextView(this);
		mAlertMsgView.setText(alert);
		mAlertMsgView.setTextColor(Color.WHITE);
		mAlertMsgView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mAlertMsgView.setTextSize(20);
		// レイアウトに追加
		mHeaderview.addView(mAppNameView);
		mHeaderview.addView(mAlertMsgView);

		mHeaderview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ts = Calendar.getInstance().getTimeInMillis();
				action = "close";
				Intent mainActivity = getApplicationContext()
						.getPackageManager().getLaunchIntentForPackage(
								getApplicationContext().getPackageName());
				startActivity(mainActivity);
				finish();
			}
		});

		layout.addView(mHeaderview);
	}

	/**
	 * Two buttons of equal weight 1.0 share the width; each records a time and an action for the
	 * onPause log before finishing.
	 */
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private void initFooterView(LinearLayout layout) {
		mFooterView = new LinearLayout(this);
		mFooterView.setOrientation(LinearLayout.HORIZONTAL);

		mFooterView.setBackgroundColor(Color.argb(240, 0, 0, 0));

		mCloseButton = new Button(this);
		mCloseButton.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		mCloseButton.setText("閉じる");
		mCloseButton.setTextSize(20);
		mCloseButton.setTextColor(Color.WHITE);
		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ts = Calendar.getInstance().getTimeInMillis();
				action = "open2";
				finish();
			}
		});

		// Above ICE_CREAM_SANDWICH_MR1 means API 16 or later, where setBackground is available.
		if (VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mCloseButton.setBackground(getFooterButton());
		}
		else {
			mCloseButton.setBackgroundDrawable(getFooterButton());
		}
		
		mLaunchAppButton = new Button(this);
		mLaunchAppButton.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		mLaunchAppButton.setText("起動");
		mLaunchAppButton.setTextSize(20);
		mLaunchAppButton.setTextColor(Color.WHITE);
		mLaunchAppButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainActivity = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
				startActivity(mainActivity);
				m_ts = Calendar.getInstance().getTimeInMillis();
				action = "close";
				finish();
			}
		});

		if (VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mLaunchAppButton.setBackground(getFooterButton());
		}
		else {
			mLaunchAppButton.setBackgroundDrawable(getFooterButton());
		}
		
		mFooterView.addView(mCloseButton);
		mFooterView.addView(mLaunchAppButton);

		layout.addView(mFooterView);
	}

	/**
	 * Created once and cached, so both footer buttons receive the same drawable instance, with a 2
	 * dp gray stroke and a translucent fill.
	 */
	private GradientDrawable getFooterButton() {
		if (mButtonDrawable == null) {
			mButtonDrawable = new GradientDrawable();
			mButtonDrawable.setStroke(dipToPix(2), Color.parseColor("#FF787878"));
			mButtonDrawable.setCornerRadius(3);
			mButtonDrawable.setColor(Color.parseColor("#66000000"));
		}
		return mButtonDrawable;
	}
	
	/**
	 * For "html" the container takes the full display size and shows the JSON body. For "ad" the
	 * container matches its parent and each layout loads its media and banner. Any other type
	 * renders the whole push data string as HTML.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi") 
	private void loadContentsByType(String type) {
		Display disp = getWindow().getWindowManager().getDefaultDisplay();
		int width = 0;
		int height = 0;
		if (Build.VERSION_CODES.HONEYCOMB_MR2 <= Build.VERSION.SDK_INT) {
		    Point size = new Point();
		    disp.getSize(size);
		    width = size.x;
		    height = size.y;
		} else {
		    width = disp.getWidth();
		    height = disp.getHeight();
		}

		// HTML
		if (type.equals(TYPE_HTML)) {
			mContainer.getLayoutParams().height = height;
			mContainer.getLayoutParams().width = width;
			JSONObject json = null;
			try {
				json = new JSONObject(getIntent().getStringExtra(INTENT_PUSH_DATA_KEY));
				// The fixed base URL lets relative links in the body resolve against it.
				mWebview.loadDataWithBaseURL("http://push-sdk.example", json.getString(PUSH_JSON_KEY_BODY),
						"text/html", "UTF-8", null);
			} catch (JSONException e) {
				IxneTixSDKLog.e("MEDIA_JSON","Parse Error : "+ getIntent().getStringExtra(INTENT_PUSH_DATA_KEY));
				IxneTixSDK.sendErrorlog(e.getMessage(), getMessageId());
				e.printStackTrace();
			}
		}
		else if (type.equals(TYPE_AD)) {
			mContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			JSONObject json;
			try {
				json = new JSONObject(getIntent()
						.getStringExtra(INTENT_PUSH_DATA_KEY));

				// All these keys are read with getString, so an ad push missing any of them, even
				// one its layout does not use, aborts loading through the catch below.
				String mediaType1 = json.getString(PUSH_JSON_KEY_MEDIA_TYPE);
				String mediaType2 = json.getString(PUSH_JSON_KEY_MEDIA_TYPE_2);
				String layoutStrType = json.getString(PUSH_JSON_KEY_LAYOUT);

				String mediaUrl1 = json.getString(PUSH_JSON_KEY_MEDIA_URL);
				String mediaUrl2 = json.getString(PUSH_JSON_KEY_MEDIA_URL_2);

				mediaUrl1 = mediaUrl1.trim();
				mediaUrl2 = mediaUrl2.trim();
				
				final String destination1 = json.getString(PUSH_JSON_KEY_DESTINATION)
						.trim();
				final String destination2 = json.getString(PUSH_JSON_KEY_DESTINATION_2)
						.trim();

				LayoutType layoutType = LayoutType.strToLayoutType(layoutStrType);
				switch (layoutType) {
				case A1:
					if (mediaType1.equals("video")) {
						loadVideoView(width, height, mediaUrl1, destination1);
					}
					break;
				case A2:
					if (mediaType1.equals("video")) {
						loadVideoView(width, height, mediaUrl1, destination1);
					}
					if (mediaType2.equals("image")) {
						// reply2を読み込む
						loadImageView(width, height, 320, 100, mediaUrl2, destination2, "reply2");
					}
					break;
				case A3:
					if (mediaType1.equals("image")) {
						loadImageView(width, height, 300, 250, mediaUrl1, destination1, "reply3");
					}
					break;
				case B1:
					if (mediaType1.equals("video")) {
						loadVideoView(width, height, mediaUrl1, destination1);
					}
					if (mediaType2.equals("image")) {
						// reply2を読み込む
						loadImageView(width, height, 320, 100, mediaUrl2, destination2, "reply2");
					}
					break;
				case B2:
					if (mediaType1.equals("video")) {
						loadVideoView(width, height, mediaUrl1, destination1);
					}
					break;
				case B3:
					if (mediaType1.equals("image")) {
						loadImageView(width, height, 300, 250, mediaUrl1, destination1, "reply3");
					}
					break;
				case B4:
					if (mediaType1.equals("image")) {
						// reply4を読み込む
						loadImageView(width, height, 350, 240, mediaUrl1, destination1, "reply4");
					}
					break;
				case OTHER:
					if (mediaType1.contains("image")) {
						loadImageView(width, height, 300, 300, json.getString(PUSH_JSON_KEY_MEDIA_URL).trim(), destination1, "reply3");
					} else {
						loadVideoView(width, height, json.getString(PUSH_JSON_KEY_MEDIA_URL).trim(), destination1);
					}
					break;
				}

				// Only A1 (key "banner", 300×250 dp, action open1) and A2, A3 and OTHER (key
				// "banner_l", 320×50 dp, action open3) have banner views; B layouts have none.
				if (layoutType == LayoutType.A1)
					// バナーを読み込む
					loadMediabanner(width, height, layoutStrType, json, 300, 250, "open1");
				else if (layoutType == LayoutType.A2 || layoutType == LayoutType.A3 || layoutType == LayoutType.OTHER)
					// バナーを読み込む
					loadMediabanner(width, height, layoutStrType, json, 320, 50, "open3");
			} catch (JSONException e) {
				IxneTixSDKLog.e("MEDIA_JSON","Parse Error : " + getIntent().getStringExtra(INTENT_PUSH_DATA_KEY));
				IxneTixSDK.sendErrorlog(e.getMessage(), getMessageId());
				e.printStackTrace();
			}
		}
		else {
			mWebview.loadDataWithBaseURL("http://push-sdk.example", getIntent().getStringExtra(INTENT_PUSH_DATA_KEY),
					"text/html", "UTF-8", null);
		}
		
		IxneTixSDK.getPHDelegate().livepasspushsdkViewDidAppear();
	}
	
	/**
	 * Sizes the banner to the screen width, keeping the dp box's aspect ratio. The space is sized
	 * even when the banner URL is empty, and the method then returns before loading or wiring a
	 * tap.
	 */
	private void loadMediabanner(int width, int height, String layoutStr,
			JSONObject json, int widthDp, int heightDp, final String actStr) throws JSONException {
		// バナー画像読み込み
		String bannerKey = layoutStr.equals(LayoutType.A1.getTypeStr()) ? PUSH_JSON_KEY_BANNER_P
				: PUSH_JSON_KEY_BANNER_L;
		String banner = json.getString(bannerKey);
		banner = banner.trim();
		// With width 1080 and density 3: 1080 / 960 × 150 = 168.75, rounded to 169.
		int bh = Math.round(width / (float) dipToPix(widthDp) * dipToPix(heightDp));
		mBannerViewLayout.getLayoutParams().width = width;
		mBannerViewLayout.getLayoutParams().height = bh;
		
		if (TextUtils.isEmpty(banner)) return;
		
		new SetNetworkImageTask(this, mBannerView, banner, width, bh).execute();
		mBannerView.setLayoutParams(new LinearLayout.LayoutParams(
				width, bh));

		// A banner tap records the given action, opens the host app's launch activity, and closes
		// this screen.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ts = Calendar.getInstance().getTimeInMillis();
				action = actStr;
				Intent mainActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(mainActivity);
				finish();
			}
		};

		mBannerView.setOnClickListener(listener);
	}

	/**
	 * Sizes the image area like loadMediabanner, so the space is reserved even when the URL fails
	 * checkURL and nothing is loaded.
	 */
	private void loadImageView(int width, int height, int widthDp, int heightDp,
			final String url, final String destination, final String actStr) {
		int bh = Math.round(width / (float) dipToPix(widthDp) * dipToPix(heightDp));
		mImageViewLayout.getLayoutParams().width = width;
		mImageViewLayout.getLayoutParams().height = bh;
		if (!checkURL(url)) return;
		new SetNetworkImageTask(this, mImageView, url, width, bh).execute();

		OnTouchListener listener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// 1回のタップ（指を離した時）だけ処理する
				if (ev.getAction() != MotionEvent.ACTION_UP) return true;
				// A tap sends a reply log and records the action. A valid destination opens in an
				// external viewer while this screen stays; an invalid one just closes the screen.
				IxneTixSDK.sendLog(null, "reply", getMessageId(), Calendar.getInstance().getTimeInMillis());
				action = actStr;
				m_ts = Calendar.getInstance().getTimeInMillis();
				if (!checkURL(destination)) {
					finish();
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destination));
					startActivity(intent);
				}
				return true;
			}
		};

		mImageView.setOnTouchListener(listener);
	}

	/**
	 * Shows the progress placeholder and hides the video until the player is prepared; with an
	 * invalid URL the placeholder stays and no player is created.
	 */
	private void loadVideoView(final int width, final int height,
			final String url, final String destination) {
		mProgressLayout.setVisibility(View.VISIBLE);
		mVideoContainer.setVisibility(View.GONE);
		if (!checkURL(url)) return;
		// onResume loads the contents again, so the player of the previous resume goes first
		if (mMediaPlayer != null) mMediaPlayer.release();
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(url);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					
					// Applies the saved mute state first, which also sets the mute button tag its
					// click handler reads.
					updateMuteState(IxneTixSDKConfig.isMute(PushMessageActivity.this));
					mProgressLayout.setVisibility(View.GONE);
					mVideoContainer.setVisibility(View.VISIBLE);
					// The video is sized 16:9 in float, so a width of 1080 gives 607.5, rounded to
					// 608.
					float th = width / 16f * 9f;
					mVideoSurfaceView.getLayoutParams().width = width;
					mVideoSurfaceView.getLayoutParams().height = Math.round(th);
					// mStartTime becomes non-zero here, and onPause treats that as the sign that
					// playback began.
					mStartTime = new Date().getTime();
					mp.start();
					st = 1;
					m_ts = Calendar.getInstance().getTimeInMillis();
				}
			});
			mMediaPlayer
					.setOnCompletionListener(new OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							end = 1;
							m_ts = Calendar.getInstance().getTimeInMillis();
							if (isFinishedMovieNotified == false) {
								isFinishedMovieNotified = true;
								int duration = mp.getDuration();
								// A completed video reports its full length as both the position
								// and the duration.
								int seconds = duration <= 0 ? 0 : (int) Math.floor(duration / 1000);
								IxneTixSDK.getPHDelegate().livepasspushsdkViewDidStoppedVideo(seconds,seconds);
							}
						}
					});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		/**
		 * 動画にタッチリスナをセット
		 */
		mVideoSurfaceView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 1回のタップ（指を離した時）だけ処理する
				if (event.getAction() != MotionEvent.ACTION_UP) return true;
				// With no destination a tap does nothing; otherwise it records reply1, opens the
				// destination, and sends a reply log.
				if (destination == null) {
					return true;
				}
				if (destination.equals("")) {
					return true;
				}
				action = "reply1";
				m_ts = Calendar.getInstance().getTimeInMillis();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(destination));
				startActivity(intent);
				IxneTixSDK.sendLog(null, "reply", getMessageId(), Calendar.getInstance().getTimeInMillis());
				return v.performClick();
			}

		});
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Points the player's video output at the surface; mMediaPlayer must already exist when the
	 * surface appears.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mMediaPlayer.setDisplay(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * One player per activity: created in loadVideoView, stopped in onPause, released in
	 * onDestroy.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Scans the installed applications for this package and returns its label, or null when it is
	 * not found.
	 */
	private static String getAppName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		List<ApplicationInfo> applicationInfoList = packageManager
				.getInstalledApplications(0);
		for (ApplicationInfo applicationInfo : applicationInfoList) {
			if (applicationInfo.packageName.equals(packageName))
				return applicationInfo.loadLabel(packageManager).toString();
		}
		return null;
	}

	/**
	 * Truncates toward zero, so 50 dp at density 2.625 gives 131.25, which becomes 131.
	 */
	public int dipToPix(final int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Returns false for null or empty input and for a parsed URL without a protocol.
	 */
	private boolean checkURL(final String url) {
		if (TextUtils.isEmpty(url)) {
			IxneTixSDKLog.d("INVALID_URL", "null or empty string");
			return false;
		}
		try {
			URL testUrl = new URL(url);
			String protocol = testUrl.getProtocol();
			if (TextUtils.isEmpty(protocol)) {
				IxneTixSDKLog.d("INVALID_URL", url);
				return false;
			}
		} catch (MalformedURLException e) {
			IxneTixSDKLog.d("INVALID_URL", url);
			e.printStackTrace();
		}
		return true;
	}

	@SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	private void unlockKeyguard() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Does nothing unless the screen is in keyguard-restricted input mode.
		if (!keyguardManager.inKeyguardRestrictedInputMode()) return;
		if (VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From API 16, a secure lock only lets the screen show over the lock screen, and an
			// insecure one is dismissed; older versions get both flags.
			if(keyguardManager.isKeyguardSecure()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			}
			else if (keyguardManager.isKeyguardLocked()) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	@Override
	public void onButtonVisibleChanged(boolean isVisible) {
		// Called by the host app; it applies only when a mute button was created.
		if (mMuteButton == null) return;
		mMuteButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onMuteStateChanged(boolean isMute) {
		// Mute changes from the app apply only while a player exists.
		if (mMediaPlayer == null) return;
		updateMuteState(isMute);
	}
}
