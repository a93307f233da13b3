/*
 * Lists and posts comments for one dish, chosen by the intent extras "type" and "id". In "single"
 * mode the list is hidden and the input box is focused, so the screen only posts. In other modes
 * it loads dish_reply_list.php page by page, 20 at a time, on a worker thread and appends one
 * inflated row per comment through mUIHandler. Posting sends the content through UploadUtil on
 * another thread and reports to handler. On success, handler flags Detail.hasChanged and then
 * either closes the screen or puts the new comment at the top. page is shared state: "more" raises
 * it before a fetch, and a failed fetch lowers it.
 */
package com.ci123.kitchen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.imgcase.ImageLoader;
import com.ci123.util.LoadingDialog;
import com.ci123.util.UploadUtil;
import com.ci123.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends BaseActivity implements View.OnClickListener {

	private ImageButton back;
	private TextView more,commentBg,commentPub;
	private EditText commentBox;
	private ScrollView commentSv;
	private LinearLayout commentList,commentTop;
	private ImageView ipb;
	private Animation progressAnimation;
	
	private JSONObject jsonObject;
	private JSONArray jsonArray;
	/**
	 * Only the base address; getCommentList appends id, page and limit.
	 */
	private String url = MenuActivity.api_url+"dish_reply_list.php";
	private String user_id,head_str,name_str,age_str,type,dishId;
	/**
	 * page is 1-based. limit also decides paging: a reply holding exactly limit items shows
	 * "more".
	 */
	private int page = 1,limit = 20;
	private LayoutInflater layoutInflater;
	private ImageLoader imageLoader;
	private Dialog loadingDialog;
	private ProgressDialog progressDialog;
	
	/**
	 * Handles list loading: 1 carries a page of JSON, 10 means the request returned null or a reply
	 * without data: the page is given back and "more" asks for it again.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// If "data" is missing or is not an array, message 10 is queued on this same
					// handler, so parse failures share the network-failure path, including the
					// page rollback.
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					sendEmptyMessage(10);
					break;
				}
				updateCommentList(jsonArray);
				break;
			case 10:
				// Example: "more" raised page from 2 to 3 and the fetch failed, so page returns to
				// 2 and the next tap asks for 3 again.
				page--;
				ipb.setVisibility(View.GONE);
				ipb.clearAnimation();
				loadingDialog.dismiss();
				more.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives posting results: 1 after a reply with ret 1, 11 for a null reply or any other ret.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressDialog.dismiss();
				Toast.makeText(CommentList.this, "评论成功！", 1000).show();
				// A static flag set for Detail to read; this screen never calls setResult.
				Detail.hasChanged = 1;
				if(type.equals("single")){
					goToBack();
				}else{
					// Builds the new row from the cached profile fields and the input text instead
					// of reloading, and inserts it at index 0 so it sits above the loaded
					// comments. The text must be read before the box is cleared below.
					View vi = layoutInflater.inflate(R.layout.usertalk_item, null);
					ImageView head = (ImageView) vi.findViewById(R.id.talk_head);
					TextView name = (TextView) vi.findViewById(R.id.talk_name);
					TextView dated = (TextView) vi.findViewById(R.id.talk_date);
					TextView age = (TextView) vi.findViewById(R.id.talk_age);
					TextView content = (TextView) vi.findViewById(R.id.talk_cont);
					imageLoader.DisplayImage(head_str, head, R.drawable.head_default, true, true);
					name.setText(name_str);
					age.setText(age_str);
					dated.setText("刚刚");
					content.setText(commentBox.getText().toString().trim());
					commentList.addView(vi, 0);
					commentBox.setText("");
					commentBox.clearFocus();
					Util.inputState(CommentList.this, commentBox, false);
				}
				break;
			case 10:
				progressDialog.dismiss();
				Toast.makeText(CommentList.this, "网络异常，请检查网络后重试", 1000).show();
				break;
			case 11:
				progressDialog.dismiss();
				Toast.makeText(CommentList.this, "发布失败！", 1000).show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_list);
		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(this);
		progressDialog = new ProgressDialog(this);
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		user_id = Util.readSharedPreferences("user_id", "", this);
		name_str=Util.readSharedPreferences("nickname", "", this);
		head_str=Util.readSharedPreferences("head", "", this);
		age_str=Util.readSharedPreferences("age_str", "", this);
		commentList = (LinearLayout)findViewById(R.id.comment_list);
		commentTop = (LinearLayout)findViewById(R.id.top);
		commentSv = (ScrollView)findViewById(R.id.comment_sv);
		commentPub = (TextView)findViewById(R.id.comment_pub);
		commentBg = (TextView)findViewById(R.id.comment_bg);
		commentBox = (EditText)findViewById(R.id.comment_box);
		back = (ImageButton)findViewById(R.id.back);
		more = (TextView)findViewById(R.id.more);
		ipb = (ImageView)findViewById(R.id.ipb);
		loadingDialog = LoadingDialog.createLoadingDialog(this);
		// Both extras are expected; if "type" is missing, the equals call below throws.
		type = getIntent().getExtras().getString("type");
		dishId = getIntent().getExtras().getString("id");
		// In single mode no list is fetched and loadingDialog is never shown.
		if(type.equals("single")){
			commentTop.setVisibility(View.GONE);
			commentSv.setVisibility(View.GONE);
			commentBg.setVisibility(View.VISIBLE);
			commentBox.setFocusable(true);  
			commentBox.setFocusableInTouchMode(true);  
			commentBox.requestFocus();
		}else{
			// The dialog is dismissed either by updateCommentList or by case 10 of mUIHandler.
			loadingDialog.show();
			getCommentList();
		}
		
		back.setOnClickListener(this);
		more.setOnClickListener(this);
		commentBg.setOnClickListener(this);
		commentPub.setOnClickListener(this);
	}
	
	/**
	 * 获取评论列表
	 */
	private void getCommentList() {
		// Hidden while a request is in flight so it cannot be tapped twice; it reappears after a
		// full page or after a failure.
		more.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {	
				// page is read when the thread runs. Example: the second page requests
				// id=<dish>&page=2&limit=20.
				jsonObject = Util.HttpGetData(url+"?id="+dishId+"&page="+page+"&limit="+limit);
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
	
	/**
	 * 动态生成评论列表
	 */
	private void updateCommentList(JSONArray jsonArray){
		ipb.setVisibility(View.GONE);
		ipb.clearAnimation();
		loadingDialog.dismiss();
		// An empty array adds no rows and leaves "more" hidden; the toast differs between the
		// first page and later pages.
		if(jsonArray.length()>0){
			for(int i=0;i<jsonArray.length();i++){
				View vi = layoutInflater.inflate(R.layout.usertalk_item, null);
				ImageView head = (ImageView) vi.findViewById(R.id.talk_head);
				TextView name = (TextView) vi.findViewById(R.id.talk_name);
				TextView dated = (TextView) vi.findViewById(R.id.talk_date);
				TextView age = (TextView) vi.findViewById(R.id.talk_age);
				TextView content = (TextView) vi.findViewById(R.id.talk_cont);
				// A row whose JSON lacks a key is still added: fields set before the failing key
				// are filled, and the rest keep their inflated defaults.
				try {
					JSONObject jsonObject=(JSONObject) jsonArray.get(i);
					JSONObject jsonObject2=jsonObject.getJSONObject("user");
					imageLoader.DisplayImage(jsonObject2.getString("avatar"), head, R.drawable.head_default, true, true);
					name.setText(jsonObject2.getString("nickname"));
					age.setText(jsonObject2.getString("age_str"));
					dated.setText(jsonObject.getString("dated"));
					content.setText(jsonObject.getString("content"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				commentList.addView(vi);
			}
			// Example: 20 items show "more" and 7 hide it. If the last page holds exactly 20, the
			// next tap returns an empty array and shows the no-more toast.
			if(jsonArray.length()==limit){
				more.setVisibility(View.VISIBLE);
			}else{
				more.setVisibility(View.GONE);
			}
		}else{
			if(page==1){
				Toast.makeText(this, "还没有评论,快来添加评论吧！", 1000).show();
			}else{
				Toast.makeText(this, "没有更多了！", 1000).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goToBack();
			break;
		case R.id.more:
			// page is raised before the fetch and rolled back by mUIHandler case 10 if the fetch
			// fails.
			page++;
			ipb.setVisibility(View.VISIBLE);
			ipb.startAnimation(progressAnimation);
			getCommentList();
			break;
		case R.id.comment_bg:
			goToBack();
			break;
		case R.id.comment_pub:
			// Both are final so the Runnable can capture them; path_list stays empty, so no files
			// are attached.
			final Map<String, String> params = new HashMap<String, String>();
			final List<String> path_list = new ArrayList<String>();
			String content=commentBox.getText().toString().trim();
			// The trimmed text must be non-empty; otherwise a toast is shown and no request is
			// made.
			if(content.length()>0){
				progressDialog.setMessage("正在发布...");
				progressDialog.show();
				params.put("user_id", user_id);
				params.put("dish_id", dishId);
				params.put("content", content);
				System.out.println("发帖参数=="+params);
				new Thread(new Runnable() {	
					@Override
					public void run() {
						System.out.println("path_list=="+(path_list));
						JSONObject object = UploadUtil.upload(MenuActivity.api_url+"post_reply.php", params, path_list);
						// optInt gives 0 when "ret" is absent, so a reply without it counts as a
						// failure.
						if (object != null && object.optInt("ret") == 1) {
							handler.sendEmptyMessage(1);
						}else{
							handler.sendEmptyMessage(11);
						}
					}	
				}).start();
			}else{
				Toast.makeText(this, "内容不能为空！", 1000).show();
			}
			break;
		default:
			break;
		}
	}
	
	private void goToBack(){
		CommentList.this.finish();
		// No result is set; callers learn of a new comment through Detail.hasChanged.
		overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}

    public void onBackPressed() {
    	// The loading dialog may still be up from the first load, so it is dismissed before the
    	// screen closes.
    	loadingDialog.dismiss();
        goToBack();
    }
}
