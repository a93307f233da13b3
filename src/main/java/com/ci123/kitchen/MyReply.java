/*
 * Shows the signed-in user's forum replies as a paged list, fetching each page of JSON on a
 * background thread and passing it to the UI thread through a Handler. onCreate reads the user id
 * from shared preferences, shows a loading dialog, builds the list with a footer holding a "more"
 * link and a spinner, then requests page 1. Each result is appended to the list backing the
 * adapter, and the server's next_page field decides whether the footer link is shown. Tapping
 * "more" bumps the page and fetches again. Tapping a row opens that post's detail screen and greys
 * the row until the activity resumes.
 */
package com.ci123.kitchen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.adapter.ReplyAdapter;
import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReply extends Activity implements OnClickListener {

	private ImageButton back, post;
	private ImageView ipb;
	private TextView more;
	
	private ListView mListView;
	private View curView;
	private ReplyAdapter mAdapter;
	private JSONObject jsonObject;
	private JSONArray jsonArray;
	/**
	 * getWorkList appends user_id, page and limit to this endpoint as query parameters.
	 */
	private String user_id, url = MenuActivity.api_url+"user_bbs_reply_list.php";
	private Dialog loadingDialog;
	private Animation progressAnimation;
	/**
	 * page is 1-based and only grows; limit is rows per request, so page 3 with limit 20 asks for
	 * the server's third batch of 20.
	 */
	private int page = 1, limit = 20;
	/**
	 * The adapter is given this same list, and pages are only ever appended to it, so it holds
	 * every row loaded so far.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_reply);
		
		loadingDialog = LoadingDialog.createLoadingDialog(this);
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		user_id = Util.readSharedPreferences("user_id", "", this);
		
		back = (ImageButton)findViewById(R.id.back);
		post = (ImageButton)findViewById(R.id.post);
		back.setOnClickListener(this);
		post.setOnClickListener(this);

		loadingDialog.show();
		// initView has to run before getWorkList, because it creates the footer's more view that
		// getWorkList hides.
		initView();
		getWorkList();
	}

	private void initFooterView(){
		LinearLayout moreView =  (LinearLayout)LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		mListView.addFooterView(moreView);
		more = (TextView)moreView.findViewById(R.id.more);
		ipb = (ImageView)moreView.findViewById(R.id.ipb);
		more.setOnClickListener(this);
	}
	
	private void getWorkList(){
		// The link is hidden while a request is in flight so it cannot be tapped again; the
		// handler decides whether to show it afterwards.
		more.setVisibility(View.GONE);
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Runs off the main thread, so the result reaches the views only through
				// mUIHandler.
				jsonObject = Util.HttpGetData(url+"?user_id="+user_id+"&page="+page+"&limit="+limit);
				if(jsonObject != null){
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 1;
					mUIHandler.sendMessage(msg);
				}else{
					// A null response sends code 10, which only hides the footer link and adds no
					// rows.
					mUIHandler.sendEmptyMessage(10);
				}
			}
		}).start();
	}
	
	private void initView(){
		mListView = (ListView)findViewById(R.id.work_list);
		initFooterView();
		mAdapter = new ReplyAdapter(this, list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grey marks the tapped row; onResume turns it white again when the user comes
				// back.
				view.setBackgroundColor(Color.parseColor("#cccccc"));
				curView = view;
				TextView postId = (TextView) view.findViewById(R.id.pid);
				Intent intent = new Intent(MyReply.this, PostDetail.class);
				Bundle bundle = new Bundle();
				// The post id is read from the row's pid text as the adapter rendered it.
				bundle.putString("post_id", postId.getText().toString());
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			}
		});
	}
	
	// 1: a page of data arrived, 10: the request failed
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1:
				// Starts at 0, so a missing or unparsable next_page hides the footer link.
				int next_page = 0;
				try {
					jsonArray = ((JSONObject)msg.obj).getJSONArray("data");
					next_page  = ((JSONObject)msg.obj).getInt("next_page");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadList(jsonArray);
				ipb.setVisibility(View.GONE);
				ipb.clearAnimation();
				loadingDialog.dismiss();
				// A flag of 1 means the server has another page. For example, next_page 1 shows
				// "more", and 0 hides it.
				if(next_page==1){
					System.out.println("11");
					more.setVisibility(View.VISIBLE);
				}else{
					System.out.println("22");
					more.setVisibility(View.GONE);
				}
				
				mAdapter.notifyDataSetChanged();
				break;
			case 10:
				System.out.println("10");
				more.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	private void loadList(JSONArray data) {
		try {
			for(int i=0;i<data.length();i++){
				list.add(data.getJSONObject(i));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty first page means the user has no replies, while an empty later page means the
		// end was reached; each case gets its own toast.
		if(data.length()<=0&&page==1){
			Toast.makeText(this, "您还没有 回帖", 1000).show();
		}else if(data.length()<=0&&page>1){
			Toast.makeText(this, "没有更多了", 1000).show();
		}
	}

	private void goToBack() {
		finish();
		overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	}

	@Override
	public void onBackPressed() {
		goToBack();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			goToBack();
			break;
		case R.id.more:
			// The page is incremented before the request, so the URL asks for the next batch.
			page++;
			ipb.setVisibility(View.VISIBLE);
			ipb.startAnimation(progressAnimation);
			getWorkList();
			break;
		case R.id.post:
			Intent intent = new Intent(this, PostPublishNew.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(curView!=null){
			curView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
	}
}
