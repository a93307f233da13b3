package com.ci123.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Shared helpers: stored settings, network, pictures on the SD card, screen sizes, the soft
 * keyboard and the pregnancy app.
 */
public class Util {

	private static final String PREFS_NAME = "kitchen";
	private static final String IMG_CACHE_DIR = "/ci123Chufang/cache";
	private static final String PREGNANCY_PACKAGE = "com.ci123.pregnancywap";

	public static String readSharedPreferences(String key, String defValue, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void saveSharedPreferences(String key, String value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	/**
	 * GET the url and parse the answer (UTF-8) as a JSON object; null on any failure.
	 */
	public static JSONObject HttpGetData(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			con.setRequestMethod("GET");
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			StringBuilder result = new StringBuilder();
			String s;
			while ((s = br.readLine()) != null) {
				result.append(s);
			}
			br.close();
			con.disconnect();
			return new JSONObject(result.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap getHttpBitmap(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			con.setDoInput(true);
			InputStream is = con.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean isSdMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static File imgCacheFile(String url) {
		String name;
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			name = new BigInteger(1, b).toString(16);
		} catch (Exception e) {
			name = String.valueOf(url.hashCode());
		}
		return new File(Environment.getExternalStorageDirectory() + IMG_CACHE_DIR, name);
	}

	/**
	 * The cached picture of the url, or null when the SD card is not mounted or has none.
	 */
	public static Bitmap GetDishImgFromSd(String url) {
		if (url == null || !isSdMounted()) {
			return null;
		}
		File file = imgCacheFile(url);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	public static void SaveDishImgToSd(Bitmap bitmap, String url) {
		if (bitmap == null || url == null || !isSdMounted()) {
			return;
		}
		File file = imgCacheFile(url);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the bitmap as JPEG under the SD card at path (e.g. "/dir/name.jpg"). Returns the
	 * saved file's path, or null when it could not be written.
	 */
	public static String SaveImageToSd(Bitmap bitmap, String path) {
		File file = new File(Environment.getExternalStorageDirectory() + path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Shows (show true) or hides the soft keyboard for the view.
	 */
	public static void inputState(Context context, View view, boolean show) {
		InputMethodManager im = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			im.showSoftInput(view, 0);
		} else {
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A round copy of the bitmap (the centre circle), for avatars.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - w) / 2f, (size - h) / 2f, paint);
		return output;
	}

	/**
	 * The rotation (0, 90, 180 or 270) that the picture's EXIF orientation asks for.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static boolean isInstallPregnancy(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PREGNANCY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Launches the pregnancy app when installed, else opens its page in the market.
	 */
	public static void turnToPregnancy(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(PREGNANCY_PACKAGE);
		if (intent == null) {
			Uri uri = Uri.parse("market://details?id=" + PREGNANCY_PACKAGE);
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "市场无法打开!", Toast.LENGTH_SHORT).show();
		}
	}
}
