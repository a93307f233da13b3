/*
 * Shows a paged list of cooking works, either for one dish or for the current user, chosen by the
 * "type" extra. getWorkList fetches one page on a worker thread and posts the JSON to mUIHandler.
 * On the main thread, updateWorkList inflates one row per item and appends it to workList. Rows
 * are never cleared, so each page is added below the ones already shown. The "more" button moves
 * page forward and fetches again, and any failure moves page back so the same page can be retried.
 */
package com.ci123.kitchen;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.imgcase.ImageLoader;
import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkList extends BaseActivity implements View.OnClickListener {
	private TextView more;
	private LinearLayout workList;
	private ImageButton back;
	private ProgressBar pBar;
	private ImageView ipb;
	private TextView title;
	private String user_id,dishId,type;

	private LayoutInflater layoutInflater;
	private ImageLoader imageLoader;
	/**
	 * jsonObject is written on the worker thread and jsonArray on the main thread inside the
	 * handler.
	 */
	private JSONArray jsonArray;
	private JSONObject jsonObject;
	private Dialog loadingDialog;
	private Animation progressAnimation;

	private String url = MenuActivity.api_url + "dish_cook_list.php";

	/**
	 * Pages are 1-based and hold up to limit items, so page 3 asks for items 41 to 60.
	 */
	private int page = 1;
	private int limit = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_list);

		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(this);
		loadingDialog = LoadingDialog.createLoadingDialog(this);
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		user_id = Util.readSharedPreferences("user_id", "", this);
		workList = (LinearLayout) findViewById(R.id.work_list);
		back = (ImageButton) findViewById(R.id.back);
		more = (TextView) findViewById(R.id.more);
		title = (TextView) findViewById(R.id.title);
		ipb = (ImageView) findViewById(R.id.ipb);
		
		dishId = getIntent().getExtras().getString("id");
		type = getIntent().getExtras().getString("type");
		// Only type "2" changes the title. Any other value keeps the layout's title, and a missing
		// "type" extra would fail here.
		if (type.equals("2")) {
			title.setText("我的作品");
		}

		back.setOnClickListener(this);
		more.setOnClickListener(this);
		// The dialog covers only the first load; later pages use the spinning ipb image, and both
		// are cleared by either handler branch.
		loadingDialog.show();
		getWorkList();
	}

	private void getWorkList() {
		// Hidden while a request is in flight so it cannot be tapped twice; only the handler shows
		// it again.
		more.setVisibility(View.GONE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// type "1": works for a dish, otherwise the current user's works
				if (type.equals("1")) {
					jsonObject = Util.HttpGetData(MenuActivity.api_url + "dish_cook_list.php?id="+dishId+"&page="
							+ page + "&limit=" + limit);
				}else {
					jsonObject = Util.HttpGetData(MenuActivity.api_url + "user_cook_list.php?user_id="+user_id+"&page="
							+ page + "&limit=" + limit);
				}
		System.out.println(MenuActivity.api_url + "user_cook_list.php?user_id="+user_id+"&page="
				+ page + "&limit=" + limit);
				System.out.println(jsonObject);
				// A null response is sent as message 10, which gives the page back and shows "more" again.
				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 1;
					mUIHandler.sendMessage(msg);
				} else {
					mUIHandler.sendEmptyMessage(10);
				}

			}
		}).start();
	}

	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				try {
					// A reply without a "data" array is handled like a network failure and goes
					// through case 10.
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					sendEmptyMessage(10);
					break;
				}
				updateWorkList(jsonArray);
				break;
			case 10:
				// Undoes the increment from onClick, e.g. a failed page 2 returns page to 1, so
				// the next tap asks for page 2 again. A failed first load leaves page at 0, so
				// "more" then requests page 1.
				page--;
				ipb.setVisibility(View.GONE);
				ipb.clearAnimation();
				loadingDialog.dismiss();
				more.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	private void updateWorkList(JSONArray array) {
		
		// Both indicators are cleared because either one may be showing, depending on whether this
		// was the first load or a "more" tap.
		ipb.setVisibility(View.GONE);
		ipb.clearAnimation();
		loadingDialog.dismiss();
		System.out.println(array);
		if (array.length() > 0) {

			for (int i = 0; i < array.length(); i++) {
				View vi = layoutInflater.inflate(R.layout.usershow_item, null);
				ImageView head = (ImageView) vi.findViewById(R.id.show_head);
				TextView name = (TextView) vi.findViewById(R.id.show_name);
				ImageView img = (ImageView) vi.findViewById(R.id.show_img);
				TextView age = (TextView) vi.findViewById(R.id.show_age);
				TextView content = (TextView) vi.findViewById(R.id.show_cont);

				// If a field is missing, the row is still added with whatever was set before the
				// exception.
				try {
					JSONObject object = (JSONObject) array.get(i);
					JSONObject user = object.getJSONObject("user");
					imageLoader.DisplayImage(user.getString("avatar"), head, R.drawable.head_default, true, true);
					imageLoader.DisplayImage(object.getString("pic"), img, R.drawable.food_default, false, true);
					name.setText(user.getString("nickname"));
					age.setText(user.getString("age_str"));
					content.setText(object.getString("content"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				workList.addView(vi);

			}
			// a full page means there may be more to load
			if (array.length() == limit) {
				more.setVisibility(View.VISIBLE);
			} else {
				more.setVisibility(View.GONE);
			}
		} else {
			// An empty first page means there are no works at all, and an empty later page means
			// the end was reached; "more" stays hidden either way.
			if (page == 1) {
				Toast.makeText(WorkList.this, "还没有上传过作品！", 1000).show();
			} else {
				Toast.makeText(WorkList.this, "没有更多了！", 1000).show();
			}

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.more:
			// The page is advanced before the fetch and rolled back in case 10 if it fails.
			page = page + 1;
			ipb.setVisibility(View.VISIBLE);
			ipb.startAnimation(progressAnimation);
			getWorkList();
			break;
		case R.id.comment_bg:
			goToBack();
			break;
		case R.id.back:
			goToBack();
			break;
		}
	}

	private void goToBack() {
		finish();
		overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}

	@Override
	public void onBackPressed() {
		goToBack();
	}
}
