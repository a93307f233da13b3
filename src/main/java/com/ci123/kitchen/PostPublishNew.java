/*
 * Builds a post from a title, body text and up to two photos, validates it, and uploads it to the
 * server as a multipart request on a background thread. Title and body are saved to shared
 * preferences as a draft on every keystroke and restored on start. Photos come from the camera or
 * the gallery: onActivityResult adds each URI to uri_list, and getPath then resolves every URI to
 * a file path in path_list, keeping the two lists index-aligned. The upload thread passes its JSON
 * reply to the handler on the UI thread, which either opens the new post or shows the server's
 * error message.
 */
package com.ci123.kitchen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.util.UploadUtil;
import com.ci123.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPublishNew extends BaseActivity implements View.OnClickListener {
	private Button selectButton;
	private TextView uploadButton;
	private EditText title;
	private EditText content;
	private ImageButton back;
	private String pre_title;
	private ProgressDialog progressDialog;
	/**
	 * Built from MenuActivity.api_url when the field is set, and built again in initView.
	 */
	private String requestURL = MenuActivity.api_url + "post_one.php";
	private String qid;
	private String up_title;
	private String up_content;
	private String up_uid;
	/**
	 * Version name with its first dot removed, e.g. "2.3" becomes "23" and "1.2.3" becomes "12.3";
	 * it stays empty if there is no dot or the lookup throws.
	 */
	String add_str = "";

	/**
	 * Index i of uri_list matches index i of path_list once getPath has run; a camera URI is added
	 * before the shot is taken, so uri_list can be one longer until the next pick.
	 */
	List<Uri> uri_list = new ArrayList<Uri>();
	List<String> path_list = new ArrayList<String>();
	/**
	 * Two preview slots, matching the two-photo limit in onClick.
	 */
	ImageView[] view_list = new ImageView[2];

	protected static final int LINK_RESULTCODE = 0;

	/**
	 * Draft text shared with the draft keys in shared preferences, cleared by publishSuccess.
	 */
	public static String pub_title = "";
	public static String pub_content = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_new);

		try {
			String tmp = Util.getVersionName(this);
			int k = tmp.indexOf(".");
			if (k != -1) {
				add_str = tmp.substring(0, k) + tmp.substring(k + 1);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		initView();
	}

	private void initView() {
		selectButton = (Button) findViewById(R.id.pick_pic);
		uploadButton = (TextView) findViewById(R.id.pub);
		back = (ImageButton) findViewById(R.id.back);
		selectButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);

		view_list[0] = (ImageView) findViewById(R.id.pic_show);
		view_list[1] = (ImageView) findViewById(R.id.pic_show2);

		progressDialog = new ProgressDialog(this);

		// Fixed circle id; circleSelectedPos and getCircleId map ids of this form to list
		// positions.
		qid = "10011";
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.contents);

		up_uid = Util.readSharedPreferences("mama_id", "", PostPublishNew.this);

		// 读取草稿箱内容
		pub_title = Util.readSharedPreferences("pub_title", "", this);
		pub_content = Util.readSharedPreferences("pub_content", "", this);
		title.setText(pub_title);
		content.setText(pub_content);

		// 标题获取焦点
		title.setFocusable(true);
		title.setFocusableInTouchMode(true);
		title.requestFocus();

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToBack();
			}
		});

		// Both fields share one watcher, so any edit stores both texts together.
		content.addTextChangedListener(textWatcher);
		title.addTextChangedListener(textWatcher);

		requestURL = MenuActivity.api_url + "post_one.php";
	}

	/**
	 * Writes the draft on every change, before the edit is finished, so a draft survives leaving
	 * the screen without any save step.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("TAG", "onTextChanged--------------->");
			pub_title = title.getText().toString();
			pub_content = content.getText().toString();
			Util.saveSharedPreferences("pub_title", pub_title,
					PostPublishNew.this);
			Util.saveSharedPreferences("pub_content", pub_content,
					PostPublishNew.this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("TAG", "beforeTextChanged--------------->");
		}

		@Override
		public void afterTextChanged(Editable s) {
			Log.d("TAG", "afterTextChanged--------------->");
		}
	};

	/**
	 * A true flag shows the soft keyboard for the view; false hides it using the view's window
	 * token.
	 */
	public void showInputMethod(Context context, View view, boolean show_type) {
		InputMethodManager im = (InputMethodManager) context
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		if (show_type == true)
			im.showSoftInput(view, 0);
		else
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_pic:
			// A cancelled camera shot leaves its URI in uri_list with no path; with one accepted
			// photo and one cancelled shot the sizes are 2 and 1, so index 1 is dropped before the
			// limit check.
			int uri_length = uri_list.size();
			int path_length = path_list.size();
			if (uri_length != path_length) { // 删除错误的切换图片uri
				if (uri_length == 1)
					uri_list.remove(0);
				else
					uri_list.remove(1);
			}
			if (uri_list.size() >= 2) {
				Toast.makeText(this, "亲，目前只能上传两张图片", Toast.LENGTH_LONG).show();
			} else
				openAddPhoto(); // 选择图片
			break;
		case R.id.pub:
			// An empty stored user id blocks publishing before any field is checked.
			if (Util.readSharedPreferences("mama_id", "", PostPublishNew.this).length() == 0){
				Toast.makeText(this, "数据异常，请重新启动《妈妈厨房》", 2000)
						.show();
				return;
			}

				up_title = title.getText().toString();
				up_content = content.getText().toString();
				// Counts only URIs that getPath resolved to a file path and that passed the
				// extension check.
				final String pic_num = path_list.size() + "";

				// Checks run in order and stop at the first failure: title at least 5 characters,
				// body at least 10, title at most 24.
				if (up_title.length() < 5) {
					Toast.makeText(PostPublishNew.this, "标题至少五个字！",
							Toast.LENGTH_SHORT).show();
					title.setFocusable(true);
					title.requestFocus();
					break;
				} 
				if(up_content.length() < 10){ 
					Toast.makeText(PostPublishNew.this, "内容至少十个字", Toast.LENGTH_SHORT).show(); 
					content.setFocusable(true); 
					content.requestFocus(); 
					break; 
				} 
				if (up_title.length() > 24) { 
					Toast.makeText(this, "标题不能超过24个字", Toast.LENGTH_SHORT) .show(); 
					title.setFocusable(true); 
					title.requestFocus(); 
					break; 
				}

			// Repeating a title that was just sent does nothing, which stops a double tap from
			// sending the same post twice; the handler clears pre_title on failure so the user can
			// retry.
			if (up_title.length() >= 5 && up_content.length() >= 10
					&& !up_title.equals(pre_title)) {
				pre_title = up_title;

				progressDialog.setMessage("正在发布...");
				progressDialog.show();

				// With the fixed qid of 10011 this branch is taken.
				if (Integer.parseInt(qid) < 20000) {
					final Map<String, String> params = new HashMap<String, String>();
					params.put("qid", qid);
					params.put("title", up_title);
					params.put("content", up_content);
					params.put("mama_id", up_uid);
					params.put("site", "2");
					params.put("pic_num", pic_num);
					params.put("cur_version", add_str);
					System.out.println("发帖参数==" + params);

					new Thread(new Runnable() {
						@Override
						public void run() {
							System.out.println("path_list==" + path_list);
							// The network call runs off the UI thread; title and content are
							// copied into the reply so the handler has them with the result.
							JSONObject obj = UploadUtil.upload(requestURL,
									params, path_list);
							Message msg = Message.obtain();
							// what = 1 is the only code the handler acts on; msg.obj is null when
							// the upload produced no JSON.
							msg.what = 1;
							if (obj != null) {
								try {
									obj.put("title", params.get("title"));
									obj.put("content", params.get("content"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							msg.obj = obj;
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
			break;
		}
	}

	/**
	 * Created on the UI thread, so the toasts and the dialog dismiss here run on the thread that
	 * owns them.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int post_id;
			int msg_id;
			switch (msg.what) {
			case 1:
				if (msg.obj == null) {
					pre_title = null;
					Toast.makeText(PostPublishNew.this, "网络异常，请检查网络后重试",
							Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					return;
				}
				post_id = 0;
				msg_id = 0;
				// A reply without data.id leaves post_id at 0, which is treated as failure.
				try {
					post_id = ((JSONObject) msg.obj).getJSONObject("data")
							.getInt("id");
				} catch (Exception e) {
					;
				}
				if (post_id > 0) {
					Toast.makeText(PostPublishNew.this, "发布成功",
							Toast.LENGTH_SHORT).show();
					publishSuccess(post_id, (JSONObject) msg.obj);
				} else {
					pre_title = null;
					// A missing msg_id leaves 0 and falls to the generic failure message.
					try {
						msg_id = ((JSONObject) msg.obj).getInt("msg_id");
					} catch (Exception e) {
						;
					}
					switch (msg_id) {
					case 1:
						Toast.makeText(PostPublishNew.this, "数据异常，请重新启动《妈妈厨房》",
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(PostPublishNew.this, "发布失败，重复提交",
								Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(PostPublishNew.this, "发布失败，您已被禁言",
								Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(PostPublishNew.this, "发布失败,内容中含有敏感词",
								Toast.LENGTH_LONG).show();
						break;
					case 5:
						Toast.makeText(PostPublishNew.this, "发布失败,请稍后重试",
								Toast.LENGTH_LONG).show();
						break;
					case 6:
						Toast.makeText(PostPublishNew.this, "发布失败,请稍后重试",
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(PostPublishNew.this, "发布失败,请稍后重试",
								Toast.LENGTH_LONG).show();
					}
				}
			default:
				break;
			}
			// Runs for every outcome except the null reply, which dismisses the dialog and returns
			// early.
			progressDialog.dismiss();
			super.handleMessage(msg);
		}
	};

	/**
	 * Clears the draft first so the published text is not restored next time, then stores the
	 * current epoch milliseconds as last_action and replaces this screen with the post's detail
	 * screen.
	 */
	private void publishSuccess(int id, JSONObject obj) {
		pub_title = "";
		pub_content = "";

		Util.saveSharedPreferences("pub_title", "", PostPublishNew.this);
		Util.saveSharedPreferences("pub_content", "", PostPublishNew.this);

		if (id > 0) {
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			Util.saveSharedPreferences("last_action",
					curDate.getTime() + "", PostPublishNew.this);

			Intent intent2 = new Intent(this, PostDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("post_id", id + "");
			intent2.putExtras(bundle);
			startActivity(intent2);
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
		} else {
			Toast.makeText(this, "发布失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps a circle id to a list position, e.g. "10002" to 6; an unlisted id gives 0, and a
	 * non-numeric id throws NumberFormatException.
	 */
	private int circleSelectedPos(String cid) {

		int cids = Integer.parseInt(cid);
		int pos = 0;
		switch (cids) {
		case 10001:
			pos = 0;
			break;
		case 10002:
			pos = 6;
			break;
		case 10003:
			pos = 3;
			break;
		case 10004:
			pos = 8;
			break;
		case 10005:
			pos = 2;
			break;
		case 10006:
			pos = 5;
			break;
		case 10007:
			pos = 1;
			break;
		case 10008:
			pos = 7;
			break;
		case 10011:
			pos = 9;
			break;
		case 10013:
			pos = 4;
			break;
		case 10014:
			pos = 10;
			break;
		}
		return pos;
	}

	/**
	 * Inverse of circleSelectedPos, except that positions 4 and 5 and any unlisted position return
	 * the default "10001".
	 */
	private String getCircleId(int pos) {
		String real_qid = "10001";
		switch (pos) {
		case 0:
			real_qid = "10001";
			break;
		case 6:
			real_qid = "10002";
			break;
		case 3:
			real_qid = "10003";
			break;
		case 8:
			real_qid = "10004";
			break;
		case 2:
			real_qid = "10005";
			break;
		case 1:
			real_qid = "10007";
			break;
		case 7:
			real_qid = "10008";
			break;
		case 9:
			real_qid = "10011";
			break;
		case 10:
			real_qid = "10014";
			break;
		}
		return real_qid;
	}

	private void openAddPhoto() { // 选择拍照或相册
		final String[] addPhoto = { "拍照", "相册" };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("选择照片");
		dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Item order follows addPhoto: 0 is the camera, 1 is the gallery.
				if (id == 0) {
					takePhoto(); // 拍照
				} else if (id == 1) {
					pickPhoto(); // 相册
				}
			}
		});
		dialog.show();
	}

	// 拍照
	private void takePhoto() {
		// The camera writes into external media storage, so it needs mounted storage.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			ContentValues values = new ContentValues();

			// Inserting an empty row gives a content URI for the camera to write the full-size
			// image into; the URI is kept even if the shot is later cancelled.
			uri_list.add(getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					uri_list.get(uri_list.size() - 1));
			// Request code 1 is the camera and 2 is the gallery; only the gallery result adds a
			// URI in doPhoto.
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	// 选择相册
	private void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, 2);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			doPhoto(requestCode, data);
			// Resolves every URI again, not just the new one, so the paths and previews are
			// rebuilt from uri_list.
			getPath();
		}

	}

	private void showImageToView(String fileName) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes with subsampling and RGB_565 so the preview uses less memory than a full-size
		// decode.
		options.inTempStorage = new byte[100 * 1024];
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inSampleSize = 5;
		options.inInputShareable = true;
		Bitmap bm = BitmapFactory.decodeFile(fileName, options);

		int degree = Util.readPictureDegree(fileName);
		// Rotation by the degree from Util.readPictureDegree gives a new bitmap, so the old one is
		// recycled.
		if (degree != 0) {
			Bitmap bm_tmp = bm;
			bm = Util.rotaingImageView(degree, bm);
			bm_tmp.recycle();
		}
		// The slot is the current URI count minus one, so with two URIs the bitmap goes into the
		// second view.
		view_list[uri_list.size() - 1].setImageBitmap(bm);
	}

	private void doPhoto(int requestCode, Intent data) {
		// The camera result carries no data URI, because its target URI was already added in
		// takePhoto.
		if (requestCode == 2) {
			Uri uri = data.getData();
			if (uri == null) {
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
			} else {
				uri_list.add(uri);
			}
		}
	}

	private void getPath() {
		// Cleared and refilled in uri_list order so index i stays paired with uri_list index i.
		path_list.clear();
		for (int i = 0; i < uri_list.size(); i++) {
			String uriString = uri_list.get(i).getScheme() + "://"
					+ uri_list.get(i).getAuthority()
					+ uri_list.get(i).getPath();

			// URIs that are not file URIs are looked up through the MediaStore DATA column to get
			// a file path.
			if (uriString.indexOf("file://") == -1) {
				String projection[] = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri_list.get(i), projection, null, null,
						null);
				if (cursor == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					// Stops the loop here, so later URIs get no path on this pass.
					return;
				}

				int columnIndex = cursor
						.getColumnIndexOrThrow(projection[0]);
				cursor.moveToFirst();
				path_list.add(cursor.getString(columnIndex));

				// Below Ice Cream Sandwich the cursor is closed here; otherwise it is left to the
				// activity, which manages cursors from managedQuery.
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cursor.close();
				}
			} else {
				path_list.add(uri_list.get(i).getPath());
			}
			System.out.println("文件格式：" + path_list.get(i));
			// Only .png, .jpg and .gif in all-lower or all-upper case are shown. Rejected paths
			// leave both lists, so they are neither counted nor uploaded.
			if (path_list.get(i) == null
					|| (!path_list.get(i).endsWith(".png")
							&& !path_list.get(i).endsWith(".PNG")
							&& !path_list.get(i).endsWith(".jpg")
							&& !path_list.get(i).endsWith(".JPG")
							&& !path_list.get(i).endsWith(".gif") && !path_list
							.get(i).endsWith(".GIF"))) {
				Toast.makeText(PostPublishNew.this, "选择图片文件不正确",
						Toast.LENGTH_LONG).show();
				path_list.remove(i);
				// Stepping i back keeps the next element, which has shifted down into slot i, from
				// being skipped.
				uri_list.remove(i--);
			} else {
				showImageToView(path_list.get(i));
			}
		}
	}

	/**
	 * The multipart POST lives in UploadUtil.upload.
	 */
	private JSONObject uploadFile(String uploadUrl,
			Map<String, String> map, List<String> path_list) {
		return UploadUtil.upload(uploadUrl, map, path_list);
	}

	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		// The loop runs only while the data is over 200 KB; its first pass uses quality 100, the
		// next 90, and so on, each starting from an empty buffer.
		int options = 100;
		while (baos.toByteArray().length / 1024 > 200) { // 循环判断如果压缩后图片是否大于200kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		System.out.println("压缩：" + baos.toByteArray().length);
		// Decoding the compressed bytes returns a new bitmap with the lossy JPEG quality applied.
		return BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
	}

	//close
	private void goToBack() {//返回事件
		// The back button and the on-screen back arrow both leave through here, so both use the
		// same exit animation.
		finish();
		overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	}

	public void onBackPressed() {//返回事件
		goToBack();
	}
}
