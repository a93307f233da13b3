/*
 * Shows one post with its paged replies and lets the user answer it with text, a photo or a quick
 * face reply. Network calls run on short-lived threads that report back to the main-thread handler
 * by message code. Row data reaches reply_msg, the list the adapter draws, through postRows, which
 * queues it ahead of the message that triggers a redraw. The post body and the user's own fresh
 * replies sit in an inflated header, and the paging label sits in a footer; both are added to the
 * ListView once the post has loaded. Sort tabs reset the paging fields and reload page one, while
 * the footer label fetches later pages, and a photo picked by camera or gallery is held in img_uri
 * and img_path until an upload or removal clears them.
 */
package com.ci123.kitchen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.adapter.PostDetailAdapter;
import com.ci123.imgcase.ImageLoader;
import com.ci123.imgcase.ImageLoaderPost;
import com.ci123.util.UploadUtil;
import com.ci123.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both touch interfaces so that touches on the list are fed to mygesture, whose onFling
 * callback lands back in this class.
 */
public class PostDetail extends BaseActivity implements OnTouchListener,OnGestureListener {
	protected static final int CHANGE_INFO_STATE = 3;
	PostDetailAdapter adapter;
	ListView listview;
	LinearLayout loading;
	private Animation progressAnimation;
	private ImageView ipb;
	/**
	 * Handler "what" codes for the network threads, kept apart from the 0/1 reply-result codes and
	 * the 21/22 reply-box codes that the handler also accepts.
	 */
	private int GET_POST_MSG_SUCCESS = 31;
	private int GET_POST_MSG_FAILED = 32;
	private int GET_ADD_REPLY_MSG_SUCCESS = 33;
	private int GET_ADD_REPLY_MSG_FAILED = 34;
	private int GET_REPLY_MSG_SUCCESS = 35;
	private int GET_REPLY_MSG_FAILED = 36;
	private int GET_POST_IS_DELETE = 37;
	ImageView poster_head;
	TextView more;
	LinearLayout post_content;
	LinearLayout my_reply_list;
	ImageButton back_btn;
	Button pub_reply;
	ImageView reload_img;
	ImageView pub_img;
	FrameLayout content;
	LinearLayout reply_box;
	FrameLayout reply_box2;
	LinearLayout submiting_part;
	EditText pub_content;
	LinearLayout postdetail_head;
	LinearLayout postdetail_foot;
	String pub_url;
	String title;
	private LinearLayout face_main_box;
	/**
	 * 0 before the post loads, 1 while reply_box is shown, 2 while reply_box2 is shown; onResume
	 * replays the matching box and animation.
	 */
	int post_state = 0;
	String link = "";
	TextView head_nav1;
	TextView head_nav2;
	private Handler mHandler = new Handler();
	private String user_id = "";
	private boolean isSubmiting = false;
	/**
	 * Built with this activity as its listener; it receives events only through onTouch, which the
	 * list view's touch listener calls.
	 */
	GestureDetector mygesture =new GestureDetector(this);
	/**
	 * The adapter is built over this same list, so adding or clearing rows and then calling
	 * notifyDataSetChanged is how the reply list is redrawn.
	 */
	ArrayList<JSONObject> reply_msg = new ArrayList<JSONObject>();
	private String up_post_id;
	private String up_content;
	/**
	 * Set from the server's has_more field on each page load; 1 makes showMore offer the next
	 * page.
	 */
	private int has_more = 0;
	/**
	 * Number of the last reply page loaded. getAddReplyMsg increments it before requesting and
	 * decrements it again if the request fails, and a tab switch resets it to 1.
	 */
	private int cur = 1;
	/**
	 * Sort parameter sent with every reply request: 1 for the first tab (the start value) and 0
	 * for the second.
	 */
	private int order = 1;
	/**
	 * Counts taps on the footer label; while it is still 0 and no more pages exist, showMore hides
	 * the footer entirely.
	 */
	private int reply_page = 0;
	/**
	 * 1 when the post is collected; set from the "iscollect" extra and flipped by the collect
	 * button.
	 */
	private int is_collect = 0;
	/**
	 * Static, so the URL is built once, when the class is initialised, from whatever
	 * MenuActivity.api_url held at that moment.
	 */
	private static String requestURL = MenuActivity.api_url+"adr_reply_add.php";
	private static LayoutInflater inflater = null;
	/**
	 * Public and static, so its value is shared by every PostDetail instance; "0" or "" means the
	 * reply quotes no one, and a photo is allowed only then.
	 */
	public static String up_reply_id = "0";
	/**
	 * Index into reply_msg of the reply being answered, or -1 when answering the post itself;
	 * setLocalReply uses it to decide where the local echo goes.
	 */
	public static int up_list_id = -1;
	private static int share_cd = 0;
	TextView nav_bg;
	LinearLayout nav_out_bg;
	ImageLoader imageLoader;
    ImageLoaderPost imageLoaderPost;
	private String msg_id;

