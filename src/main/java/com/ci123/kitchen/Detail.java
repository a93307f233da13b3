/*
 * Shows one dish from a JSON record and lets the user keep it in a local shopping list, mark it as
 * collected, share it and upload a photo of their own cooking. onCreate draws a cached copy from
 * the internal file named after the dish id, then fetches the record on a background thread. The
 * result goes to mUIHandler, which saves it over the cache and calls UpdateViews again. The
 * shopping list is a JSON array in recipe.txt holding the jsonFood entries. When a scroll gesture
 * ends, the handler polls the scroll offset until it settles, and showNextCont then reveals the
 * second and third sections in turn. The upload path is dialog, gallery or camera, square crop,
 * then UploadProduction.
 */
package com.ci123.kitchen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.imgcase.ImageLoader;
import com.ci123.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMWXHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every button: each view registers this activity, and onClick picks the
 * action by view id.
 */
public class Detail extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout mainLayout;
	
	private LinearLayout numBtn1;
	
	private LinearLayout numBtn2;
	
	private LinearLayout layout1;
	
	private LinearLayout layout2;
	
	private LinearLayout layout3;
	
	private LinearLayout footer;
	
	private LinearLayout foodLayout;
	
	private LinearLayout stepLayout;
	
	private LinearLayout showLayout;
	
	private LinearLayout talkLayout;
	
	private LinearLayout commentBtn;
	
	private LinearLayout uploadBtn;
	
	private LinearLayout loadImg;
	
	private ImageView ipb;
	
	private TextView collect;
	
	private TextView order;
	
	private TextView upload;
	
	private TextView more2;
	
	private TextView more3;
	
	private TextView empty2;
	
	private TextView empty3;
	
	private ImageButton back;
	
	private TextView num1;
	
	private TextView num2;
	
	private TextView num3;
	
	private ImageView foodPic;
	
	private TextView foodTitle;
	
	private TextView foodContent;

	private LinearLayout bottom;
	
	private LayoutInflater layoutInflater;

    private ProgressBar pbBar;
	
	/**
	 * A single loader draws the dish picture, the work pictures and the avatars.
	 */
	public ImageLoader imageLoader;
	
	/**
	 * Taken from the "food_id" intent extra. It names the cache file, goes into every request, and
	 * matches entries in recipe.txt.
	 */
	private String foodId;
	
	/**
	 * Read from shared preferences with an empty default, and sent with the fetch, collect and
	 * share requests.
	 */
	private String user_id;
	
	private TextView tt;
	
	private ScrollView sv;
	
	private JSONObject jsonObject;
	
	private JSONArray jsonArray;
	
	/**
	 * The entry that gets stored in recipe.txt. UpdateViews fills it with id, title and the "use"
	 * array as "info". Before the first UpdateViews it is an empty object.
	 */
	private JSONObject jsonFood;
	
	private int orderPress = 0;
	
	/**
	 * The scroll offset seen at the last message-10 poll. Two equal readings in a row mean
	 * scrolling has stopped.
	 */
	private int lastY = 0;
	
	/**
	 * Static, so it outlives this instance. It is set to 0 before each child screen opens, and
	 * onResume fetches the dish again only when it is 1.
	 */
	public static int hasChanged = 0;
	
	/**
	 * True while a section request from showNextCont is running, so that no second request starts.
	 */
	private boolean load;
	
	/**
	 * Set once the second section is shown. cont3 does the same for the third, and showNextCont
	 * reveals them only in that order.
	 */
	private boolean cont2;
	
	private boolean cont3;
	
	/**
	 * 1 when the user has collected the dish. It starts from the server value and is then flipped
	 * locally by the collect button.
	 */
	int is_collect = 0;

	private int refreshNum = 0;
    
    /**
     * Passed to ImageLoader for the dish picture only. It is cleared when a cached copy is drawn
     * first, so the network redraw does not animate again.
     */
    private boolean anim;
    
	private static final int FLING_MIN_DISTANCE = 200;
    
	private static final int FLING_MIN_VELOCITY = 400;
	
	/**
	 * The base endpoint. The page fetch adds a "?v=1&id=...&user_id=..." query, while showNextCont
	 * calls it bare.
	 */
	private String url = MenuActivity.api_url + "dish_view.php";
	
	private Animation progressAnimation;
	
    /**
     * Index 0 opens the gallery and index 1 the camera, which matches the "which" switch in
     * showImageDialog.
     */
    private String[] items = new String[] { "相册", "拍照" };

    /**
     * Relative to external storage. The camera writes here and onActivityResult case 101 reads the
     * same file back.
     */
    private static final String IMAGE_FILE_NAME = "/ci123Chufang/myProductionO.jpg";
	
    UMSocialService mController;
    
    String appID = "YOUR_WX_APP_ID";
    String contentUrl = "http://www.kitchen.example";
    
    /**
     * Makes sure the share handlers and share content are set only on the first UpdateViews call.
     * When a cache exists, that is the cached data.
     */
    int hasSet = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		
		// Builds the social share service and takes the listed platforms out of its share panel,
		// leaving the rest for openShare.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share",
				RequestType.SOCIAL);
		mController.getConfig().removePlatform( SHARE_MEDIA.RENREN, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT ,SHARE_MEDIA.SMS);
		
		// The first drawing animates unless the cache read below clears this flag.
		anim = true;
        jsonFood = new JSONObject();
		// The spinner keeps running until UpdateViews or message 100 or 101 clears it.
		progressAnimation  = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		ipb = (ImageView) findViewById(R.id.ipb);
		ipb.startAnimation(progressAnimation);
		user_id = Util.readSharedPreferences("user_id", "", this);
		sv = (ScrollView) findViewById(R.id.sv);
		collect = (TextView) findViewById(R.id.collect);
		order = (TextView) findViewById(R.id.order);
		upload = (TextView) findViewById(R.id.upload);
		more2 = (TextView) findViewById(R.id.more2);
		more3 = (TextView) findViewById(R.id.more3);
		empty2 = (TextView) findViewById(R.id.empty2);
		empty3 = (TextView) findViewById(R.id.empty3);
		num1 = (TextView) findViewById(R.id.num1);
		num2 = (TextView) findViewById(R.id.num2);
		num3 = (TextView) findViewById(R.id.num3);
		bottom = (LinearLayout) findViewById(R.id.bottom);
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		numBtn1 = (LinearLayout) findViewById(R.id.num1btn);
		numBtn2 = (LinearLayout) findViewById(R.id.num2btn);
		layout1 = (LinearLayout) findViewById(R.id.cont1);
		layout2 = (LinearLayout) findViewById(R.id.cont2);
		layout3 = (LinearLayout) findViewById(R.id.cont3);
		foodLayout = (LinearLayout) findViewById(R.id.layout_food);
		stepLayout = (LinearLayout) findViewById(R.id.layout_step);
		showLayout = (LinearLayout) findViewById(R.id.layout_show);
		talkLayout = (LinearLayout) findViewById(R.id.layout_talk);
		commentBtn = (LinearLayout) findViewById(R.id.comment_btn);
		uploadBtn = (LinearLayout) findViewById(R.id.upload_btn);
		back = (ImageButton) findViewById(R.id.back);
        pbBar = (ProgressBar) findViewById(R.id.pb);
		loadImg = (LinearLayout) findViewById(R.id.load_img);
		foodPic = (ImageView) findViewById(R.id.food_pic);
		foodTitle = (TextView) findViewById(R.id.food_title);
		foodContent = (TextView) findViewById(R.id.food_content);
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(getApplicationContext());
        
		// The intent must carry extras, or getExtras returns null and this line throws.
		foodId = getIntent().getExtras().getString("food_id");
		if(foodId!=null && !foodId.equals("")){
			System.out.println("接受foodId=" + foodId);
		}

        // The share link carries the user and dish ids. It has to be set before UpdateViews, which
        // passes it to the share handlers on the first call.
        contentUrl = "http://baby.kitchen.example/yunqi/m/download/chufang/share.php?user_id=" + user_id + "&dish_id=" + foodId + "&page_id=1&plat_id=2";
        
		//读配方，判断是否已添加清单
		JSONArray jsonCase = readJsonData("recipe.txt");
    	// If recipe.txt holds an entry with this id, the button is marked as added with tag "1".
    	// Otherwise the layout's own tag stays, and onClick treats any tag other than "0" as
    	// added.
    	if(jsonCase != null){
        	try {
				for(int i=0; i<jsonCase.length();i++){
					JSONObject jsonTmp = jsonCase.getJSONObject(i);
					if(jsonTmp.getString("id").equals(foodId)){
						order.setTag("1");
				    	order.setText("已添加");
				    	order.setBackgroundResource(R.drawable.circle_bg_green);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
    	}
		
		collect.setOnClickListener(this);
		order.setOnClickListener(this);
		upload.setOnClickListener(this);
		back.setOnClickListener(this);
		commentBtn.setOnClickListener(this);
		uploadBtn.setOnClickListener(this);
		more2.setOnClickListener(this);
		more3.setOnClickListener(this);
		empty2.setOnClickListener(this);
		empty3.setOnClickListener(this);
		numBtn1.setOnClickListener(this);
		numBtn2.setOnClickListener(this);
		// When the finger lifts, message 10 starts scroll polling. Returning false lets the
		// ScrollView handle the touch as usual.
		sv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					mUIHandler.sendEmptyMessage(10);
				}
				return false;
			}
		});
		
		//读取缓存
		JSONObject jsonObjectCase = readObjectData(foodId + ".txt");
		// The cached record is drawn at once and without animation. The network reply later
		// redraws over it.
		if(jsonObjectCase != null){
			anim = false;
        	UpdateViews(jsonObjectCase);
    	}
		
		//更新页面
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread. A null reply counts as a network failure (101), a "ret"
				// other than 1 means a missing dish (100), and anything else goes to message 1.
				jsonObject = Util.HttpGetData(url + "?v=1&id=" + foodId + "&user_id=" + user_id);
				if(jsonObject != null){
					// Defaults to 1, so a reply without a readable "ret" is treated as success.
					int ret = 1;
					try {
						ret = jsonObject.getInt("ret");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if(ret == 1){
						Message msg = Message.obtain();
						msg.obj = jsonObject;
						msg.what = 1;
						mUIHandler.sendMessage(msg);					
					}else{
						mUIHandler.sendEmptyMessage(100);
					}
				}else{
					mUIHandler.sendEmptyMessage(101);
				}
			}
		}).start();
		
	}
	
	//更新ui
	private void UpdateViews(JSONObject jsonObject){
		// Every field is read inside one try. The first missing key ends the reads there and
		// leaves all later locals null, and jsonFood is only updated if every read before it
		// succeeded.
		JSONObject numInfo = null;
		JSONArray foodList = null;
		JSONArray jsonStep = null;
		JSONArray jsonShow = null;
		JSONArray jsonTalk = null;
		String dishTitle = null;
		String dishContent = null;
		String dishPic = null;
		String tnum1 = null;
		String tnum2 = null;
		String tnum3 = null;
		try {
			numInfo = jsonObject.getJSONObject("num_info");
			dishPic = jsonObject.getString("pic");
			dishTitle = jsonObject.getString("title");
			tnum1 = numInfo.getString("cook_num");
			tnum2 = numInfo.getString("collect_num");
			tnum3 = numInfo.getString("reply_num");
			is_collect = jsonObject.getInt("is_collect");
			dishContent = jsonObject.getString("content");
			foodList = jsonObject.getJSONArray("use");
			jsonStep = jsonObject.getJSONArray("stage");
			jsonShow = jsonObject.getJSONArray("cook");
			jsonTalk = jsonObject.getJSONArray("reply");
            // jsonFood is updated in place, so adding to the list after a refresh stores the
            // newest title and ingredients.
            jsonFood.put("id", foodId);
            jsonFood.put("title", dishTitle);
            jsonFood.put("info", foodList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        // For example, a width of 1080 px gives a height of 720 px.
        int width = metric.widthPixels;
        // The picture is shown at full screen width with a 3:2 ratio.
        int height = width*2/3;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		foodPic.setLayoutParams(lp);
		foodPic.setScaleType(ImageView.ScaleType.FIT_XY);
		System.out.println("anim=="+anim);
		imageLoader.DisplayImage(dishPic, foodPic, R.drawable.food_default, false,anim);
		foodTitle.setText(dishTitle);
		foodContent.setText(dishContent);
		num1.setText(tnum1);
		num2.setText(tnum2);
		num3.setText(tnum3);
		
		// Only the collected look is applied here. An is_collect of 0 leaves the button as it
		// already is.
		if(is_collect==1){
			collect.setText("已收藏");
	    	collect.setBackgroundResource(R.drawable.circle_bg_green);
		}

        // Passing the title and picture of the first record to the share setup ties sharing to
        // whichever copy was drawn first.
        if (hasSet == 0) {
            hasSet=1;
            UMWXHandler wxHandler =  mController.getConfig().supportWXPlatform(this,appID,contentUrl);
            wxHandler.setWXTitle("妈妈厨房 "+dishTitle);
            UMWXHandler circleHandler = mController.getConfig().supportWXCirclePlatform(this, appID, contentUrl);
            circleHandler.setCircleTitle("妈妈厨房 "+dishTitle);

            mController.setShareContent(dishContent);
            mController.setShareMedia(new UMImage(Detail.this, dishPic));
        }
		
		// UpdateViews can run twice, once from the cache and once from the network. Clearing each
		// list first keeps rows from being added twice.
		foodLayout.removeAllViews();		
		//------------所需材料-----------
		for(int i = 0; i < foodList.length(); i++){
			View vi = layoutInflater.inflate(R.layout.food_item, null);
			TextView foodName = (TextView) vi.findViewById(R.id.food_name);
			TextView foodNum = (TextView) vi.findViewById(R.id.food_num);
			TextView foodLine = (TextView) vi.findViewById(R.id.food_line);
			try{
				JSONObject jsonTmp = (JSONObject)foodList.get(i);
				foodName.setText(jsonTmp.getString("name"));
                foodNum.setText(jsonTmp.getString("num"));
			}catch(JSONException e){
				e.printStackTrace();
			}
			if(i == foodList.length() - 1)
				foodLine.setVisibility(View.GONE);				
			foodLayout.addView(vi);
		}
				
		stepLayout.removeAllViews();
		//----------具体步骤-------
		for(int i = 0; i < jsonStep.length(); i++){
			
			View vi = layoutInflater.inflate(R.layout.step_item, null);
			TextView stepNum = (TextView) vi.findViewById(R.id.step_num);
			TextView stepCont = (TextView) vi.findViewById(R.id.step_cont);

			try{
				JSONObject jsonTmp = (JSONObject)jsonStep.get(i);
				stepNum.setText(Integer.toString(i+1));
				stepCont.setText(jsonTmp.getString("content"));
			}catch(JSONException e){
				e.printStackTrace();
			}
			stepLayout.addView(vi);
		
		}
		
		showLayout.removeAllViews();	
		//----------用户作品-----------
		for(int i = 0; i < jsonShow.length(); i++){
			JSONObject jsonTmp = null;
			JSONObject jsonTmp2 = null;
			try {
				jsonTmp = (JSONObject)jsonShow.get(i);
				jsonTmp2 = jsonTmp.getJSONObject("user");				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		
			View vi = layoutInflater.inflate(R.layout.usershow_item, null);
			ImageView showImg = (ImageView) vi.findViewById(R.id.show_img);
			ImageView showHead = (ImageView) vi.findViewById(R.id.show_head);
			TextView showName = (TextView) vi.findViewById(R.id.show_name);
			TextView showAge = (TextView) vi.findViewById(R.id.show_age);
			TextView showCont = (TextView) vi.findViewById(R.id.show_cont);
			TextView showLine = (TextView) vi.findViewById(R.id.item_line2);
			
			try {
				showName.setText(jsonTmp2.getString("nickname"));
				showAge.setText(jsonTmp2.getString("age_str"));
				showCont.setText(jsonTmp.getString("content"));				
				imageLoader.DisplayImage(jsonTmp.getString("pic"), showImg, R.drawable.food_default, false,true);
				imageLoader.DisplayImage(jsonTmp2.getString("avatar"), showHead, R.drawable.head_default, true,true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(i == jsonShow.length() - 1)				
				showLine.setVisibility(View.GONE);
			
			showLayout.addView(vi);
				
		}

		// cook_num is the total and jsonShow holds only the rows sent. cook_num must parse as an
		// integer. "0" shows the empty prompt instead.
		if(Integer.parseInt(tnum1)>jsonShow.length()){
			// With cook_num "5" and 3 rows, "more" is shown. "0" shows the empty prompt, and "3"
			// with 3 rows hides the prompt. Nothing here hides "more" again once it is shown.
			more2.setVisibility(View.VISIBLE);
		}else if(tnum1.equals("0")){
			empty2.setVisibility(View.VISIBLE);
		}else if(!tnum1.equals("0")){
			empty2.setVisibility(View.GONE);			
		}
		
		talkLayout.removeAllViews();	
		//----------交流与讨论-----------		
		for(int i = 0; i < jsonTalk.length(); i++){
			JSONObject jsonTmp = null;
			JSONObject jsonTmp2 = null;
			try {
				jsonTmp = (JSONObject)jsonTalk.get(i);
				jsonTmp2 = jsonTmp.getJSONObject("user");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			View vi = layoutInflater.inflate(R.layout.usertalk_item, null);
			TextView talkDate = (TextView) vi.findViewById(R.id.talk_date);
			ImageView talkHead = (ImageView) vi.findViewById(R.id.talk_head);
			TextView talkName = (TextView) vi.findViewById(R.id.talk_name);
			TextView talkAge = (TextView) vi.findViewById(R.id.talk_age);
			TextView talkCont = (TextView) vi.findViewById(R.id.talk_cont);
			TextView talkLine = (TextView) vi.findViewById(R.id.item_line3);
			
			try {
				talkName.setText(jsonTmp2.getString("nickname"));
				talkAge.setText(jsonTmp2.getString("age_str"));
				talkCont.setText(jsonTmp.getString("content"));
				talkDate.setText(jsonTmp.getString("show_date"));			
				imageLoader.DisplayImage(jsonTmp2.getString("avatar"), talkHead, R.drawable.head_default, true,true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(i == jsonTalk.length() - 1)				
				talkLine.setVisibility(View.GONE);			
			talkLayout.addView(vi);
		}
		
		// The same rule applied to reply_num and the discussion rows. For example, reply_num "8"
		// with 5 rows shows "more3".
		if(Integer.parseInt(tnum3)>jsonTalk.length()){
			more3.setVisibility(View.VISIBLE);
		}else if(tnum3.equals("0")){
			empty3.setVisibility(View.VISIBLE);
		}else if(!tnum3.equals("0")){
			empty3.setVisibility(View.GONE);			
		}

		// Drawing is done, so the loading layer is swapped for the content and the bottom bar.
		loadImg.setVisibility(View.GONE);
		ipb.clearAnimation();
		sv.setVisibility(View.VISIBLE);
		bottom.setVisibility(View.VISIBLE);
	}
	
	//滑到底部附近时依次加载第二、三内容
	private boolean showNextCont(){
		// Fires once the scroll reaches within 100 dp of the bottom. The load flag allows only
		// one request at a time.
		if((!load)&&(sv.getScrollY() >=(mainLayout.getHeight()-sv.getHeight()-Util.dip2px(this, 100)))){
			
			// Only the null check on the reply decides the result, and its content is not used.
			// The first pass reveals section 2 and a later one reveals section 3. The method
			// returns true when it starts a request.
			if(!cont2){
				load = true;
				new Thread(new Runnable(){
					@Override
					public void run() {
						JSONObject js = Util.HttpGetData(url);
						if(js!=null){
							Message msg = Message.obtain();
							msg.what = 8;
							mUIHandler.sendMessage(msg);
						}
						// Cleared even when the reply is null, so a later scroll can try again.
						load = false;									
					}}).start();
				return true;
			}else if(!cont3){
				load = true;
				new Thread(new Runnable(){
					@Override
					public void run() {
						JSONObject js = Util.HttpGetData(url);
						if(js!=null){
							Message msg = Message.obtain();
							msg.what = 9;
							mUIHandler.sendMessage(msg);
						}
						load = false;									
					}}).start();
				return true;
			}
		}
        return false;
	}
	
	//提交收藏状态
	private void userCollect(final int state){
		// The request runs without waiting and its reply is ignored. The caller has already
		// changed the button and the count. A state of 1 collects the dish and 0 removes it.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Util.HttpGetData(MenuActivity.api_url + "user_collect.php?user_id=" + user_id + "&dish_id=" + foodId +"&state=" + state);
				
			}}).start();
	}
	
	/**
	 * Created as a field, so it belongs to the thread that builds the activity, and every message
	 * is handled on the UI thread. The codes are 1 for page data, 8 and 9 for sections, 10 for
	 * scroll polling, 11 for shrinking tt, and 100 and 101 for errors.
	 */
	private Handler mUIHandler = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
			switch (msg.what) {
				case 1://加载数据并缓存
                        try {
                            // Only the "data" object is cached, and it is saved before drawing, so
                            // the next visit can show it at once.
                            jsonObject = ((JSONObject) msg.obj).getJSONObject("data");
                            saveObjectData(foodId + ".txt", jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without data (the reload in onResume skips the ret check)
                            // ends as a dish the server lacks.
                            sendEmptyMessage(100);
                            break;
                        }
					UpdateViews(jsonObject);
					break;
				case 8://第二内容加载完毕
					cont2 = true;
					layout2.setVisibility(View.VISIBLE);
					break;
				case 9://第三内容加载完毕
					cont3 = true;
                    pbBar.setVisibility(View.GONE);
					layout3.setVisibility(View.VISIBLE);
					break;
				case 10://用户行为结束判断
					// Polls every 5 ms until two readings agree, which means the scroll has
					// stopped, and only then checks the distance to the bottom.
					if(lastY==sv.getScrollY()){
						showNextCont();
					}else{
						lastY = sv.getScrollY();
						mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(10), 5);
					}	
					break;
				case 11://逐步缩小tt的高度直至为0
					int h = tt.getHeight();
					// Each step takes 4 dp off tt's height, every 5 ms. The last step sets 0 exactly, so
					// the height never goes negative.
					int l = h - Util.dip2px(getApplicationContext(), 4);
					// For example, at a density of 2 each step removes 8 px, so 100 px becomes 92,
					// 84 and so on down to 4. The next step would give -4, so the height is set to
					// 0.
					if(l>0){
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tt.getWidth(), l);
						tt.setLayoutParams(lp);
						mUIHandler.sendMessageDelayed(mUIHandler.obtainMessage(11), 5);
					}else{
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tt.getWidth(), 0);
						tt.setLayoutParams(lp);					
					}
					break;
				case 100:
					loadImg.setVisibility(View.GONE);
					ipb.clearAnimation();
					Toast.makeText(Detail.this, "这道菜不存在！", 3000).show();
					break;
				case 101:
					loadImg.setVisibility(View.GONE);
					ipb.clearAnimation();
					Toast.makeText(Detail.this, "请检查网络再试！", 3000).show();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {		
		// Every registered view is handled by id. An id with no case does nothing.
		switch (v.getId()) {
		case R.id.back://返回
			goToBack();
			break;
		case R.id.num1btn://跳转至第二内容
			int[] location = new int[2];
			layout2.getLocationInWindow(location);
			int y1 = location[1];
			int y2 = sv.getScrollY();
			// getLocationInWindow gives the section's on-screen y. Adding the current scroll turns
			// it into a content offset, and 50 px of margin is left above.
			sv.scrollTo(0, y1+y2-50);
			break;
		case R.id.num2btn://跳转至第三内容
			int[] location2 = new int[2];
			layout3.getLocationInWindow(location2);
			int y3 = location2[1];
			int y4 = sv.getScrollY();
			sv.scrollTo(0, y3+y4-50);
			break;
		case R.id.collect://收藏
			// The label, colour and count change right away, before the request has any reply.
			// num2 must hold an integer. MyCollect.hasChanged is set to 1 on removal and 0 on
			// adding.
			if(is_collect==1){
				userCollect(0);
				is_collect=0;
				collect.setText("菜谱收藏");
		    	collect.setBackgroundResource(R.drawable.circle_bg_red);
				
				int num = Integer.parseInt(num2.getText().toString());
				num2.setText((num-1)+"");
				MyCollect.hasChanged=1;
			}else{
				userCollect(1);
				is_collect=1;
				collect.setText("已收藏");
		    	collect.setBackgroundResource(R.drawable.circle_bg_green);
				
				int num = Integer.parseInt(num2.getText().toString());
				num2.setText((num+1)+"");
				MyCollect.hasChanged=0;
			}			
			break;
		case R.id.order://清单
			//已添加
            FragmentPage4.hasChanged2 = 1;
			String tag = v.getTag().toString();
			if(tag.equals("0")){
		    	((TextView) v).setText("已添加");
		    	v.setTag("1");
		    	v.setBackgroundResource(R.drawable.circle_bg_green);
		    	
		    	// A null return means recipe.txt is missing or unreadable, so a new one-entry
		    	// array is written. The tag is the only thing that stops this dish being added
		    	// twice.
		    	JSONArray jsonCase = readJsonData("recipe.txt");
		    	if(jsonCase == null){
		    		JSONArray jsonCaseNew = new JSONArray();
		    		jsonCaseNew.put(jsonFood);
		    		saveJsonData("recipe.txt", jsonCaseNew);
		    	}else{
		    		jsonCase.put(jsonFood);
		    		saveJsonData("recipe.txt", jsonCase);
		    	}	    		
			}else{//+ 购物单
				((TextView) v).setText("+ 购买清单");
		    	v.setTag("0");
		    	v.setBackgroundResource(R.drawable.circle_bg_red);
		    	
		    	// The list is rebuilt without any entry whose id matches, so duplicates are
		    	// dropped too, and then written back over the file.
		    	JSONArray jsonCase = readJsonData("recipe.txt");
		    	JSONArray jsonCaseNew = new JSONArray();
		    	// This local hides the field and takes its value from jsonFood.
		    	String foodId;
				try {
					foodId = jsonFood.getString("id");
					for (int i = 0; i < jsonCase.length(); i++) {
						JSONObject jsonTmp = jsonCase.getJSONObject(i);
						if (!jsonTmp.getString("id").equals(foodId)) {
							jsonCaseNew.put(jsonTmp);
						}
					}
		    		saveJsonData("recipe.txt", jsonCaseNew);
				} catch (JSONException e) {
					e.printStackTrace();
				}		    	
			}
			break;
		case R.id.upload://分享
			mController.openShare(this, false);
			break;
		case R.id.more2://显示更多做法
			// Reset before opening a child screen, so onResume reloads only if that screen sets it
			// to 1.
			hasChanged = 0;
			Intent intent3 = new Intent(this, WorkList.class);
			Bundle bundle3 = new Bundle();
		    bundle3.putString("id", foodId);
		    bundle3.putString("type", "1");
		    intent3.putExtras(bundle3);
		    startActivity(intent3);
		    overridePendingTransition(R.anim.alpha_in,  
		    		R.anim.alpha_null);
			break;
		// The empty-works prompt opens the same upload dialog as upload_btn.
		case R.id.empty2:
			showImageDialog();
			break;
		// The "more" link opens the full list (type "all"). empty3 and comment_btn open it with
		// type "single".
		case R.id.more3:
			hasChanged = 0;
			Intent intent = new Intent(this, CommentList.class);
			Bundle bundle = new Bundle();
		    bundle.putString("type", "all");
		    bundle.putString("id", foodId);
		    intent.putExtras(bundle);
		    startActivity(intent);
		    overridePendingTransition(R.anim.alpha_in, 
		    		R.anim.alpha_null);
			break;
		case R.id.empty3:
			hasChanged = 0;
			Intent intent4 = new Intent(this, CommentList.class);
			Bundle bundle4 = new Bundle();
		    bundle4.putString("type", "single");
		    bundle4.putString("id", foodId);
		    intent4.putExtras(bundle4);
		    startActivity(intent4);
		    overridePendingTransition(R.anim.alpha_in, 
		    		R.anim.alpha_null);
			break;
		case R.id.comment_btn://发表评论
			hasChanged = 0;
			Intent intent2 = new Intent(this, CommentList.class);
			Bundle bundle2 = new Bundle();
		    bundle2.putString("type", "single");
		    bundle2.putString("id", foodId);
		    intent2.putExtras(bundle2);
		    startActivity(intent2);
		    overridePendingTransition(R.anim.alpha_in, 
		    		R.anim.alpha_null);
			break;
        case R.id.upload_btn://发表作品
            showImageDialog();
            break;
		default:
			break;
		}
	}

	//保存json对象数组
	private void saveJsonData(String fileName, JSONArray content){
		// Writes to app-private internal storage and replaces the whole file. Null content writes
		// nothing. Encoding uses the platform default charset, the same one the readers decode
		// with.
		if(content!=null){
			FileOutputStream outputStream = null;
			try {
				outputStream = openFileOutput(fileName,
						Context.MODE_PRIVATE);
				outputStream.write(content.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	//读取json对象数组
	private JSONArray readJsonData(String fileName){
		
		FileInputStream inputStream = null;
		JSONArray jsonArray = null;
	    try {
	    	inputStream = openFileInput(fileName);
			// Reads in 3072-byte chunks until end of file, so any size fits. It returns null if
			// the file is missing, reading fails or the text is not a JSON array.
			byte[] bytes = new byte[3072];
		    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
	        int len;
	        while((len = inputStream.read(bytes)) != -1){
	        	arrayOutputStream.write(bytes, 0, len);
	        }
	        inputStream.close();
	        arrayOutputStream.close();
	        String content = new String(arrayOutputStream.toByteArray());
	        try {
	        	jsonArray = new JSONArray(content);
				}
			  catch (JSONException e) {
				  e.printStackTrace();
			}
	    }catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    }catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return jsonArray;

	}
    
    private void showImageDialog(){
    	new AlertDialog.Builder(Detail.this).setTitle("上传作品")
        .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Request codes 100 (gallery) and 101 (camera) here match the cases in
                // onActivityResult.
                switch (which) {
                    case 0:
                        Intent intentFromGallery = new Intent();
                        intentFromGallery.setType("image/*"); // 设置文件类型
                        intentFromGallery
                                .setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intentFromGallery,
                        		100);
                        break;
                    case 1:
                        Intent intentFromCapture = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // 判断存储卡是否可以用，可用进行存储
                        if (isSdcardExisting()) {
                            // Without mounted storage, the camera starts with no output path, but
                            // case 101 then only shows a toast.
                            intentFromCapture.putExtra(
                            		MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(new File(Environment
                                            .getExternalStorageDirectory(),
                                    		IMAGE_FILE_NAME)));
                        }

                        startActivityForResult(intentFromCapture,
                        		101);
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
				
			}}).show();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel at any of the three steps ends the flow quietly.
        if (resultCode == RESULT_CANCELED) {
        	return;
        }else{
	        // 照相拿到数据后进行裁剪
	        switch (requestCode) {
	        case 100:
	            // The gallery returns a content URI, which goes straight to cropping.
	            startPhotoZoom(data.getData());
	            break;
	        case 101:
	            if (isSdcardExisting()) {
	                // This is the same file as the camera's EXTRA_OUTPUT. Because the name starts
	                // with "/", plain concatenation and File(parent, child) give the same path.
	                File tempFile = new File(
	                        Environment.getExternalStorageDirectory()
	                        + IMAGE_FILE_NAME);
	                startPhotoZoom(Uri.fromFile(tempFile));
	            } else {
	                Toast.makeText(this, "未找到存储卡,无法存储照片!", Toast.LENGTH_LONG)
	                        .show();
	            }
	
	            break;
	        case 102:
	            // Case 102 is the crop result. Its bitmap is in the extras because startPhotoZoom
	            // asks for return-data.
	            if (data != null) {
	                getImageToView(data);
	            }
	            break;
	        }
        }
    }
    
    private boolean isSdcardExisting() {
        final String state = Environment.getExternalStorageState();
        // Storage counts as usable only when mounted read-write. Read-only and other states return
        // false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    
    public void startPhotoZoom(Uri uri) {
        // Asks for a square crop scaled to 320 by 320 px, returned as a bitmap under the "data"
        // extra.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
 
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
 
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
 
        startActivityForResult(intent, 102);
    }
 
    private void getImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            // The cropped bitmap is saved to a file other than the camera's capture file. Its path
            // and the dish id then go to UploadProduction.
            Bitmap photo = extras.getParcelable("data");
            
            String pic_path = Util.SaveImageToSd(photo, "/ci123Chufang/myProduction.jpg");
			hasChanged=0;
            Intent intent = new Intent(this, UploadProduction.class);
            Bundle bundle = new Bundle();
            bundle.putString("img", pic_path);
            bundle.putString("id", foodId);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.alpha_in,  
            		R.anim.alpha_null);
        }
    }
    
	//保存json对象
	private void saveObjectData(String fileName, JSONObject content){
		// Works like saveJsonData but for one object. Here the file is the per-dish cache named
		// "<foodId>.txt".
		if(content!=null){
			FileOutputStream outputStream = null;
			try {
				outputStream = openFileOutput(fileName,
						Context.MODE_PRIVATE);
				outputStream.write(content.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	//读取json对象
	private JSONObject readObjectData(String fileName){
		
		FileInputStream inputStream = null;
		JSONObject jsonObject = null;
	    try {
	    	inputStream = openFileInput(fileName);
			// Works the same way as readJsonData, and returns null for a missing cache, failed
			// reads or text that is not a JSON object.
			byte[] bytes = new byte[3072];
		    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
	        int len;
	        while((len = inputStream.read(bytes)) != -1){
	        	arrayOutputStream.write(bytes, 0, len);
	        }
	        inputStream.close();
	        arrayOutputStream.close();
	        String content = new String(arrayOutputStream.toByteArray());
	        try {
	        	jsonObject = new JSONObject(content);
				}
			  catch (JSONException e) {
				  e.printStackTrace();
			}
	    }catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    }catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return jsonObject;

	}
	
	@Override
	protected void onDestroy(){

		super.onDestroy();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is reset before the fetch, so one change gives one reload. Here "ret" is not
		// checked. A null reply sends message 4, which has no case in the handler, so the page
		// stays as it is.
		if(hasChanged==1){
			hasChanged=0;
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonObject = Util.HttpGetData(url + "?v=1&id=" + foodId + "&user_id=" + user_id);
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
	}
	

	private void goToBack(){
	    // overridePendingTransition has to follow finish. FragmentPage1.top picks a fade-out when
	    // it is 1 and a slide-out otherwise.
	    finish();
	    if(FragmentPage1.top==1){
		    overridePendingTransition(R.anim.alpha_null,  
		    		R.anim.alpha_out);    	
	    }else{
			overridePendingTransition(R.anim.push_left_null,  
		    		R.anim.push_left_out);   
	    }
	}
	
	@Override  
    public void onBackPressed()  
    {  
        // The back key uses the same exit and animation as the back button.
        goToBack();  
    }  

}
