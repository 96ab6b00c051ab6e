package com.melvotix.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Puts bitmaps on views; files are decoded off the UI thread and set on it.
 */
public class AsyncImageLoader {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * An ImageView shows the bitmap; any other view gets it as its background.
	 */
	public static void setImage(Bitmap bitmap, View view) {
		if (bitmap == null || view == null) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}

	/**
	 * Decodes the file on a worker thread. The callers pass null as the last argument and nothing
	 * reads it.
	 */
	public static void setImage(final String path, final ImageView imageView, Object unused) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = Utils.getSmallBitmap(path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						setImage(bitmap, imageView);
					}
				});
			}
		}).start();
	}
}