	/**
	 * Wires up the views, reads the intent extras and starts the first load; nothing is shown in
	 * the list until getPostMsg's success message arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header and footer are inflated without a parent and are attached to the list only in
		// setPostMsg.
		postdetail_head = (LinearLayout) inflater.inflate(R.layout.postdetail_head, null);
		postdetail_foot = (LinearLayout) inflater.inflate(R.layout.postdetail_foot, null);
		// These static fields survive from any earlier PostDetail, so they are reset before this
		// screen can send a reply.
		up_list_id = -1;
		up_reply_id = "0";
		
		progressAnimation=AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		ipb = (ImageView)findViewById(R.id.ipb);
		ipb.startAnimation(progressAnimation);
		
		imageLoader = new ImageLoader(this);
		imageLoaderPost = new ImageLoaderPost(this);
		adapter = new PostDetailAdapter(this,reply_msg);
		user_id = Util.readSharedPreferences("user_id", "", this);
		listview = (ListView) findViewById(R.id.listview);
		// Routes list touches to the gesture detector so that a right swipe anywhere on the list
		// closes the screen.
		listview.setOnTouchListener(this);
		loading = (LinearLayout) findViewById(R.id.loading);
		reload_img = (ImageView) findViewById(R.id.reload);
		pub_reply = (Button) findViewById(R.id.pub_reply);
		content = (FrameLayout) findViewById(R.id.content);
		pub_content = (EditText) findViewById(R.id.pub_content);
		reply_box = (LinearLayout) findViewById(R.id.reply_box);
		reply_box2 = (FrameLayout) findViewById(R.id.reply_box2);
		pub_img = (ImageView) findViewById(R.id.pub_img);
		
		//head
		my_reply_list = (LinearLayout) postdetail_head.findViewById(R.id.my_reply_list);
		post_content = (LinearLayout) postdetail_head.findViewById(R.id.post_content);
		more = (TextView) postdetail_foot.findViewById(R.id.more);
		face_main_box = (LinearLayout) postdetail_head.findViewById(R.id.face_main_box);
		// Must follow the lookups of postdetail_head and face_main_box, which showQuickReply uses.
		showQuickReply();
		nav_bg = (TextView) findViewById(R.id.nav_in_bg);
		nav_out_bg = (LinearLayout) findViewById(R.id.nav_out_bg);
		
		head_nav1 = (TextView) findViewById(R.id.nav1);
		head_nav2 = (TextView) findViewById(R.id.nav2);
		head_nav1.setOnClickListener(listener);
		head_nav2.setOnClickListener(listener);
		// getExtras() is null when the intent carries no extras, so callers must put at least
		// post_id in the bundle.
		up_post_id = getIntent().getExtras().getString("post_id");
		msg_id = getIntent().getExtras().getString("msg_id");
		String collect = getIntent().getExtras().getString("iscollect");
		// A msg_id also changes getPostMsg's request and makes setPostMsg scroll past the header.
		if(msg_id != null && msg_id.length()>0){
			clearMsgRemind(msg_id);
		}
		// Any non-empty value counts as collected; the text itself is not read.
		if(collect != null && collect.length()>0){
			is_collect = 1;
		}
		
		System.out.println("post_id: "+up_post_id);
		back_btn = (ImageButton) findViewById(R.id.back);
		back_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				goToBack();
			}
		});

		pub_img.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// A photo can be attached only to a reply that quotes no one.
				if(up_reply_id.equals("")  || up_reply_id.equals("0") )
				{
					openAddPhoto();
				}
				else {
					Toast.makeText(PostDetail.this, "引用回复不能添加照片哦！", 2000).show();
				}
			}
		});
		reply_box2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				//禁止打开详情
			}
		});

		// Consumes each event while isSubmiting is false and acts only on ACTION_UP; while it is
		// true, events fall through to the button.
		pub_reply.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (!isSubmiting) {
					if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
						
					} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
						// An empty stored user_id blocks sending and shows a network-error toast
						// instead.
						if(user_id.length()<1)
						{
							Toast.makeText(PostDetail.this, "网络异常，请稍后再试", 2000).show();
						}
						else 
						{
							String content = pub_content.getText().toString();
							String rcon = content;
							try
							{
								// Strips a leading quote prefix, running from the text "回复" to the
								// first full-width colon. For example, "回复 Ann：hi" splits into
								// ["", "hi"], so rcon becomes "hi"; text without the prefix splits
								// into one element and rcon keeps the whole text.
								String[] result = content.split("^回复[^：]*：");
								if (result.length > 1) {
									rcon = "";
									for (int i = 1; i < result.length; i++) {
										rcon += result[i];
									}
								}
							}
							catch (Exception e) {
								
							}
							// Needs at least 2 characters after the prefix, unless a photo is
							// attached. For example, "回复 Ann：a" leaves rcon as "a" and is rejected
							// when no photo is attached.
							if (rcon.length() > 1 || img_path != null) {
								showInputMethod(PostDetail.this, pub_content, false);
								// Order matters: setLocalReply and toUploadFile both read
								// pub_content and img_path, so the field is cleared only after
								// both have read it.
								setLocalReply();
								toUploadFile();
								pub_content.setText("");
								pub_content.clearFocus();
							}
							else {
								Toast.makeText(PostDetail.this, "回复内容不能少于2个字", Toast.LENGTH_SHORT).show();
							}
						}
					}
					return true;
				}
				 return false;
			}
			});
		
		reload_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ipb.startAnimation(progressAnimation);
				loading.setVisibility(View.VISIBLE);
				reload_img.setVisibility(View.GONE);
				listview.setVisibility(View.GONE);

				getPostMsg();
			}
		});
		getPostMsg();
	}
	
	/**
	 * Shows the reply on screen before the server answers. When quoting, it writes nickname3,
	 * content3 and pic3 onto the quoted row and asks the adapter to redraw. Otherwise it prepends
	 * a new reply_item view to the header's my_reply_list.
	 */
	private void setLocalReply() {
		if(up_list_id>=0){
			JSONObject obj = reply_msg.get(up_list_id);
			try {
				obj.put("nickname3","回复 "+obj.getString("nickname")+"：");
				obj.put("content3",pub_content.getText());
				obj.put("pic3", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
		else {
			LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.reply_item, null);
			ImageView head = (ImageView)ll.findViewById(R.id.head);
			TextView nickname = (TextView)ll.findViewById(R.id.nickname);
			TextView detail = (TextView)ll.findViewById(R.id.detail);
			TextView text1 = (TextView)ll.findViewById(R.id.text1);
			ImageView image1 = (ImageView)ll.findViewById(R.id.image1);
			TextView time = (TextView)ll.findViewById(R.id.time);
			TextView btn_reply = (TextView)ll.findViewById(R.id.btn_reply);
			// The user's own echoed reply gets no reply button.
			btn_reply.setVisibility(View.GONE);
			
			// The avatar, nickname and age label come from the values stored in shared
			// preferences, not from the server.
			imageLoader.DisplayImage(Util.readSharedPreferences("head", "", this), head, R.drawable.head_default, true, false);
			nickname.setText(Util.readSharedPreferences("nickname", "", this));
			detail.setText("【"+Util.readSharedPreferences("age_str", "", this)+"】");
			text1.setText(pub_content.getText());
			text1.setVisibility(View.VISIBLE);
			time.setText("刚刚");
			
			if (img_path != null && img_path.length() > 0) {
				// A sample size of 2 halves each side, and RGB_565 uses 2 bytes a pixel, so a
				// 2000x1500 photo decodes to 1000x750, about 1.5 MB.
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inTempStorage=new byte[100*1024];
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable=true;
	    		options.inSampleSize = 2;
	    		options.inInputShareable=true;
				Bitmap bm = BitmapFactory.decodeFile(img_path,options);
				
				// Turns the bitmap by the photo's stored rotation, recycling the unrotated bitmap
				// once the rotated one is obtained.
				int degree = Util.readPictureDegree(img_path);
	    	    if(degree != 0){
	    	    	Bitmap bm_tmp = bm;
	    	    	bm = Util.rotaingImageView(degree, bm_tmp);
	    	    	bm_tmp.recycle();
	    	    }
				image1.setImageBitmap(bm);
				image1.setVisibility(View.VISIBLE);
			}
			// Index 0 puts the newest echo at the top of the list.
			my_reply_list.addView(ll,0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (post_state == 1) {
			reply_box.setVisibility(View.VISIBLE);
			reply_box2.setVisibility(View.GONE);
			showAnim(1);
		}
		else if (post_state == 2) {
			reply_box.setVisibility(View.GONE);
			reply_box2.setVisibility(View.VISIBLE);
			showAnim(2);
		}
	}

	/**
	 * Routes "1" or "2" through handler messages 21 or 22, so the box switch runs on the main
	 * thread whichever thread calls this; other values do nothing.
	 */
	public void showBottom(String goto_type) {
		if (goto_type.equals("1")) {
			handler.sendEmptyMessage(21);
		}
		else if (goto_type.equals("2")) {
			handler.sendEmptyMessage(22);
		}
	}

	public void showInputMethod(Context context, View view, boolean show_type) {
		InputMethodManager im = (InputMethodManager) context .getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show_type) {
			im.showSoftInput(view, 0);
		}
		else {
			// Hiding needs the window token of a view in the focused window; pub_content supplies
			// it when a reply is sent.
			im.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so every message and posted
	 * runnable runs there and may touch views and reply_msg.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 0 and 1 carry the reply result from toUploadFile and quickReply: 0 shows the
			// failure toast and 1 shows the success toast.
			if (msg.what == 0) {
				pubReplyShow(0);
			}
			else if (msg.what == 1) {
				pubReplyShow(1);
			}
			else if (msg.what == 21) {
				post_state = 1;
				reply_box.setVisibility(View.VISIBLE);
				reply_box2.setVisibility(View.GONE);
				showAnim(1);
			}
			else if (msg.what == 22) {
				post_state = 2;
				reply_box.setVisibility(View.GONE);
				reply_box2.setVisibility(View.VISIBLE);
				showAnim(2);
			}
			else if (msg.what == GET_POST_MSG_SUCCESS) {
				loading.setVisibility(View.GONE);
				ipb.clearAnimation();
				setPostMsg((JSONObject) msg.obj);
				adapter.notifyDataSetChanged();
				showMore();
				// setBottom reads "ret" from the same response to choose the reply box or the
				// reload icon.
				setBottom((JSONObject) msg.obj);
			}
			else if (msg.what == GET_POST_MSG_FAILED) {
				loading.setVisibility(View.GONE);
				ipb.clearAnimation();
				reload_img.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}
			else if (msg.what == GET_ADD_REPLY_MSG_SUCCESS) {
				adapter.notifyDataSetChanged();
				showMore();
			}
			else if (msg.what == GET_ADD_REPLY_MSG_FAILED) {
				Toast.makeText(PostDetail.this, "网络异常，请稍后再试", 3000).show();
				adapter.notifyDataSetChanged();
				showMore();
			}
			else if (msg.what == GET_REPLY_MSG_SUCCESS) {
				adapter.notifyDataSetChanged();
				showMore();
			}
			else if (msg.what == GET_REPLY_MSG_FAILED) {
				
			}
			else if (msg.what == GET_POST_IS_DELETE) {
				showDelete();
			}
		}
	};
	
	/**
	 * Sends the reply on a worker thread as form fields plus at most one image file, then reports
	 * 1 or 0 to the handler.
	 */
	private void toUploadFile() {
		String content = pub_content.getText().toString();
		up_content = content;
		try
		{
			// When there is no prefix, split returns one element, so result[1] throws and the
			// catch leaves up_content as the whole text; with the prefix "回复 Ann：hi", up_content
			// becomes "hi".
			String[] result = content.split("^回复[^：]*：");
			if (result.length > 0) {
				up_content = result[1];
			}
		}
		catch (Exception e) {
			
		}

        final Map<String, String> params = new HashMap<String, String>();  
        params.put("user_id", user_id);  
        params.put("post_id", up_post_id);
        // The params map holds its own copies, so resetting the quote fields just below does not
        // change what is sent.
        params.put("to_reply_id", new String(up_reply_id));
        params.put("site", "9");
        params.put("content", new String(up_content));

        Log.i("---", "upload params:user_id:"+user_id+"--post_id:"+up_post_id+"--content:"+content+"--to_reply_id:"+up_reply_id);
        // Reset before the upload finishes, so the next reply starts unquoted.
        up_reply_id = "0";
        up_list_id = -1;
        up_content = "";
        new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("---", "upload start");
				List<String> tmp = new ArrayList<String>();
				// img_path is read when the thread runs, not when the method is called.
				if(img_path != null && img_path.length()>0){
					tmp.add(img_path);
				}
				JSONObject obj = UploadUtil.upload(requestURL, params, tmp);
				int ret = 0;
		    	try {
		    		// A missing "data" object throws before ret is read, so ret stays 0 and the
		    		// reply is reported as failed; a null response fails the same way.
		    		obj.getJSONObject("data");
		    		ret = Integer.parseInt(obj.getString("ret"));
				} catch (Exception e) {}
		    	System.out.println("返回值："+obj);
		    	// Clears the photo on the worker thread after every attempt, whether it succeeded
		    	// or failed.
		    	img_uri = null;
				img_path = null;
				handler.sendEmptyMessage(ret != 0 ? 1 : 0);
			}
		}).start();
	}  
	
