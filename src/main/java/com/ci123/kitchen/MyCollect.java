/*
 * Shows the user's saved recipes as a paged swipe list loaded from the server. getWorkList fetches
 * a page on a background thread and hands the JSON to mUIHandler, which appends the rows through
 * loadList and shows the footer's more link only when a full page arrives. Swiping a row and
 * tapping its right-hand button removes it locally and sends the uncollect request; tapping a row
 * opens its detail screen. A static hasChanged flag, when 1 on resume, drops the row last opened.
 */
package com.ci123.kitchen;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.adapter.CollectAdapter;
import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;
import com.ci123.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollect extends BaseActivity implements View.OnClickListener{
	
	private ImageButton back;
	
	private String user_id;
	
	/**
	 * Public static so it can be set from outside; onPause resets it to 0, so only a change made
	 * while another screen is in front counts in onResume.
	 */
	public static int hasChanged = 0;
	/**
	 * Position and view of the row last tapped; curView is greyed on tap and set back to white on
	 * resume.
	 */
	private int cp = -1;
	private View curView;

    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private String url = MenuActivity.api_url + "user_collect_list.php";
    
    /**
     * Page is 1-based and only grows; a returned page of exactly limit rows is taken to mean more
     * may follow.
     */
    private int page = 1;
    private int limit = 20;
    private TextView more;
    private ImageView ipb; //旋转动态图
    private Animation progressAnimation;
    
    private SwipeListView mListView;
    private CollectAdapter mAdapter;
    private Dialog loadingDialog;
    
    private List<JSONObject> list = new ArrayList<JSONObject>();
	/**
	 * "0" until the swipe tip has been shown once; the has_tip preference keeps this across
	 * launches.
	 */
	private String hasTip = "0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect);
		loadingDialog = LoadingDialog.createLoadingDialog(MyCollect.this);
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		user_id = Util.readSharedPreferences("user_id", "", this);
		hasTip = Util.readSharedPreferences("has_tip", "0", this);
		back = (ImageButton) findViewById(R.id.back);
        
		back.setOnClickListener(this);
		
		// Dismissed in mUIHandler when a page of data arrives.
		loadingDialog.show();
		
		initView();
		getWorkList();
	}
	private void initView(){
		mListView = (SwipeListView) findViewById(R.id.work_list);
		initFooterView();

		mAdapter = new CollectAdapter(MyCollect.this, list);
		mAdapter.setOnRightItemClickListener(new CollectAdapter.onRightItemClickListener() {
			@Override
			public void onRightItemClick(View v, int position) {
				// The button's parent is the row view, which holds the food_id text used both to
				// close the swipe and to name the dish to uncollect.
				View pv = (View) v.getParent();
				TextView foodId = (TextView) pv.findViewById(R.id.food_id);
				mListView.hiddenRight(pv);
				
				// The row leaves the list before the request is sent, so the screen updates
				// without waiting for the server.
				list.remove(position);
				
				mAdapter.notifyDataSetChanged();
				
				userCollect(0, foodId.getText().toString());
			}
		});
		
		mListView.setAdapter(mAdapter);
		//click 活动监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				view.setBackgroundColor(Color.parseColor("#cccccc"));
				curView = view;
				cp = position;
				
				// Each row carries its dish id in a food_id text view, passed to the detail screen
				// under the same key.
				TextView foodId = (TextView) view.findViewById(R.id.food_id);
				
				Intent intent = new Intent(MyCollect.this, Detail.class);
				Bundle bundle = new Bundle();
	        	bundle.putString("food_id", foodId.getText().toString());
			    intent.putExtras(bundle);
			    startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
			}
		});
	}
	private void initFooterView(){
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		mListView.addFooterView(moreView);
		more = (TextView) moreView.findViewById(R.id.more);
		ipb = (ImageView) moreView.findViewById(R.id.ipb);
		more.setOnClickListener(this);
	}
	
	/**
     * 收藏
     */
    private void userCollect(final int state, final String foodId){
    	// Sends the collect request on a new thread; the swipe-delete passes state 0.
    	new Thread(new Runnable() {
    		@Override
			public void run() {
				Util.HttpGetData(MenuActivity.api_url + "user_collect.php?user_id=" + MyCollect.this.user_id + "&dish_id=" + foodId + "&state=" + state);
			}
		}).start();
    }

    /**
     * 加载列表
     */
    private void loadList(JSONArray data){
		// Appends every object of data to the shared list; the caller notifies the adapter
		// afterwards.
		try {
			for (int i = 0; i < data.length(); i++) {
				list.add(data.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An empty first page means nothing is saved and an empty later page means the end; a
		// non-empty page shows the swipe tip once and stores has_tip as "1".
		if(data.length() <= 0 && page == 1){
			Toast.makeText(this, "您还没有收藏", 1000).show();
		}else if(data.length() <= 0 && page > 1){
			Toast.makeText(this, "没有更多了", 1000).show();
		}else{
			if(hasTip.equals("0")){
				Intent intent = new Intent(this, TipBox.class);
		    	Bundle bundle = new Bundle();
				bundle.putInt("id", 1);
				intent.putExtras(bundle);
		        startActivity(intent);
		        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
		        Util.saveSharedPreferences("has_tip", "1", this);
		        hasTip = "1";
			}
		}
    }

	private void getWorkList(){
		// The more link stays hidden while the request runs; the handler decides whether to show
		// it again.
		more.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; the result goes to mUIHandler as what 1 with the JSON,
				// or what 10 when the fetch returns null.
				jsonObject = Util.HttpGetData(url + "?user_id=" + user_id + "&page=" + page + "&limit=" + limit);
				if(jsonObject != null){
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 1;
					mUIHandler.sendMessage(msg);
				}else{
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
					jsonArray = ((JSONObject)msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				loadList(jsonArray);
				ipb.setVisibility(View.GONE);
				ipb.clearAnimation();
				loadingDialog.dismiss();
				mAdapter.notifyDataSetChanged();
				// E.g. with limit 20, a page of 20 rows shows more and a page of 13 hides it.
				if(jsonArray.length() == limit){
					more.setVisibility(View.VISIBLE);
				}else{
					more.setVisibility(View.GONE);
				}
				break;
			case 10:
				more.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goToBack();
			break;
		case R.id.more:
			// Advances to the next page before fetching it, with the footer spinner running until
			// the handler hides it.
			page++;
			ipb.setVisibility(View.VISIBLE);
			ipb.startAnimation(progressAnimation);
			getWorkList();
			break;
		}
	}
	
	private void goToBack(){
		finish();
		overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	}
	
	@Override
	public void onBackPressed() {
		goToBack();
	}

	@Override
	public void onPause(){
		super.onPause();
		hasChanged = 0;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(this.curView != null){
			this.curView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		// Removes the row last opened when the flag was raised while another screen was in front.
		if(hasChanged == 1 && curView != null){
			list.remove(cp);
			mAdapter.notifyDataSetChanged();
		}
	}
}
