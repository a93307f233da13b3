/*
 * Lets the user publish a photo of a cooked dish with a short text, optionally posting it to
 * WeChat moments first. onCreate shows the image from the file path in the intent and wires the
 * buttons. A valid submit shows a progress dialog and then either shares through the Umeng
 * service, whose completion callback starts the upload, or uploads directly. uploadWork posts user
 * id, dish id, text and image on a worker thread and reports back through handler, which closes
 * the screen on success.
 */
package com.ci123.kitchen;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.util.UploadUtil;
import com.ci123.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadProduction extends BaseActivity {
	private ImageButton back;
	private ImageView img,shareImg;
	private TextView upload;
	private EditText uploadBox;
	private String user_id,dishId;
	private String img_uri;
	private ProgressDialog progressDialog;

	UMSocialService mController;
	
	/**
	 * Filled once in onCreate with the single image path from the intent, then handed whole to
	 * UploadUtil.upload as the files to send.
	 */
	List<String> path_list = new ArrayList<String>();
	// 1 when the work should also be shared to WeChat moments
	private int isShare = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_production);
		
		mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		progressDialog = new ProgressDialog(this);
		back = (ImageButton) findViewById(R.id.back);
		img = (ImageView) findViewById(R.id.upload_img);
		shareImg = (ImageView)findViewById(R.id.share_img);
		upload = (TextView) findViewById(R.id.upload_pub);
		uploadBox = (EditText) findViewById(R.id.upload_box);

		user_id = Util.readSharedPreferences("user_id", "", this);
		// Both extras are read without a null check, so the starting intent must carry a bundle
		// with "img" (a local file path) and "id".
		img_uri = getIntent().getExtras().getString("img");
		dishId = getIntent().getExtras().getString("id");
		path_list.add(img_uri);
		System.out.println(img_uri);
		// Kept final so the upload click listener can hand the same decoded image to the share.
		final Bitmap bitmap = BitmapFactory.decodeFile(img_uri);
		img.setImageBitmap(bitmap);

		upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String content = uploadBox.getText().toString().trim();
				// The text is trimmed first, so whitespace alone counts as empty and shows the
				// empty-content toast.
				if (content.length() > 0 && path_list.size() > 0) {
					progressDialog.setMessage("正在发布...");
					progressDialog.show();
					if (isShare==1) {
						// share first, the upload starts once the share completes
						shareToWXCircle(content, bitmap);
					}else {
						uploadWork(content);
					}
					
				}else {
					if (path_list.size() < 1) {
						Toast.makeText(UploadProduction.this, "上传图片不存在！请后退重试！", 1000).show();
					}else {
						Toast.makeText(UploadProduction.this, "内容不能为空！", 1000).show();
						// Makes the box focusable again and opens the keyboard so the user can
						// type straight away.
						uploadBox.setFocusable(true);
						uploadBox.setFocusableInTouchMode(true);
						uploadBox.requestFocus();
						Util.inputState(UploadProduction.this, uploadBox, true);
					}
					
				}

			}

		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToBack();
			}
		});
		
		shareImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips isShare between 0 and 1 and swaps the icon to match, so the icon always
				// shows the current choice.
				if (isShare == 0) {
					shareImg.setBackgroundResource(R.drawable.quan2);
					isShare = 1;
				}else {
					shareImg.setBackgroundResource(R.drawable.quan1);
					isShare = 0;
				}
				
			}
		});

	}
	/**
	 * Only a null result counts as failure: any non-null JSON sends message 1, whatever the server
	 * put in it.
	 */
	private void uploadWork(final String content) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", user_id);
		params.put("dish_id", dishId);
		params.put("content", content);
		System.out.println("发帖参数=="+params);

		new Thread(new Runnable() {

			@Override
			public void run() {
				System.out.println("path_list==" + path_list);
				JSONObject object = UploadUtil.upload(MenuActivity.api_url+ "post_cook.php", params, path_list);
				if (object != null) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(10);
				}

			}
		}).start();
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and the dialog
	 * posted from the worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				// Set before closing so Detail can tell that its works have changed.
				Detail.hasChanged=1;
				Toast.makeText(UploadProduction.this, "上传成功！", 1000).show();
				 goToBack();
				break;
			case 10:
				progressDialog.dismiss();
				Toast.makeText(UploadProduction.this, "网络异常，请检查网络后重试", 1000).show();
				break;
			}
		}
	};
	/**
	 * The share shows the same bitmap, the user's text as body and a link built from user_id and
	 * dishId.
	 */
	public void shareToWXCircle(final String msg,Bitmap bitmap) {
		String appID = "YOUR_WECHAT_APP_ID";
		String contentUrl = "http://app.example/yunqi/m/download/chufang/share.php?user_id=" + user_id
				+ "&dish_id=" + dishId + "&page_id=2&plat_id=2";
		mController.getConfig().supportWXCirclePlatform(this, appID,contentUrl);
		UMImage logo = new UMImage(this, bitmap);
		CircleShareContent circleMedia = new CircleShareContent(logo);
		circleMedia.setShareContent(msg);
		circleMedia.setTitle("我的作品");
		mController.setShareMedia(circleMedia);
		
		mController.directShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener(){
			

			@Override
			public void onStart() {


			}

			// The upload starts here whatever stCode reports, so the work is published even if the
			// share itself did not succeed.
			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode,
					SocializeEntity entity) {
				uploadWork(msg);
				
			}
			
		});
		
		
	}

	/**
	 * finish comes first and the fade is applied to that exit; the back button, the back key and a
	 * successful upload all leave through here.
	 */
	private void goToBack() {
		finish();
		overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}

	@Override
	public void onBackPressed() {
		goToBack();
	}
}
