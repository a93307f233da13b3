/*
 * Looks up a bitmap for an image URL in two memory tiers and an SD card store, and downloads it on
 * a background thread when none of them has it. The hard tier is an access-ordered LinkedHashMap
 * guarded by synchronizing on itself. Entries it evicts move into a concurrent map of soft
 * references that the garbage collector may clear. SD hits are promoted back into the hard tier,
 * and finished downloads pass through a Handler that saves them to SD and fades them in.
 */
package com.ci123.imgcase;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ci123.kitchen.R;
import com.ci123.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
	/**
	 * This is the hard-tier limit; both maps start with capacity for half of it, 15 entries.
	 */
	private static int HARD_CACHE_CAPACITY = 30;

	// 硬引用缓存
	public static HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			// Example: the 31st distinct put makes size 31, which is over 30, so the eldest bitmap
			// moves to the soft map and is dropped from this one.
			if (size() > HARD_CACHE_CAPACITY) {
				// 当硬引用缓存容量已满时，将缓存中最不常用的图片存入mSoftBitmapCache当中
				mSoftBitmapCache
						.put(eldest.getKey(), new SoftReference<Bitmap>(eldest
								.getValue()));
				return true;
			} else
				return false;
		}
	};
	public static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	/**
	 * Returns 1 when the bitmap was set from memory or SD and 0 when a download was started; in
	 * that case the view shows food_default until it finishes.
	 */
	public static int setBitmapFromCache(ImageView mImageView, String url) {
		int from_local = 1;
		synchronized (mHardBitmapCache) {
			Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// Removing and re-putting places the URL at the most recent end.
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bitmap);
				setBitmapAnim(mImageView, bitmap);
				return from_local;
			}
		}

		// 若硬引用缓存中找不到，到软引用缓存中找(即垃圾回收还没收完的部分)
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			Bitmap bitmap = bitmapReference.get();
			// A soft-tier hit is shown but not moved back into the hard tier.
			if (bitmap != null) {
				setBitmapAnim(mImageView, bitmap);
			} else {
				// Softreference指向的对象已被回收，将引用从缓存中移除
				mSoftBitmapCache.remove(url);
				// 到sd缓存中尝试获取
				Bitmap sdBmp = Util.GetDishImgFromSd(url);
				if (sdBmp != null) {
					setBitmapAnim(mImageView, sdBmp);
					synchronized (mHardBitmapCache) {
						mHardBitmapCache.put(url, sdBmp);
					}
				} else {
					setBitmap(url, mImageView);
					from_local = 0;
				}

			}
		} else {
			Bitmap sdBmp = Util.GetDishImgFromSd(url);
			if (sdBmp != null) {
				setBitmapAnim(mImageView, sdBmp);
				synchronized (mHardBitmapCache) {
					mHardBitmapCache.put(url, sdBmp);
				}
			} else {
				setBitmap(url, mImageView);
				from_local = 0;
			}
		}

		return from_local;
	}

	// 在主线程保存并显示下载完成的图片
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The list holds the one map built in setBitmap, with keys url, bitmap and view.
				List<Map<String, Object>> list = (List<Map<String, Object>>) msg.obj;
				Map<String, Object> map = list.get(0);
				Bitmap tBitmap = (Bitmap) map.get("bitmap");
				String tUrl = (String) map.get("url");
				ImageView tImageView = (ImageView) map.get("view");
				Util.SaveDishImgToSd(tBitmap, tUrl);// 保存到sd卡
				setBitmapAnim(tImageView, tBitmap);

				break;
			}
		}
	};

	private static void setBitmap(final String url, final ImageView view) {

		// The placeholder is set first so a recycled view does not keep its old image while the
		// download runs.
		view.setImageResource(R.drawable.food_default);
		new Thread(new Runnable() {
			public void run() {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				Bitmap bitmap = Util.getHttpBitmap(url);
				// The result is put in the hard tier before the null check, so a failed download
				// also leaves an entry for the URL.
				synchronized (mHardBitmapCache) {
					mHardBitmapCache.put(url, bitmap);
				}
				if (bitmap != null) {
					map.put("url", url);
					map.put("bitmap", bitmap);
					map.put("view", view);
					list.add(map);
					Message msg = Message.obtain();
					msg.obj = list;
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					// Message 2 matches no case in handleMessage, so after a failure the
					// placeholder stays.
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	/*
	 * 设置图片显示时渐进的动画效果
	 */
	private static void setBitmapAnim(ImageView view, Bitmap bitmap) {
		view.setImageBitmap(bitmap);
		// Fades from 10% to full opacity over 500 ms on every call, memory hits included.
		Animation anim = new AlphaAnimation(0.1f, 1.0f);
		anim.setDuration(500);
		view.startAnimation(anim);
	}
}
