/*
 * Lists the user's message entries, fetched once in onCreate using the stored "mama_id". Entries
 * are drawn as inflated rows in a LinearLayout rather than through an adapter. total starts from
 * the "num" extra given by the launching screen. The server's post_num then replaces it, each
 * opened entry lowers it by one, and clear-all sets it to zero, with the title updated on each
 * change. goToBack returns total to the caller as the "res" extra with result code 1.
 */
package com.ci123.kitchen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMsg extends BaseActivity implements View.OnClickListener {

	
	/**
	 * Unread count shown in the title and handed back to the caller on exit.
	 */
	private int total;
	private TextView title;
	private ImageButton back, delete;
	private Dialog loadingDialog;
	private String url, user_id;
	private JSONObject jsonObject;
	private JSONArray jsonArray;
	private LayoutInflater layoutInflater;
	private LinearLayout msgBox ;
	
	/**
	 * Only what 1 is handled; the 4 sent when the fetch returns null is not matched by any case.
	 */
	private Handler mUIHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
                switch(msg.what){        
                        case 1 :
                        		try {
									jsonArray = ((JSONObject) msg.obj).getJSONArray("post_data");
									total = Integer.parseInt(((JSONObject) msg.obj).getString("post_num")) ;
								} catch (JSONException e) {
									e.printStackTrace();
								}
                        		title.setText("我的消息（"+total+"）");
                        		loadingDialog.dismiss();
                        		// The delete button is shown and rows are built only for a
                        		// non-zero server count; zero shows a toast instead.
                        		if(total != 0){
                        			delete.setVisibility(View.VISIBLE);
                        			UpdateViews(jsonArray);
                        		}else{
                        			Toast.makeText(MyMsg.this, "您当前没有消息！", 1000).show();
                        		}
                                
                                break;
                }
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msg);
		user_id = Util.readSharedPreferences("mama_id", "", MyMsg.this);
		// The query fixes limit=30, so at most 30 entries are requested in this single fetch.
		url = MenuActivity.api_url+"msg_get.php?mama_id="+user_id+"&limit=30&mtypes=msg";
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		loadingDialog = LoadingDialog.createLoadingDialog(MyMsg.this);
		back = (ImageButton)findViewById(R.id.back);
		delete = (ImageButton)findViewById(R.id.delete);
		msgBox = (LinearLayout)findViewById(R.id.msg_box);
		title = (TextView)findViewById(R.id.title);
		back.setOnClickListener(this);
		delete.setOnClickListener(this);
		
		// The caller must pass "num" as a numeric string; it fills the title until the fetch
		// completes.
		final String num = this.getIntent().getExtras().getString("num");
		total = Integer.parseInt(num);
		title.setText("我的消息（"+total+"）");
		loadingDialog.show();
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				jsonObject = Util.HttpGetData(url);
				System.out.println(jsonObject);
				if(jsonObject != null){
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 1;
					mUIHandler.sendMessage(msg);
				}else{
					mUIHandler.sendEmptyMessage(4);
				}
			}
			
		}).start();
		
	}
	
	/**
	 * Clears the box, then walks the array from last to first, so with 3 entries rows are added
	 * for indices 2, 1, 0. Each row's listener captures that entry's post and message ids, which
	 * stay null if parsing that entry fails.
	 */
	private void UpdateViews(JSONArray jsonArray){
		
		msgBox.removeAllViews();
		for (int i = jsonArray.length()-1; i >= 0; i--) {
			View vi = layoutInflater.inflate(R.layout.msg_item, null);
			TextView msgTitle = (TextView)vi.findViewById(R.id.msg_title);
			TextView msgNum = (TextView)vi.findViewById(R.id.msg_num);
			LinearLayout msgItem = (LinearLayout)vi.findViewById(R.id.msg_item);
			String postId = null;
			String msgId = null;
			
			try {
				JSONObject jsonTmp = (JSONObject) jsonArray.get(i);
				msgTitle.setText(jsonTmp.getString("title"));
				msgNum.setText(jsonTmp.getString("news_num"));
				postId = jsonTmp.getString("post_id");
				msgId = jsonTmp.getString("msg_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			msgBox.addView(vi);
			msgItem.setOnClickListener(new MyItemClick(postId, msgId));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			goToBack();
			break;
		// After confirmation, the rows are removed, the count is zeroed and delete is hidden at
		// once. The clear request is then sent in the background with its response ignored.
		case R.id.delete:
			new AlertDialog.Builder(MyMsg.this). 
			setTitle("清除所有消息？").
			setPositiveButton("确定", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					msgBox.removeAllViews();
					total = 0;
					title.setText("我的消息（"+total+"）");
					delete.setVisibility(View.GONE);
					new Thread(new Runnable(){

						@Override
						public void run() {
							Util.HttpGetData(MenuActivity.api_url+"msg_clear.php?mama_id="+user_id+"&site=2&type=1");
							
						}
						
					}).start();
				}
			}).
			setNegativeButton("取消", null).show();  
			break;
		default:
			break;
		}
	}
	
	/**
	 * Per-row listener holding the ids that PostDetail needs to open the entry.
	 */
	public class MyItemClick implements View.OnClickListener{
		
		String postId = null;
		String msgId = null;
		
		public MyItemClick(String postId, String msgId){
			this.postId = postId;
			this.msgId = msgId;
		}

		@Override
		public void onClick(View view) {
			// Opening an entry counts it as read: total drops by one (e.g. 5 becomes 4) and the
			// tapped row's inner layout is hidden.
			total = total-1;
			title.setText("我的消息（"+total+"）");
			view.setVisibility(View.GONE);
			Intent intent = new Intent(MyMsg.this, PostDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("post_id", postId);
			bundle.putString("msg_id", msgId);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
			
		}
		
	}
	
	/**
	 * Passes the current count back with result code 1 before finishing, so the caller can update
	 * its own count.
	 */
	private void goToBack(){
		Intent intent = new Intent();  
        intent.putExtra("res", total);
        setResult(1,intent);  
		finish();
		overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	}
	
	@Override
     public void onBackPressed() {
		goToBack();
     }

}
