package com.ci123.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's one multipart POST: text fields and pictures (pic0, pic1, ...), answered with JSON.
 */
public class UploadUtil {

	/**
	 * Builds the multipart body by hand. Each field is "--boundary", a disposition line, a blank
	 * line, the value and CRLF. Files go out as pic0, pic1 and so on, re-encoded as JPEG. The body
	 * ends with "--boundary--". Returns null on any network or parse failure.
	 */
	public static JSONObject upload(String uploadUrl,
			Map<String, String> map, List<String> path_list) {
		String end = "\r\n";
		String hyphens = "--";
		String boundary = "******";
		try {
			URL url = new URL(uploadUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setReadTimeout(10 * 1000);
			con.setConnectTimeout(10 * 1000);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			con.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			if (map != null && !map.isEmpty()) {
				for (Map.Entry<String, String> param : map.entrySet()) {
					ds.writeBytes(hyphens + boundary + end);
					ds.writeBytes("Content-Disposition: form-data; name=\""
							+ param.getKey() + "\"" + end);
					ds.writeBytes(end);
					// Values are encoded with the platform default charset, which is UTF-8 on
					// Android.
					ds.write(param.getValue().getBytes());
					ds.writeBytes(end);
				}
			}

			for (int i = 0; i < path_list.size(); i++) {
				ds.writeBytes(hyphens + boundary + end);
				ds.writeBytes("Content-Disposition: form-data; name=\"pic" + i
						+ "\"; filename=\""
						+ path_list.get(i).substring(path_list.get(i).lastIndexOf("/")+1) + "\"" + end);
				ds.writeBytes("Content-Type:image/pjpeg" + end);
				ds.writeBytes(end);

				// Used only for logging. The bytes actually sent come from the downscaled bitmap.
				long size = new File(path_list.get(i)).length();
				System.out.println("size:" + size);

				ds.write(getBitmapByte(getimage(path_list.get(i))));
				ds.writeBytes(end);
			}

			ds.writeBytes(hyphens + boundary + hyphens + end);
			ds.flush();

			InputStream is = con.getInputStream();
			InputStreamReader r = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(r);
			String result = "";
			String s;
			while ((s = br.readLine()) != null) {
				result += s;
			}
			System.out.println("result:" + result);
			try {
				return new JSONObject(result);
			} catch (Exception e) {
				ds.close();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error_reason:" + e.getMessage());
		}
		return null;
	}

	/**
	 * The first decode reads only the bounds. The second uses a sample size that brings the longer
	 * side near 480 wide or 800 tall. For example, 1920x1080 gives 1920/480 = 4, and 1080x2400
	 * gives 2400/800 = 3. A square image matches neither branch and stays at 1.
	 */
	private static Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float hh = 800f;
		float ww = 480f;

		int be = 1;
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// The decoder needs a sample size of at least 1.
		if (be <= 0) {
			be = 1;
		}
		newOpts.inTempStorage = new byte[100 * 1024];
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		newOpts.inPurgeable = true;
		newOpts.inSampleSize = be;
		newOpts.inInputShareable = true;
		// 重新读入图片

		return BitmapFactory.decodeFile(srcPath, newOpts);
	}

	/**
	 * Re-encodes as JPEG at quality 90. Closing a ByteArrayOutputStream does not stop toByteArray
	 * from working.
	 */
	private static byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
}
