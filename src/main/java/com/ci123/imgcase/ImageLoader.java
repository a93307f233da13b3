package com.ci123.imgcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ci123.util.Util;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a picture from its url in an ImageView: the placeholder at once, then the picture from
 * memory (Cache's maps), the SD card or the network, fetched off the main thread.
 */
public class ImageLoader {

	private Handler handler = new Handler(Looper.getMainLooper());

	// The url each view waits for; views are often tagged by their callers, so not setTag.
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView, int placeholderRes,
			final boolean round, final boolean anim) {
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = getFromMemory(url);
		if (bitmap != null) {
			show(imageView, bitmap, round, anim);
			return;
		}
		imageView.setImageResource(placeholderRes);
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap b = Util.GetDishImgFromSd(url);
				if (b == null) {
					b = Util.getHttpBitmap(url);
					Util.SaveDishImgToSd(b, url);
				}
				if (b == null) {
					return;
				}
				synchronized (Cache.mHardBitmapCache) {
					Cache.mHardBitmapCache.put(url, b);
				}
				final Bitmap loaded = b;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another url meanwhile.
						if (url.equals(imageViews.get(imageView))) {
							show(imageView, loaded, round, anim);
						}
					}
				});
			}
		}).start();
	}

	private Bitmap getFromMemory(String url) {
		if (url == null) {
			return null;
		}
		synchronized (Cache.mHardBitmapCache) {
			Bitmap bitmap = Cache.mHardBitmapCache.get(url);
			if (bitmap != null) {
				return bitmap;
			}
		}
		SoftReference<Bitmap> ref = Cache.mSoftBitmapCache.get(url);
		if (ref != null) {
			Bitmap bitmap = ref.get();
			if (bitmap != null) {
				return bitmap;
			}
			Cache.mSoftBitmapCache.remove(url);
		}
		return null;
	}

	private void show(ImageView imageView, Bitmap bitmap, boolean round, boolean anim) {
		imageView.setImageBitmap(round ? Util.toRoundCorner(bitmap) : bitmap);
		if (anim) {
			Animation alpha = new AlphaAnimation(0.1f, 1.0f);
			alpha.setDuration(500);
			imageView.startAnimation(alpha);
		}
	}
}
