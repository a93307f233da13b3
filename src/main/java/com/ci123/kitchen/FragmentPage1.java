/*
 * Drives the app's home page: it shows cached home content at once, signs the device in as a guest
 * when no user id is stored, then loads the user profile, fresh home content and the message
 * count. Background threads do every network call and post the reply to the handler, which updates
 * views on the main thread and starts the next step. A failed guest login is retried, then user
 * info is saved, then the home lists and the side menu are filled. The user and mother ids are
 * static, so they are shared with the rest of the app, and the fetched home data is written to a
 * private file for the next start.
 */
package com.ci123.kitchen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.imgcase.ImageLoader;
import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPage1 extends Fragment implements View.OnClickListener{

	private ImageView head;
	/**
	 * Set from preferences in onCreateView and again by a guest login; used as the mother id in
	 * the message-count request.
	 */
	public static String mama_id;
	public static String user_id;
	/**
	 * Set to 1 when the top picture opens a recipe and reset to 0 on every resume.
	 */
	public static int top = 0;
	
	private TextView age;

	private Activity act;

	/**
	 * Counts guest-login attempts; raised by userLoginFirst and checked by the handler to cap
	 * retries.
	 */
	private int getLoginNum = 0;
	private Toast mToast = null;

	private ImageView menu_head;

	private TextView menu_name;

	public static TextView leftMsgNum;

	private LinearLayout leftSet;
	
	public  ImageLoader imageLoader;

	/**
	 * Day of month seen at the last resume; 0 means none has been recorded yet.
	 */
	private int day = 0;

	private ImageView msgDot;
	
	/**
	 * Passed to the image loader; false only while cached content is drawn in onCreateView.
	 */
	private boolean anim = true;
	
	private android.view.LayoutInflater layoutInflater;
	
	private View rootView = null;
	
	private Dialog loadingDialog;
	
	private ScrollView main;

	private LinearLayout ageBg;

	private FrameLayout headBg;
	
	private WebView webView;
	
	/**
	 * "1" once the message tip has been shown; stored under has_tip5 so the tip appears at most
	 * once.
	 */
	private String hasTip = "0";
	
	
	// 1: login failed, 2: logged in, 3: user info, 4: message count, 10: index data (none when a load failed), 100: avatar bitmap
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:						
				// The toast is made only once for this fragment, so repeated failures do not stack
				// toasts.
				if (mToast == null) {
					mToast = Toast.makeText(act, "网络不给力，请检查网络", 5000);
					mToast.show();
				}
				
				// userLoginFirst raises the counter before each request, so five attempts run:
				// after the fifth failure the counter is 5 and the loading box is closed instead.
				if (getLoginNum < 5) {
					checkLogin();
				} else {
					loadingDialog.dismiss();
				}
				break;
			case 2:
				// The guest login has stored a non-zero user id by now, so this call takes the
				// user-info branch of checkLogin.
				checkLogin();
				break;
			case 3:
				JSONObject infodata = (JSONObject) msg.obj;
				try {					
					// Saved before updateViews runs, because updateViews reads the name, age and
					// avatar back from preferences.
					SaveUserInfo(infodata.getJSONObject("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getIndexViews();
				updateViews();
				updateMsgInfo();					
				break;
			case 4:
				JSONObject msgInfo = (JSONObject) msg.obj;
				String total = null;
				try {
					total = msgInfo.getString("post_num");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (total != null && !total.equals("0")) {
					leftMsgNum.setText(total);
					leftMsgNum.setVisibility(View.VISIBLE);
					msgDot.setVisibility(View.VISIBLE);
					
					// Opens the tip screen the first time a non-zero post count arrives, then
					// records that in memory and in preferences.
					if (hasTip.equals("0")) {
						Intent intent = new Intent(act, TipBox.class);
						Bundle bundle = new Bundle();
						bundle.putInt("id", 2);
						intent.putExtras(bundle);
						act.startActivity(intent);
						act.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
						Util.saveSharedPreferences("has_tip5", "1", act);
						hasTip = "1";
					}
				}
				break;
			case 10:
				JSONObject indexData = (JSONObject) msg.obj;
				try {
					// A failed request (no reply) or a reply without data ends the loading box too.
					JSONObject result = indexData == null || indexData.optJSONObject("data") == null ? null : indexData.getJSONObject("data");
					if (result != null) {				
						// Caches the fresh data so the next onCreateView can draw it without
						// waiting for the network.
						saveJsonData("indexData.txt", result);
						updateIndexViews(result);
					}else {
						loadingDialog.dismiss();
						Toast.makeText(act, "加载信息失败", 1000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				break;	
			case 100:
				Bitmap bitmap = (Bitmap) msg.obj;
				// menu_head is already set here: updateViews assigns it before it starts the
				// thread that posts this message.
				menu_head.setImageBitmap(Util.toRoundCorner(bitmap));
				break;
			}
		}
	};

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across calls; it is detached from its old parent so it can be attached
		// again without being rebuilt or reloaded.
		if (rootView != null) { 
			ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null) {
	            parent.removeView(rootView);
	        }
	        return rootView;
	    }
		
		act = getActivity();
		
		rootView = inflater.inflate(R.layout.fragment_page1, null);
		
		layoutInflater = inflater;
		
		imageLoader = new ImageLoader(act.getApplicationContext());
		
		loadingDialog = LoadingDialog.createLoadingDialog(act);	
		
		main = (ScrollView) rootView.findViewById(R.id.main);
		
		user_id = Util.readSharedPreferences("user_id", "", act);
		
		mama_id = Util.readSharedPreferences("mama_id", "", act);		
		
		hasTip = Util.readSharedPreferences("has_tip5", "0", act);
		
		webView = (WebView) rootView.findViewById(R.id.webview);
		
		// Cached content is shown right away without image animation; with no cache (first run or
		// unreadable file) the loading box stays up until a reply or a failure arrives.
		JSONObject indexData = readJsonData("indexData.txt");
		if (indexData != null) {
			anim = false;
			updateIndexViews(indexData);
		}else {
			loadingDialog.show();
		}
		// Later refreshes from the network animate their images again.
		anim = true;
		checkLogin();
		
		return rootView;
	}
	
	
	
	private void getIndexViews() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject infodata = Util.HttpGetData(MenuActivity.api_url
						+ "index_user.php?user_id=" + user_id + "&v=1");
				if (infodata != null) {
					Message msg = Message.obtain();
					msg.obj = infodata;
					msg.what = 10;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(10);
				}
			}
		}).start();
	}



	/**
	 * Fills the home page from the reply's data object and is called both for cached and for fresh
	 * data. Keys are read one by one inside one try block, so a missing key stops the steps after
	 * it: the arrays stay null and their lists are cleared but left empty, and topId stays empty.
	 */
	private void updateIndexViews(JSONObject result) {
		
		loadingDialog.dismiss();
		
		DisplayMetrics metric =  new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// The top picture is scaled to two thirds of the screen width, e.g. 1080 pixels wide gives
		// 720 high.
		int height = 2*width/3;
		
		ImageView topPic = (ImageView) rootView.findViewById(R.id.top_bg);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		topPic.setLayoutParams(lp);
		topPic.setScaleType(ImageView.ScaleType.FIT_XY);
		
		TextView notice = (TextView) rootView.findViewById(R.id.notice); 
		
		TextView todayTitle = (TextView) rootView.findViewById(R.id.today_title);
		TextView todayCont = (TextView) rootView.findViewById(R.id.today_cont);
		TextView stageStr = (TextView) rootView.findViewById(R.id.stage_str);
		ImageView todayPic = (ImageView) rootView.findViewById(R.id.today_pic);
		LinearLayout linear0 = (LinearLayout) rootView.findViewById(R.id.linear0);
		
		JSONArray item1Object = null;
		JSONArray item2Object = null;
		
		String topId = "";
		
		try {
			JSONObject item0Object = result.getJSONObject("today_recommend");
			
			item1Object = result.getJSONArray("stage_recommend");
			item2Object = result.getJSONArray("post_recommend");
			topId = result.getString("top_id");
			
			notice.setText(result.getString("notice"));
			todayTitle.setText(item0Object.getString("title"));
			todayCont.setText(item0Object.getString("content"));
			stageStr.setText(result.getString("stage_str") + "食谱");
			imageLoader.DisplayImage(result.getString("top_pic"), topPic, R.drawable.food_default, false, anim);
			imageLoader.DisplayImage(item0Object.getString("pic"), todayPic, R.drawable.food_default, false, anim);
			linear0.setOnClickListener(new Item1Click(item0Object.getString("id")));
			
			// An empty notice hides the notice box and the line below it.
			if (result.getString("notice").equals("")) {
				FrameLayout noticeBox = (FrameLayout) rootView.findViewById(R.id.notice_box);
				TextView todayLine = (TextView) rootView.findViewById(R.id.today_line);
				noticeBox.setVisibility(View.GONE);
				todayLine.setVisibility(View.GONE);
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		final String topId2 = topId;
		topPic.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				top = 1;
				Intent intent = new Intent(act, Detail.class);
				Bundle bundle = new Bundle();
				bundle.putString("food_id", topId2);
				intent.putExtras(bundle);
				act.startActivity(intent);
				act.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
			}
		});
		
		LinearLayout indexItem1 = (LinearLayout) rootView.findViewById(R.id.index_item1); 
		LinearLayout indexItem2 = (LinearLayout) rootView.findViewById(R.id.index_item2);
		
		// Cleared first so that a refresh replaces the lists rather than appending a second copy.
		indexItem1.removeAllViews();
		indexItem2.removeAllViews();
		
		View vi;
		if (item1Object != null) {
			for (int i = 0; i < item1Object.length(); i++) {
				vi = layoutInflater.inflate(R.layout.index_item1, null);
				
				ImageView item1Pic = (ImageView) vi.findViewById(R.id.item1_pic);
				TextView item1Title = (TextView) vi.findViewById(R.id.item1_title);
				TextView item1Cont = (TextView) vi.findViewById(R.id.item1_cont);
				LinearLayout linear1 = (LinearLayout) vi.findViewById(R.id.Linear1);
				TextView line1 = (TextView) vi.findViewById(R.id.item1_line);
				
				try {
					JSONObject jsonTmp = item1Object.getJSONObject(i);
					imageLoader.DisplayImage(jsonTmp.getString("pic"), item1Pic, R.drawable.food_default2, false, true);
					item1Title.setText(jsonTmp.getString("title"));
					item1Cont.setText(jsonTmp.getString("content"));
					linear1.setOnClickListener(new Item1Click(jsonTmp.getString("id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The last item hides its divider line.
				if (i == item1Object.length()-1) {
					line1.setVisibility(View.GONE);
				}
				
				indexItem1.addView(vi);
			}
		}
		
		if (item2Object != null) {
			for (int i = 0; i < item2Object.length(); i++) {
				vi = layoutInflater.inflate(R.layout.index_item2, null);
				
				ImageView item2Pic = (ImageView) vi.findViewById(R.id.item2_pic);
				TextView item2Title = (TextView) vi.findViewById(R.id.item2_title);
				TextView item2Name = (TextView) vi.findViewById(R.id.item2_name);
				TextView item2Time = (TextView) vi.findViewById(R.id.item2_time);
				LinearLayout linear2 = (LinearLayout) vi.findViewById(R.id.Linear2);
				TextView line2 = (TextView) vi.findViewById(R.id.item2_line);				
				try {
					JSONObject jsonTmp = item2Object.getJSONObject(i);
					imageLoader.DisplayImage(jsonTmp.getString("avatar"), item2Pic, R.drawable.head_default, false, true);
					item2Title.setText(jsonTmp.getString("title"));
					item2Name.setText(jsonTmp.getString("nickname"));
					item2Time.setText(jsonTmp.getString("dated"));
					linear2.setOnClickListener(new Item2Click(jsonTmp.getString("id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (i == item2Object.length()-1) {
					line2.setVisibility(View.GONE);
				}
				
				indexItem2.addView(vi);
			}
		}
		
		// The scroll view is shown only once content has been drawn.
		main.setVisibility(View.VISIBLE);
		
	}


	/**
	 * An empty user id or "0" means no account yet, so a guest login is run on a worker thread;
	 * otherwise the stored user's info is fetched.
	 */
	private void checkLogin() {
		if (user_id.length() == 0 || user_id.equals("0")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					userLoginFirst();
				}
			}).start();

		} else {
			updateUserInfo();
		}
	}

	private void updateUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject infodata = Util.HttpGetData(MenuActivity.api_url
						+ "user_start.php?user_id=" + user_id);
				if (infodata != null) {
					Message msg = Message.obtain();
					msg.obj = infodata;
					msg.what = 3;
					handler.sendMessage(msg);
				} else {
					// A failed user-info request posts what 10 with no object, which closes the
					// loading box and shows the load-failed toast.
					handler.sendEmptyMessage(10);
				}
			}
		}).start();
	}
	
	/**
	 * The message count is fetched with the mother id; a failed request posts nothing, so the
	 * count and dot keep their state.
	 */
	private void updateMsgInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				JSONObject infodata = Util.HttpGetData(MenuActivity.api_url
						+ "msg_get.php?mama_id=" + mama_id + "&limit=30&mtypes=msg");
				if (infodata != null) {
					Message msg = Message.obtain();
					msg.obj = infodata;
					msg.what = 4;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Runs on a worker thread and signs in with the phone's device and subscriber ids. A uid of
	 * "0", a failed request or a missing key posts what 1 for a retry; success stores the user id
	 * and login value and posts what 2.
	 */
	private void userLoginFirst() {
		TelephonyManager tm = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id = tm.getDeviceId();
		String sim_id = tm.getSubscriberId();
		getLoginNum++;
		JSONObject json = Util.HttpGetData(MenuActivity.api_url
				+ "visit_login.php?type=61&mobile_id=" + device_id + "&sim_id="
				+ sim_id);

		if (json == null || json.equals("")) {
			handler.sendEmptyMessage(1);
		} else {
			try {
				user_id = json.getString("uid");
				// Held only in the static field here; it is written to preferences later by
				// SaveUserInfo.
				mama_id = json.getString("mama_id");
				if (user_id.equals("0")) {
					handler.sendEmptyMessage(1);
				} else {
					Util.saveSharedPreferences("user_id", user_id, act);
					Util.saveSharedPreferences("login", json.getString("login"), act);					
					handler.sendEmptyMessage(2);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}
		}
	}

	
	/**
	 * Stores the profile fields in preferences in a fixed order; a missing key ends the try block,
	 * so the fields before it are kept and the ones after it are not written.
	 */
	private void SaveUserInfo(JSONObject infodata) {
		if (infodata != null) {
			try {
				// 将用户信息保存到本地

				webView.loadUrl("http://www.cookbook.example/yunqi/chufang/sub/setcookie.php?uid="+ infodata.getString("o_user_id"));
				
				Util.saveSharedPreferences("user_id", infodata.getString("id"), act);
				Util.saveSharedPreferences("mama_id", infodata.getString("o_user_id"), act);
				Util.saveSharedPreferences("nickname", infodata.getString("nickname"), act);
				Util.saveSharedPreferences("birthday", infodata.getString("birthday"), act);
				Util.saveSharedPreferences("sex", infodata.getString("sex"), act);
				Util.saveSharedPreferences("dated", infodata.getString("dated"), act);
				Util.saveSharedPreferences("lastdated", infodata.getString("lastdated"), act);
				Util.saveSharedPreferences("head", infodata.getString("avatar"), act);
				Util.saveSharedPreferences("stage_id", infodata.getString("age_type"), act);
				Util.saveSharedPreferences("mama_birthday", infodata.getString("mother_birthday"), act);
				Util.saveSharedPreferences("age_str", infodata.getString("age_str"), act);
				Util.saveSharedPreferences("ca_id", infodata.getString("a_id"), act);
			} catch (JSONException e) {
			}
		}
	}
	
	private void updateViews() {
		head = (ImageView) rootView.findViewById(R.id.my_head);
		age = (TextView) rootView.findViewById(R.id.age);
		// The side-menu views are looked up in the hosting activity, not in this fragment's
		// layout.
		menu_head = (ImageView) act.findViewById(R.id.menu_head);
		menu_name = (TextView) act.findViewById(R.id.menu_name);
		leftMsgNum = (TextView) act.findViewById(R.id.left_msg_num);
		leftSet = (LinearLayout) act.findViewById(R.id.left_set);
		ageBg = (LinearLayout) rootView.findViewById(R.id.age_bg);
		headBg = (FrameLayout) rootView.findViewById(R.id.head_bg);

		msgDot = (ImageView) act.findViewById(R.id.msg_dot);

		final String head_str = Util.readSharedPreferences("head", "", act);
		String age_str = Util.readSharedPreferences("age_str", "", act);
		String name_str = Util.readSharedPreferences("nickname", "", act);
		
		ageBg.setVisibility(View.VISIBLE);
		headBg.setVisibility(View.VISIBLE);
		
		// The avatar is loaded twice: through the image loader for the page, and as a raw bitmap
		// that the handler rounds for the side menu.
		imageLoader.DisplayImage(head_str, head, R.drawable.head_default, true, true);
		new Thread(new Runnable() {			
			@Override
			public void run() {
				Bitmap bitmap = Util.getHttpBitmap(head_str);
				if (bitmap != null) {
					Message msg = Message.obtain();
					msg.obj = bitmap;
					msg.what = 100;
					handler.sendMessage(msg);
				}
			}
		}).start();
		age.setText(age_str);
		menu_name.setText(name_str);

		menu_head.setOnClickListener(this);
		leftSet.setOnClickListener(this);
		head.setOnClickListener(this);
		ageBg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The avatar, menu avatar and age box all open user settings, the settings row opens app
		// settings, and all use request code 1.
		switch (v.getId()) {
		case R.id.menu_head:
			intent = new Intent(act, UserSet.class);
			startActivityForResult(intent, 1);
			act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			break;
		case R.id.my_head:
			intent = new Intent(act, UserSet.class);
			startActivityForResult(intent, 1);
			act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			break;
		case R.id.left_set:
			intent = new Intent(act, AppSet.class);
			startActivityForResult(intent, 1);
			act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			break;
		case R.id.age_bg:
			intent = new Intent(act, UserSet.class);
			startActivityForResult(intent, 1);
			act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from either settings screen with res set to 1 means the profile
		// changed, so the user info and home content are fetched again.
		if (resultCode == 1) {
			switch (requestCode) {
			case 1:
				Bundle extras = data.getExtras();
				int changed = extras.getInt("res");
				if (changed == 1){
					updateUserInfo();
					getIndexViews();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Overwrites the file in private app storage with the JSON text; write errors are only logged.
	 */
	private void saveJsonData(String fileName, JSONObject info) {
		if (info != null) {
			FileOutputStream outputStream;
			try {
				outputStream = act.openFileOutput(fileName, Context.MODE_PRIVATE);
				outputStream.write(info.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file in 3 KB chunks and parses it; a missing file or bad JSON returns null.
	 */
	private JSONObject readJsonData(String fileName) {
		FileInputStream inputStream;
		try {
			inputStream = act.openFileInput(fileName);
			byte[] bytes = new byte[3*1024];
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

			int len;
			while ((len = inputStream.read(bytes)) != -1) {
				arrayOutputStream.write(bytes, 0, len);
			}
			inputStream.close();
			arrayOutputStream.close();

			String result = new String(arrayOutputStream.toByteArray());
			
			try {
				return new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		top = 0;
		Calendar c = Calendar.getInstance();
		int day2 = c.get(Calendar.DAY_OF_MONTH);
		// The first resume only records the day; a later resume on another day of the month runs
		// the login check again, e.g. 14 then 15 reloads the content.
		if (day == 0 ) {
			day = day2;
		}else if (day2 != day) {
			checkLogin();	
			day = day2;
		}
	}
	
	/**
	 * Opens the recipe detail screen for the food id given when the row was built.
	 */
	public class Item1Click implements View.OnClickListener {
		
		String foodId = null;
		
		
		public Item1Click(String foodId) {
			this.foodId = foodId;
		}				
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(act, Detail.class);
			Bundle bundle = new Bundle();
			bundle.putString("food_id", foodId);
			intent.putExtras(bundle);
			act.startActivity(intent);
			act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
		}
	}
	
	/**
	 * Opens the post detail screen for the post id given when the row was built.
	 */
	public class Item2Click implements View.OnClickListener {

		String pId = null;	
		
		public Item2Click(String pId) {
			this.pId = pId;
		}
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(act, PostDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("post_id", pId);
			intent.putExtras(bundle);
			act.startActivity(intent);
			act.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
		}

	}
		
}