	/**
	 * Shown for the "deleted" answer; the spinner stops but the list is not revealed.
	 */
	private void showDelete() {
		Toast.makeText(this, "此帖已删除", Toast.LENGTH_LONG).show();
		loading.setVisibility(View.GONE);
		ipb.clearAnimation();
	}

	/**
	 * Offers the face buttons while the stored daily counter is below 3; quickReply raises the
	 * counter after each success. For example, after a third success the box is hidden the next
	 * time this screen opens.
	 */
	private void showQuickReply() {
		// Seeds the counter with "0" so that parseInt below has a number to read.
		if(Util.readSharedPreferences("day_reply_num", "", this)==null || Util.readSharedPreferences("day_reply_num", "", this).length()<1){
			Util.saveSharedPreferences("day_reply_num", "0", this);
		}
		System.out.println(Util.readSharedPreferences("day_reply_num", "", this)+"--"+Util.readSharedPreferences("day_reply_num", "0", this));
		if(Integer.parseInt(Util.readSharedPreferences("day_reply_num", "0", this))<3){
			face_main_box.setVisibility(View.VISIBLE);
			ImageView face1 = (ImageView) postdetail_head.findViewById(R.id.face1);
			ImageView face2 = (ImageView) postdetail_head.findViewById(R.id.face2);
			ImageView face3 = (ImageView) postdetail_head.findViewById(R.id.face3);
			ImageView face4 = (ImageView) postdetail_head.findViewById(R.id.face4);
			ImageView face5 = (ImageView) postdetail_head.findViewById(R.id.face5);
			ImageView face6 = (ImageView) postdetail_head.findViewById(R.id.face6);
			
			face1.setOnClickListener(listener);
			face2.setOnClickListener(listener);
			face3.setOnClickListener(listener);
			face4.setOnClickListener(listener);
			face5.setOnClickListener(listener);
			face6.setOnClickListener(listener);
		}
		else{
			face_main_box.setVisibility(View.GONE);
		}
	}

