/*
 * Downloads an image from a URL on a background thread and shows it in an ImageView. The view is
 * sized to a given display width, keeping the aspect ratio and never exceeding a maximum height.
 * doInBackground fetches and decodes the bitmap, then posts the sizing and display work to the
 * activity's UI thread. It returns true once that work is posted, and false on a non-200 status or
 * an I/O or decode failure.
 */
package com.ixnetix.sdk.request;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixnetix.sdk.util.IxneTixSDKLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SetNetworkImageTask extends AsyncTask<Void, Void, Boolean> {
    private Activity mActivity;
    ImageView mImgView;
    String mUrl;
    /**
     * This holds the status of the last response. It stays 0 when the request throws before any
     * response arrives, and that 0 is what the error log then shows.
     */
    int mStatusCode;
    private int mDispWidth, mHeightPx;

    // コンストラクタ
    public SetNetworkImageTask(Activity activity, ImageView imageView, String url, int width, int heightPx) {
        mActivity = activity;
        mImgView = imageView;
        mUrl = url;
        mDispWidth = width;
        mHeightPx = heightPx;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet data = new HttpGet(mUrl);
            HttpResponse response = httpClient.execute(data);
            mStatusCode = response.getStatusLine().getStatusCode();
            if (mStatusCode == HttpStatus.SC_OK) {
                // The stream is decoded completely here, before the finally block shuts down the
                // connection manager.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
                // A response that does not decode to a bitmap is handled like a network failure
                // and ends in the shared error path.
                if (bitmap == null) throw new IOException("not an image: " + mUrl);
                // Activity上のcontextを見ているので、UIスレッドに戻してあげるのが必要
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        float imageWidth = bitmap.getWidth();
                        float imageHeight = bitmap.getHeight();
                        // This is the height at full display width for the image's aspect ratio.
                        // For example, a 400x300 image at width 200 gives 200 / 400 * 300 = 150.
                        float adjustedHeight = mDispWidth / imageWidth * imageHeight;
                        // 縦が最大値をオーバーしてしまうようなら縦のサイズを調整する
                        if (adjustedHeight > mHeightPx) {
                            // The image is scaled to the height cap instead. With a cap of 120,
                            // zoom = 120 / 300 = 0.4, giving width 160 and height 120.
                            float zoom = mHeightPx / imageHeight;
                            float adjustedWidth = imageWidth * zoom;
                            mImgView.getLayoutParams().width = Math.round(adjustedWidth);
                            mImgView.getLayoutParams().height = mHeightPx;
                        } else {
                            mImgView.getLayoutParams().width = mDispWidth;
                            mImgView.getLayoutParams().height = Math.round(adjustedHeight);
                        }
                        // セット
                        mImgView.setImageBitmap(bitmap);
                        // 再描画
                        mImgView.invalidate();
                    }
                });

                // HTTPアクセス成功
                return true;
            }
        } catch (IOException e) {
            IxneTixSDKLog.e("GET_MEDIA_IMAGE", "IOException");
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // HTTPエラー
        IxneTixSDKLog.e("GET_MEDIA_IMAGE", "HTTP ACCESS ERROR " + String.valueOf(mStatusCode));
        // This is reached for non-200 statuses and for caught exceptions.
        return false;
    }
}
