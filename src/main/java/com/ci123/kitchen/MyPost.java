/*
 * Shows the user's own posts in a paged swipe list. A background thread fetches 20 posts per page,
 * sending the stored user_id as the mama_id parameter. Results reach the UI thread through
 * mUIHandler and are appended to the list backing ReplyAdapter, and the footer's more link
 * requests the next page. Swiping a row's right action removes it and sends a delete by post id.
 * Tapping a row opens PostDetail, and the post button opens PostPublishNew. A one-time tip keyed
 * by has_tip2 appears with the first non-empty page.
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

import com.ci123.adapter.ReplyAdapter;
import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;
import com.ci123.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPost extends BaseActivity implements View.OnClickListener {

	private SwipeListView mListView;
	private String url = MenuActivity.api_url+"user_post.php";
	private JSONArray jsonArray;
	private JSONObject jsonObject;
	private ImageButton back, post;
	private TextView more;
	private ImageView ipb;
	private Dialog loadingDialog;
	private Animation progressAnimation;
	private String user_id;
	/**
	 * page starts at 1 and rises by one per more tap; limit is both the requested page size and
	 * the threshold for offering more.
	 */
	private int page=1,limit=20;
	private List<JSONObject> list=new ArrayList<JSONObject>();
	private String hasTip="0";
	private View curView;

	private ReplyAdapter mAdapter;
	
	/**
	 * Main-thread handler: what 1 carries a page of posts, and what 10 means the fetch returned
	 * null.
	 */
	private Handler mUIHandler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		switch(msg.what){
	    		case 1:
	    			try {
						jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			loadList(jsonArray);
					ipb.setVisibility(View.GONE);
					ipb.clearAnimation();
					loadingDialog.dismiss();
					// Exactly limit items (20) means another page may exist, so more is shown;
					// fewer, e.g. 12, hides it.
					if(jsonArray.length() ==limit){
						System.out.println("11");
						more.setVisibility(View.VISIBLE);
					}
					else{
						System.out.println("22");
						more.setVisibility(View.GONE);
					}
					// Notifies after loadList has extended list so the new rows render.
					mAdapter.notifyDataSetChanged();
	    			break;
	    		case 10:
	    			more.setVisibility(View.GONE);
	    			break;
    		}
    	}
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_post);
		loadingDialog = LoadingDialog.createLoadingDialog(MyPost.this);
		progressAnimation = AnimationUtils.loadAnimation(MyPost.this, R.anim.loading_anim);
		user_id = Util.readSharedPreferences("user_id", "", MyPost.this);
		hasTip = Util.readSharedPreferences("has_tip2", "0", MyPost.this);
	
		back = (ImageButton)findViewById(R.id.back);
	    post = (ImageButton)findViewById(R.id.post);
	    back.setOnClickListener(this);
	    post.setOnClickListener(this);
	    loadingDialog.show();
	    initView();
	    getWorkList();
	}
	/**
	 * Hides more while the request runs; the handler shows it again only for a full page.
	 */
	private void getWorkList(){
		more.setVisibility(View.GONE);
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				// For example, page 3 requests user_post.php with mama_id, page=3 and limit=20.
				jsonObject = Util.HttpGetData(url+"?mama_id="+user_id+"&page="+page+"&limit="+limit);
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
	/**
	 * Deletes by post id alone on a background thread and ignores the response; the row is already
	 * gone locally.
	 */
	private void delItem(final String id){
		System.out.println("id=="+id);
		new Thread(new Runnable(){
			@Override
			public void run() {
				Util.HttpGetData(MenuActivity.api_url+"del_post.php?id="+id);
			}
		}).start();
		
	}
	
	private void initView(){
		mListView = (SwipeListView) findViewById(R.id.work_list);
		
		initFooterView();
		
		mAdapter = new ReplyAdapter(this, list);
		
		mAdapter.setOnRightItemClickListener(new ReplyAdapter.onRightItemClickListener() {
			
			@Override
			public void onRightItemClick(View v, int position) {
				// The right action's parent is the row, whose hidden pid text holds the post id.
				View pv = (View) v.getParent();
				TextView itemId = ( TextView ) pv.findViewById(R.id.pid);
				mListView.hiddenRight(pv);
				// position indexes the same list the adapter reads, so removing and then notifying
				// keeps rows and data aligned.
				list.remove(position);
				mAdapter.notifyDataSetChanged();
				delItem(itemId.getText().toString());
			}
		});
		
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grey marks the opened row until onResume turns it white again.
				view.setBackgroundColor(Color.parseColor("#cccccc"));
				curView = view;
	    		TextView postId  = ( TextView ) (view .findViewById(R.id.pid));
	    		Intent intent = new Intent(MyPost.this, PostDetail.class);
	            Bundle bundle = new Bundle();
	            bundle.putString("post_id", postId.getText().toString());
	            intent.putExtras(bundle);
	    		startActivity(intent);
	    		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
			}
	    	
	    });
		
		
	}
	/**
	 * Appends each post object, then picks one outcome. An empty page 1 toasts that there are no
	 * posts, and an empty later page toasts that there are no more. Otherwise, if has_tip2 is
	 * still "0", TipBox is shown once and "1" is saved so later loads skip it.
	 */
	private void loadList(JSONArray data){
		
		try {
		    for(int i=0;i<data.length();i++){
		    	list.add(data.getJSONObject(i));
		    }
		    } catch (Exception e) {
			e.printStackTrace();
		    }
			
			if(data.length() <=0 && page == 1){
				Toast.makeText(MyPost.this, "您还没有发表帖子", 1000).show();
			}else if(data.length() <=0 && page > 1){
				Toast.makeText(MyPost.this, "没有更多了", 1000).show();
			
			}else if(hasTip.equals("0")){
			
			Intent intent = new Intent(this, TipBox.class);
			Bundle bundle = new Bundle();
	        bundle.putInt("id", 1);
	        intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
			Util.saveSharedPreferences("has_tip2", "1", MyPost.this);
			hasTip = "1";
			
			}
			
		}
	/**
	 * Builds the footer with the more link and spinner; it must exist before getWorkList, which
	 * hides more.
	 */
	private void initFooterView(){
		
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(
	            this).inflate(R.layout.list_footer, null);
		mListView.addFooterView(moreView);
		more = (TextView)moreView.findViewById(R.id.more);
		ipb = (ImageView)moreView.findViewById(R.id.ipb);
		more.setOnClickListener(this);
		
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goToBack();
			break;
		case R.id.more:
			// page is raised first so getWorkList builds the next page's URL; the spinner runs
			// until the handler clears it.
			page ++;
			ipb.setVisibility(View.VISIBLE);
			ipb.startAnimation(progressAnimation);
			getWorkList();
			break;
			
		case R.id.post:
			Intent intent = new Intent(this, PostPublishNew.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
			break;
			

		default:
			break;
		}
		
	}
	
	/**
	 * Removes the grey highlight from the row last opened from this list.
	 */
	protected void onResume() {
		super.onResume();
		
		if(curView != null){
			curView.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		
	}


}