	/**
	 * Called after each load to update the footer label.
	 */
	private void showMore() {
		if (has_more == 1) {
			more.setText("显示下20条回帖");
			// Setting a click listener also makes the label clickable again after an earlier load
			// turned that off.
			more.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					more.setText("正在穿越中...");
					more.setClickable(false);
					getAddReplyMsg();
				}});
		}
		else {
			more.setText("没有更多回帖");
			more.setClickable(false);
			// INVISIBLE hides the footer but keeps its space in the list.
			if(reply_page == 0){
				more.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Slides the chosen box up from an offset equal to the measured height of myinner over 500 ms;
	 * if myinner has not been measured yet, the offset is 0 and nothing visibly moves. 1 picks
	 * reply_box and any other value picks reply_box2.
	 */
	private void showAnim(int i) {
		int head_h = ((LinearLayout)findViewById(R.id.myinner)).getMeasuredHeight();
		TranslateAnimation mAnimation_Translate = new TranslateAnimation(0, 0, head_h, 0);
		mAnimation_Translate.setDuration(500);
		if (i == 1) {
			reply_box.startAnimation(mAnimation_Translate);
		}
		else {
			reply_box2.startAnimation(mAnimation_Translate);
		}
	}

	private void pubReplyShow(int type) {
		if (type == 0) {
			Toast.makeText(this, "回复失败", 2000).show();
		}
		else {
			Toast.makeText(this, "回复成功", 2000).show();
			pub_img.setImageResource(R.drawable.camera3);
			// 0xFFFFFF has alpha 00, so the background becomes fully transparent, clearing the
			// border that marks an attached photo.
			pub_img.setBackgroundColor(0xFFFFFF);
		}
	}

	/**
	 * Loads the post and its first 20 replies on a worker thread.
	 */
	private void getPostMsg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = MenuActivity.api_url+"adr_view.php?mobile=61&id=" + up_post_id + "&limit=20&order=" + order;
				if(msg_id != null && msg_id.length()>0){
					url += "&msg_id="+msg_id+"&visit_id="+user_id;
				}
				JSONObject obj = Util.HttpGetData(url);
				// Defaults to 1, so a response without "ret", or a null one (its NPE is caught),
				// is not treated as deleted; the null case then reaches the failure branch.
				int code = 1;
				try {
					code = Integer.parseInt(obj.getString("ret"));
				} catch (Exception e) {}
				if(code == 0){
					handler.sendEmptyMessage(GET_POST_IS_DELETE);
				}
				else if (obj != null) {
					List<JSONObject> rows = new ArrayList<JSONObject>();
					try {
						// If a key is missing, the exception stops the loop and keeps the rows
						// read so far, and has_more keeps its old value.
						for (int i = 0; i < obj.getJSONArray("reply").length(); i++) {
							rows.add(obj.getJSONArray("reply").getJSONObject(i));
						}
						has_more = obj.getInt("has_more");
					} catch (Exception e) {
						
					}
					// true replaces any rows already shown with this first page.
					postRows(rows, true);
					Message msg = Message.obtain();
					msg.what = GET_POST_MSG_SUCCESS;
					msg.obj = obj;
					handler.sendMessage(msg);
				}
				else {
					handler.sendEmptyMessage(GET_POST_MSG_FAILED);
				}
			}
		}).start();
	}
	
	/**
	 * Reloads page 1 of the replies in the current order after a tab switch, replacing the list.
	 */
	private void getReplyMsg(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = MenuActivity.api_url+"adr_reply_list.php?id=" + up_post_id + "&page=1" + "&limit=20&order=" + order;
				JSONObject obj = Util.HttpGetData(url);
				if (obj != null) {
					List<JSONObject> rows = new ArrayList<JSONObject>();
					try {
						for (int i = 0; i < obj.getJSONArray("data").length(); i++) {
							rows.add(obj.getJSONArray("data").getJSONObject(i));
						}
						has_more = obj.getInt("has_more");
					} catch (Exception e) {
						
					}
					postRows(rows, true);
					handler.sendEmptyMessage(GET_REPLY_MSG_SUCCESS);
				}
				else {
					handler.sendEmptyMessage(GET_REPLY_MSG_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Appends the next page of 20 replies. For example, with cur at 1 it requests page 2, and if
	 * the response is null cur drops back to 1, so the next tap asks for page 2 again.
	 */
	private void getAddReplyMsg() {
		// Incremented on the main thread before the request, so showMore no longer hides the
		// footer even if this page fails.
		reply_page++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = Util.HttpGetData(MenuActivity.api_url+"adr_reply_list.php?id=" + up_post_id + "&limit=20&page=" + (++cur) + "&order=" + order);
				if (obj != null) {
					List<JSONObject> rows = new ArrayList<JSONObject>();
					try {
						for (int i = 0; i < obj.getJSONArray("data").length(); i++) {
							rows.add(obj.getJSONArray("data").getJSONObject(i));
						}
						has_more = obj.getInt("has_more");
					} catch (Exception e) {
						
					}
					postRows(rows, false);
					handler.sendEmptyMessage(GET_ADD_REPLY_MSG_SUCCESS);
				}
				else {
					cur--;
					handler.sendEmptyMessage(GET_ADD_REPLY_MSG_FAILED);
				}
			}
		}).start();
	}

	/**
	 * Hands the rows a worker thread has read to the adapter's list on the main thread, ahead of
	 * the message that redraws the list.
	 */
	private void postRows(final List<JSONObject> rows, final boolean replace) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// true for a first page, from getPostMsg or getReplyMsg; false appends the rows of
				// a later page.
				if (replace) {
					reply_msg.clear();
				}
				reply_msg.addAll(rows);
			}
		});
	}

	/**
	 * Fills the header from the response's "data" object, then attaches the header and footer and
	 * sets the adapter. Any missing key stops the fill at that point, but the list is still set up
	 * after the catch.
	 */
	private void setPostMsg(JSONObject obj) {
		ImageView poster_head = (ImageView) postdetail_head.findViewById(R.id.poster_head);
		TextView poster_nickname = (TextView) postdetail_head.findViewById(R.id.poster_nickname);
		TextView poster_detail = (TextView) postdetail_head.findViewById(R.id.poster_detail);
		TextView post_time = (TextView) postdetail_head.findViewById(R.id.post_time);
		TextView post_title = (TextView) postdetail_head.findViewById(R.id.post_title);
		TextView reply_num = (TextView) postdetail_head.findViewById(R.id.reply_num);
		final TextView collect = (TextView) postdetail_head.findViewById(R.id.collect);
		TextView friend = (TextView) postdetail_head.findViewById(R.id.friend);
		TextView delete = (TextView) postdetail_head.findViewById(R.id.delete);
		final TextView reply = (TextView) postdetail_head.findViewById(R.id.reply);
		reply.setVisibility(View.GONE);
		friend.setVisibility(View.GONE);
		try {
			post_title.setText(obj.getJSONObject("data").getString("title"));
			imageLoader.DisplayImage(obj.getJSONObject("data").getString("avatar"), poster_head, R.drawable.head_default, true, false);
			poster_head.setTag(obj.getJSONObject("data").getString("user_id"));
			poster_nickname.setText(obj.getJSONObject("data").getString("nickname"));
			poster_detail.setText("【" + obj.getJSONObject("data").getString("age_str") + "，" + obj.getJSONObject("data").getString("city") + "】");
			post_time.setText(obj.getJSONObject("data").getString("show_date"));
			reply_num.setText(obj.getJSONObject("data").getString("re_num"));
			
			if(is_collect == 1){
				collect.setText("已收藏");
				collect.setBackgroundColor(0xFF77B844);
				delete.setBackgroundColor(0xFF666666);
			}
			collect.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(is_collect == 1){
						((TextView) v).setText("收藏");
						((TextView) v).setBackgroundColor(0xFF666666);
					}
					else{
						((TextView) v).setText("已收藏");
						((TextView) v).setBackgroundColor(0xFF77B844);
					}
					// Flips between 0 and 1; goCollect sends the same request whichever way the
					// flag moved.
					is_collect = 1 - is_collect;
					goCollect();
				}
			});
			friend.setTag(obj.getJSONObject("data").getString("user_id"));
			friend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((TextView) v).setText("已关注");
					goFriend((String) ((TextView) v).getTag());
				}
			});
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the poster's user id from the tag set on poster_head above, found by
					// going two parents up from the delete button, so it depends on that nesting
					// in the header layout.
					String qq_id = (String) ((View)(v.getParent().getParent())).findViewById(R.id.poster_head).getTag();
					goDelete(v,qq_id);
				}
			});
			// ifAdmin returns false, so the delete button appears only when the viewer's user_id
			// matches the poster's.
			if (ifAdmin()|| user_id.equals(obj.getJSONObject("data").getString("user_id"))) {
				delete.setVisibility(View.VISIBLE);
			}
			// Each content item has a type: 1 is HTML text reduced to plain text, 2 is an image
			// that opens full size when tapped, and 3 is an image whose href decides what a tap
			// does.
			JSONArray arr = obj.getJSONObject("data").getJSONArray("content");
			post_content.removeAllViews();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj_tmp = arr.getJSONObject(i);
				if (obj_tmp.getInt("type") == 1) {
					TextView tv = new TextView(this);
					tv.setTextColor(0xFF333333);
					float value = getResources().getDisplayMetrics().scaledDensity;
					// Dividing the pixel value from Util.dip2px by scaledDensity gives the sp
					// number that setTextSize expects.
					tv.setTextSize(Util.dip2px(this, 18)/value);
					tv.setLineSpacing(1.0f, 1.3f);
					String str = Html.fromHtml(obj_tmp.getString("content")).toString().trim();
					// Text that is empty after stripping and trimming adds no view.
					if(str.length()>0){
						tv.setText(str);
						post_content.addView(tv);
					}
				}
				else if (obj_tmp.getInt("type") == 2) {
					final ImageView iv = new ImageView(this);
					try {
						imageLoaderPost.DisplayImage(obj_tmp.getString("content"), iv, R.drawable.head_default ,false, true);
					} catch (Exception e) {}
					final String src = obj_tmp.getString("content");
					iv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							openImage(src);
						}
					});
					post_content.addView(iv);
				}
				else if (obj_tmp.getInt("type") == 3) {
					final ImageView iv = new ImageView(this);
					try {
						imageLoaderPost.DisplayImage(obj_tmp.getString("img"), iv, R.drawable.head_default ,false, true);
					} catch (Exception e) {}
					final String href = obj_tmp.getString("href");
					if(href.indexOf("goto_postdetail")!=-1){
						iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								String post_id = "";
								// Takes the text after "id=" from a query part containing it. For
								// example, "page?action=goto_postdetail&id=123" gives "123"; if
								// several parts match, the last one wins.
								String[] param = href.substring(href.indexOf("?") + 1, href.length()).split("&");
								for (int i=0; i<param.length; i++) {
									if ( param[i].indexOf("id=") != -1) {
										post_id = param[i].trim().substring(3, param[i].length());
									}
								}
								intent = new Intent(PostDetail.this, PostDetail.class);
								bundle.putString("post_id",post_id);
								intent.putExtras(bundle);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
					}
					else if(href.indexOf("goto_myinner")!=-1){
						iv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();

								intent = new Intent(PostDetail.this, MyInner.class);
								// Passes the href up to the character before
								// "action=goto_myinner", dropping the separator. For example,
								// "page?a=1&action=goto_myinner" becomes "page?a=1".
								bundle.putString("url", href.substring(0, href.indexOf("action=goto_myinner")-1));
								intent.putExtras(bundle);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						});
					}
					else if(href.indexOf("goto_box")!=-1){
						
					}
					else if(href.indexOf("goto_innerweb")!=-1){
						
					}
					post_content.addView(iv);
				}
			}
			// When the viewer wrote the post, this switches to the second tab at once;
			// performClick runs the tab listener synchronously, which reloads the replies with
			// order 0.
			if(user_id.equals(obj.getJSONObject("data").getString("user_id"))){
				head_nav2.performClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The header and footer are added before setAdapter, as ListView requires on older Android
		// releases.
		listview.addHeaderView(postdetail_head);
		listview.addFooterView(postdetail_foot);
		listview.setAdapter(adapter);
		if(msg_id != null && msg_id.length()>0){
			// Position 0 is the header, so 1 scrolls to the first reply.
			listview.setSelection(1);
		}
	}
	
	public void openImage(String src){
		Intent intent = new Intent(this, ImageShow.class); 
		Bundle bundle = new Bundle();
		bundle.putString("url", src);
		intent.putExtras(bundle); 
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_out, R.anim.zoom_in);
	}

	/**
	 * Chooses from "ret": 1 shows reply_box, 2 shows reply_box2, and 0 or a missing value shows
	 * the reload icon. A missing "ret" reaches here because getPostMsg treats it as success.
	 */
	private void setBottom(JSONObject obj) {
		int k = 0;
		try {
			k = obj.getInt("ret");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (k==0) {
			reload_img.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		else if (k==1) {
			listview.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			ipb.clearAnimation();
			post_state = 1;
			reply_box.setVisibility(View.VISIBLE);
			reply_box2.setVisibility(View.GONE);
			showAnim(1);
		}
		else if (k==2) {
			listview.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			ipb.clearAnimation();
			post_state = 2;
			reply_box.setVisibility(View.GONE);
			reply_box2.setVisibility(View.VISIBLE);
			showAnim(2);
		}
	}
	
	/**
	 * Shared click handler for the two sort tabs and the six face buttons.
	 */
	OnClickListener listener = new OnClickListener() {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			TextView face_title = (TextView) postdetail_head.findViewById(R.id.face_image_title);
			LinearLayout face_image_box = (LinearLayout) postdetail_head.findViewById(R.id.face_image_box);
			ImageView face_show_image = (ImageView) postdetail_head.findViewById(R.id.face_show_image);
			switch (v.getId()) {
				case R.id.nav1:
					// Acts only when the other tab is active; the reload at the end of the method
					// still runs for any tab tap.
					if (order == 0) {
						more.setText("正在加载中...");
						more.setVisibility(View.VISIBLE);
						head_nav1.setTextColor(0xFFFFFFFF);
						head_nav2.setTextColor(0xFFFF5000);
						// Slides the highlight from one of its own widths to the right back to its
						// start; fillAfter keeps it where the slide ends.
						TranslateAnimation mAnimation_Translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						mAnimation_Translate.setDuration(150);
						mAnimation_Translate.setFillAfter(true);
						mAnimation_Translate.setFillEnabled(true);
						nav_bg.startAnimation(mAnimation_Translate);
						order = 1;
			    	}
					break;
				case R.id.nav2:
					if (order == 1) {
						more.setText("正在加载中...");
						more.setVisibility(View.VISIBLE);
						head_nav2.setTextColor(0xFFFFFFFF);
						head_nav1.setTextColor(0xFFFF5000);
						TranslateAnimation mAnimation_Translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
						mAnimation_Translate.setDuration(150);
						mAnimation_Translate.setFillAfter(true);
						mAnimation_Translate.setFillEnabled(true);
						nav_bg.startAnimation(mAnimation_Translate);
						order = 0;
			    	}
					break;
				// Each face swaps the picker for the chosen face image and sends quickReply with
				// that face's own id.
				case R.id.face1:
					face_title.setText("已回复");
					face_image_box.setVisibility(View.GONE);
					face_show_image.setBackgroundResource(R.drawable.face1);
					face_show_image.setVisibility(View.VISIBLE);
					quickReply("7");
					break;
				case R.id.face2:
					face_title.setText("已回复");
					face_image_box.setVisibility(View.GONE);
					face_show_image.setBackgroundResource(R.drawable.face2);
					face_show_image.setVisibility(View.VISIBLE);
					quickReply("8");
			    	break;
				case R.id.face3:
					face_title.setText("已回复");
					face_image_box.setVisibility(View.GONE);
					face_show_image.setBackgroundResource(R.drawable.face3);
					face_show_image.setVisibility(View.VISIBLE);
					quickReply("9");
					break;
				case R.id.face4:
					face_title.setText("已回复");
					face_image_box.setVisibility(View.GONE);
					face_show_image.setBackgroundResource(R.drawable.face4);
					face_show_image.setVisibility(View.VISIBLE);
					quickReply("10");
					break;
				case R.id.face5:
					face_title.setText("已回复");
					face_image_box.setVisibility(View.GONE);
					face_show_image.setBackgroundResource(R.drawable.face5);
					face_show_image.setVisibility(View.VISIBLE);
					quickReply("11");
					break;
				case R.id.face6:
					face_title.setText("已回复");
					face_image_box.setVisibility(View.GONE);
					face_show_image.setBackgroundResource(R.drawable.face6);
					face_show_image.setVisibility(View.VISIBLE);
					quickReply("12");
					break;
			}
			// A tab switch resets paging, drops the quoted-reply index, clears the list and the
			// local echoes, and reloads page 1.
			if(v.getId() == R.id.nav1 || v.getId() == R.id.nav2) {
				cur = 1;
				up_list_id = -1;
				reply_msg.clear();
				adapter.notifyDataSetChanged();
				my_reply_list.removeAllViews();
				getReplyMsg();
				listview.setSelection(1);
			}
		}
	};
	
	/**
	 * Sends a face reply on a worker thread. Failure or a null response sends handler code 0;
	 * success raises day_reply_num by one (for example "2" becomes "3") and sends nothing.
	 */
	private void quickReply(final String faceNum){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = MenuActivity.api_url+"adr_quick_add.php?post_id="+up_post_id+"&user_id="+user_id+"&id="+faceNum;
				System.out.println("url:"+url);
				JSONObject obj = Util.HttpGetData(url);
				if (obj == null || obj.optInt("ret") != 1) {
					handler.sendEmptyMessage(0);
					return;
				}
				Util.saveSharedPreferences("day_reply_num", Integer.toString(Integer.parseInt(Util.readSharedPreferences("day_reply_num", "", PostDetail.this))+1), PostDetail.this);
			}
		}).start();
	}
	
	/**
	 * Fire-and-forget request; the response is not read.
	 */
	private void goCollect(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.HttpGetData("http://api-one.example/yunqi/android_v4/sub/user_collect_post.php?id="+up_post_id+"&qq_id="+user_id);
			}
		}).start();
	}

	private void goFriend(final String this_user_id){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.HttpGetData("http://api-two.example/ios/api/adr_relate_add.php?type=1&this_user_id="+user_id+"&user_id="+this_user_id);
			}
		}).start();
	}
	
	/**
	 * Runs from onCreate when a msg_id was passed; the response is ignored.
	 */
	private void clearMsgRemind(final String msg_id){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.HttpGetData(MenuActivity.api_url+"adr_msg_up.php?site=2&msg_id="+msg_id);
			}
		}).start();
	}
	
	/**
	 * Asks for confirmation, then sends the delete request in the background and marks the button
	 * as deleted without waiting for the answer.
	 */
	private void goDelete(final View v,final String puid){
		Dialog dialog = new AlertDialog.Builder(PostDetail.this).setTitle("提示").setMessage("确定要删除此贴吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Util.HttpGetData(MenuActivity.api_url+"post_del.php?id="+up_post_id+"&uid="+user_id+"&puid="+puid);
					}
				}).start();
				((TextView) v).setText("已删除");
				v.setClickable(false);
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			
			}
		}).create();
		dialog.show();
	}
	
	private boolean ifAdmin() {
		return false;
	}
	
	/**
	 * Does what a tap on the second tab does, but unconditionally and without scrolling the list.
	 */
	private void setHeadNavPosition(){
		head_nav2.setTextColor(0xFFFFFFFF);
		head_nav1.setTextColor(0xFFFF5000);
		TranslateAnimation mAnimation_Translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mAnimation_Translate.setDuration(150);
		mAnimation_Translate.setFillAfter(true);
		mAnimation_Translate.setFillEnabled(true);
		nav_bg.startAnimation(mAnimation_Translate);
		order = 0;
		cur = 1;
		up_list_id = -1;
		reply_msg.clear();
		adapter.notifyDataSetChanged();
		my_reply_list.removeAllViews();
		getReplyMsg();
	}
	
	/**
	 * Request code 1 is the camera, whose target uri takePhoto stored beforehand, and 2 is the
	 * gallery; both go through doPhoto and then getPath, and any exception they throw is printed
	 * and dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// 2: picked from gallery, 1: taken with camera
			if (requestCode == 2) {
				try {
					doPhoto(requestCode, data);
					getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (requestCode == 1) {
				try {
					doPhoto(requestCode, data);
					getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returning false here lets the ListView handle the touch itself, so scrolling still works
	 * while the detector watches for flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		System.out.println("move。。。。。");
		// A rightward swipe of more than 200 px, with under 200 px of vertical drift and over 400
		// px/s of horizontal speed, closes the screen. For example, dx 250, dy 50 and vx 600 go
		// back.
		if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(e2.getY()- e1.getY()) < FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				goToBack();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mygesture.onTouchEvent(event);
	}
	
	/**
	 * Distances are in pixels and velocity in pixels per second, as MotionEvent and
	 * GestureDetector report them.
	 */
	private static final int FLING_MIN_DISTANCE = 200;
	private static final int FLING_MIN_VELOCITY = 400;
	/**
	 * Used by the back button, the back key and the swipe, so all three close with the same slide.
	 */
	private void goToBack() {
		finish();
    	overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	};
	@Override
	public void onBackPressed() {
		goToBack();
	}
	
	
	/**
	 * Function: 添加图片
	 */
	public void openAddPhoto() {
		// The dialog index maps 0 to the camera, 1 to the gallery and 2 to removing the photo; the
		// third entry is listed only while a photo is attached.
		String[] pick_item;
		if (img_path != null) {
			pick_item = new String[]{"拍照","相册","移除照片"};
		}
		else{
			pick_item = new String[]{"拍照","相册"};
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(PostDetail.this);
		dialog.setTitle("选择照片");
		dialog.setItems(pick_item, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(id == 0){
					takePhoto();
				}
				else if(id == 1){
					pickPhoto();
				}
				else if(id == 2){
					cancelPhoto();
				}
			}
      });
      dialog.show();
	}
	
	/**
	 * Function: 拍照
	 */
	public void takePhoto() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//调用系统相机
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//用于保存调用相机拍照后所生成的文件
			ContentValues values = new ContentValues();
			// Inserts an empty MediaStore row to get a uri the camera app writes into;
			// onActivityResult later reads this same img_uri.
			img_uri = PostDetail.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			//指定图片输出地址
			intent1.putExtra("orientation", 0);
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, img_uri);
			//跳转到相机Activity
			startActivityForResult(intent1, 1);
		}
		else {
			Toast.makeText(PostDetail.this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Function: 相册
	 */
	public void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 2 marks a gallery pick in onActivityResult.
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Function: 取消图片上传设置
	 */
	private void cancelPhoto() {
		// Drops the attached photo and restores the camera icon with a transparent background.
		img_uri = null;
		img_path = null;
		pub_img.setImageResource(R.drawable.camera3);
		pub_img.setBackgroundColor(0xFFFFFF);
	}
	
	/**
	 * Only a gallery result stores a new uri; for the camera, img_uri is the one set in takePhoto.
	 * A null gallery uri shows a toast, and getPath then throws on it, which onActivityResult
	 * catches.
	 */
	private void doPhoto(int requestCode,Intent data){
		// 选择图片库
		if (requestCode == 2) {
			//获取我们选择了哪个文件
			Uri uri = data.getData();
			img_uri = uri;
			if (uri == null){
				Toast.makeText(PostDetail.this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
		}
	}
	
	/**
	 * Function: 获取图片地址
	 */
	private void getPath() {
		// A content uri is resolved to a file path through its DATA column, while a file uri gives
		// its path directly.
		String mUri = img_uri.getScheme()+"://"+img_uri.getAuthority()+ img_uri.getPath();
		img_path = null;
		if(mUri.indexOf("file://")==-1){
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(img_uri, projection, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
				cursor.moveToFirst();
				//文件类型为常规文件，直接从该类文件中取出 ImageColumns.DATA对应的值返回
				img_path = cursor.getString(columnIndex);
			}
			else {
				Toast.makeText(PostDetail.this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			// On API 14 and later, the cursor from managedQuery is left for the activity to
			// manage.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				cursor.close();
			}
		}
		else {
			img_path = img_uri.getPath();
		}
	    // Accepts only .png, .jpg and .gif in all-lower or all-upper case, so "a.jpeg" or "a.Jpg"
	    // gets the error toast and no preview.
	    if(img_path == null || !(img_path.endsWith(".png") || img_path.endsWith(".PNG") || img_path.endsWith(".jpg") || img_path.endsWith(".JPG") || img_path.endsWith(".gif") || img_path.endsWith(".GIF"))){
			Toast.makeText(PostDetail.this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
			return;
		}
	    else{
	    	showImageToView(img_path);
	    }
	}
	
	/**
	 * Shared by the pickers, the preview, the local echo and the upload thread; both are cleared
	 * after an upload or by cancelPhoto.
	 */
	private String img_path;
	private Uri img_uri;
	private void showImageToView(String fileName){
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inTempStorage=new byte[100*1024];
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable=true;
		// A coarser sample than setLocalReply's 2, giving a smaller bitmap for the camera button's
		// preview.
		options.inSampleSize = 5;
		options.inInputShareable=true;
		Bitmap bm = BitmapFactory.decodeFile(fileName, options);
		
		int degree = Util.readPictureDegree(fileName);
	    if(degree != 0){
	    	Bitmap bm_tmp = bm;
	    	bm = Util.rotaingImageView(degree, bm_tmp);
	    	bm_tmp.recycle();
	    }

		pub_img.setImageBitmap(bm);
		pub_img.setBackgroundResource(R.drawable.border);
	}
	
	/**
	 * Reads only the image bounds first, then picks a sample size that fits about 480x800. For
	 * example, 1920x1080 gives 1920/480 = 4, and 1080x1920 gives 1920/800 = 2.4, cut to 2; a
	 * square image matches neither branch and keeps 1.
	 */
	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath,newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;
		float ww = 480f; 
		int be = 1;
		if (w > h && w > ww) {
		 be = (int) (newOpts.outWidth / ww);
		}
		else if (w < h && h > hh) {  
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be; 
		return BitmapFactory.decodeFile(srcPath,newOpts);
	}
	
	public byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90; close has no effect on a ByteArrayOutputStream, so toByteArray still
		// works afterwards.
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
