/*
 * Hosts the main screen: a bottom bar of four fragment tabs, a title bar whose buttons change with
 * the selected tab, and a left sliding menu of personal links. onCreate builds the views, then the
 * tabs, then the sliding menu, then the menu rows, because later steps use fields and layouts set
 * by earlier ones. The sliding menu's open and close callbacks keep menuOpen current, which the
 * back-key handling reads. The message count shown in the menu is passed to the message screen as
 * an extra and comes back through onActivityResult under request code 1.
 */
package com.ci123.kitchen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.util.Util;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MenuActivity extends FragmentActivity{
	
	public static String api_url = "http://api.recipes.example/ios/cf/";
	/**
	 * The four arrays below are parallel: index i gives tab i's fragment class, icon, tag and
	 * label, so they must keep the same length and order; the loop count comes from fragmentArray.
	 */
	private Class fragmentArray[] = {FragmentPage1.class, FragmentPage2.class, FragmentPage3.class, FragmentPage4.class};
	private int imageArray[] = {R.drawable.menu1_selected, R.drawable.menu2_selected, R.drawable.menu3_selected, R.drawable.menu4_selected};
	/**
	 * These tags are the ids that onTabChanged compares against, so renaming one here needs the
	 * same change there.
	 */
	private String tagArray[] = {"tab1", "tab2", "tab3", "tab4"};
	private String textArray[] = {"首页", "分类", "社区", "购买清单"};
	private LayoutInflater layoutInflater;
	private FragmentTabHost mTabHost;
	public SlidingMenu slidingMenu;
	private FrameLayout userBox;
	private ImageButton delete;
	private ImageButton user;
	private ImageButton search;
	private ImageButton post;
	private TextView title;
	private ImageView msgDot;
    private Context mContext;
    
    /**
     * Set by the sliding menu's opened and closed callbacks; while it is true, exitApp closes the
     * menu instead of counting a back press.
     */
    private boolean menuOpen;
    
    /**
     * Time of the last back press that armed the exit; num stays 0 until the first press, so the
     * first press only shows the hint even if it comes within 2000 ms of creation.
     */
    Long firstTime = System.currentTimeMillis();
    int num = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		mContext = this;
		UmengUpdateAgent.update(this);
		//初始化各个界面
		initViews();
		//初始化tab
		initFragmentTabHost();
		//初始化侧栏
		initSlidingMenu();
		//初始化侧栏
		initIndexLeft();
	}
	
	/**
	 * Looks up the title-bar views and wires their buttons; user also gets a long-click handler
	 * that opens the message screen directly, while delete is only shown and hidden by the tab
	 * listener.
	 */
	private void initViews(){
		userBox = (FrameLayout) findViewById(R.id.user_box);
		
		delete = (ImageButton) findViewById(R.id.delete);
		user = (ImageButton) findViewById(R.id.user);
		search = (ImageButton) findViewById(R.id.search);
		post = (ImageButton) findViewById(R.id.post);
		title = (TextView) findViewById(R.id.title);
		msgDot = (ImageView) findViewById(R.id.msg_dot);
		
		user.setOnClickListener(myClickListener);
		user.setOnLongClickListener(myLongClickListener);
		search.setOnClickListener(myClickListener);
		post.setOnClickListener(myClickListener);
	}

	/**
	 * 首页侧栏相关
	 */
	private LinearLayout top;
	private LinearLayout leftCollect; //我的收藏
	private LinearLayout leftWork; //晒我的作品
	private LinearLayout leftComment; //宝宝菜谱评论
	private LinearLayout leftPost; //我的帖子
	private LinearLayout leftReply; //我的评论
	private LinearLayout leftMsg; //我的消息
	private LinearLayout leftSet; //设置
	private LinearLayout leftPregnancy; // 调至孕微店
	private TextView leftMsgNum; //消息数量
	/**
	 * Looks up the rows of the sliding menu and routes all their clicks to myClickListener; it
	 * runs after initSlidingMenu because these views come from the menu layout set there.
	 */
	private void initIndexLeft(){
		leftCollect = (LinearLayout) findViewById(R.id.left_collect);
		leftWork = (LinearLayout) findViewById(R.id.left_work);
		leftComment = (LinearLayout) findViewById(R.id.left_comment);
		leftPost = (LinearLayout) findViewById(R.id.left_post);
		leftReply = (LinearLayout) findViewById(R.id.left_reply);
		leftMsg = (LinearLayout) findViewById(R.id.left_msg);
		leftSet = (LinearLayout) findViewById(R.id.left_set);
		leftPregnancy = (LinearLayout) findViewById(R.id.left_pregancewap);
		leftMsgNum = (TextView) findViewById(R.id.left_msg_num);
		
		leftCollect.setOnClickListener(myClickListener);
		leftWork.setOnClickListener(myClickListener);
		leftComment.setOnClickListener(myClickListener);
		leftPost.setOnClickListener(myClickListener);
		leftReply.setOnClickListener(myClickListener);
		leftMsg.setOnClickListener(myClickListener);
		leftSet.setOnClickListener(myClickListener);
		leftPregnancy.setOnClickListener(myClickListener);
	}
	
	private void initSlidingMenu(){
		// The menu panel is sized to 75% of the screen width, e.g. a 720 px screen gives a 540 px
		// panel.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		// Full-screen touch lets a swipe anywhere open the menu; onTabChanged keeps this only for
		// the first tab and turns it off on the others.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindWidth((int)(screenWidth * 0.75));
		slidingMenu.setFadeDegree(0.35f);
		// The menu wraps the activity's content view, so setContentView must already have run in
		// onCreate.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.activity_index_left);
		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
		    public void onOpened() {
		    	menuOpen = true;
		    }
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
		    public void onClosed() {
		    	menuOpen = false;
		    }
		});
	}

	/**
	 * 底部Tab相关
	 */
	private void initFragmentTabHost(){
		// Stored for getTabItemView, which the loop below calls, so it must be set before any tab
		// is added.
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        int count = fragmentArray.length;
        
        for(int i = 0; i < count; i++){
        	TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tagArray[i]).setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            // The child at index i is the indicator just added, so each tab gets the pressed-state
            // background right after creation.
            mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.menu_pressed);
        }
        
        // Reconfigures the title bar per tab: which of user box, search, post and delete show, the
        // title text, and whether swiping opens the sliding menu; an unknown tag leaves everything
        // unchanged.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("tab1")){
					delete.setVisibility(View.GONE);
					post.setVisibility(View.GONE);
					userBox.setVisibility(View.VISIBLE);
					search.setVisibility(View.VISIBLE);
					title.setText("妈妈厨房");
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				}else if(tabId.equals("tab2")){
					delete.setVisibility(View.GONE);
					post.setVisibility(View.GONE);
					userBox.setVisibility(View.GONE);
					search.setVisibility(View.VISIBLE);
					title.setText("菜谱分类"); 
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				}else if(tabId.equals("tab3")){
					delete.setVisibility(View.GONE);
					search.setVisibility(View.GONE);
					userBox.setVisibility(View.GONE);
					post.setVisibility(View.VISIBLE);
					title.setText("美食社区");
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				}else if(tabId.equals("tab4")){
					userBox.setVisibility(View.GONE);
					post.setVisibility(View.GONE);
					delete.setVisibility(View.VISIBLE);
					search.setVisibility(View.GONE);
					title.setText("购买清单");
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
				}
				
			}
        	
        });
	}
	/**
	 * Builds the indicator for tab index from the tab_item layout with that index's icon and
	 * label; index must be within the parallel arrays' bounds.
	 */
	private View getTabItemView(int index){
		View view = layoutInflater.inflate(R.layout.tab_item, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		imageView.setImageResource(imageArray[index]);
		
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(textArray[index]);
		
		return view;
	}
	
	/**
	 *  界面回退事件接受
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 for request 1, the message screen, is handled; the returned res count
		// drives the menu badge and the title-bar dot, e.g. 3 shows "3" and the dot, while 0 or
		// less hides both.
		if(resultCode == 1){
			switch (requestCode) {
				case 1:
					Bundle bundle = data.getExtras();
					int number = bundle.getInt("res");
					if(number > 0){
						leftMsgNum.setText("" + number);
						leftMsgNum.setVisibility(View.VISIBLE);
						msgDot.setVisibility(View.VISIBLE);
					}else{
						leftMsgNum.setVisibility(View.GONE);
						msgDot.setVisibility(View.GONE);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Long-pressing the user button opens the message screen the same way as the menu's message
	 * row, passing the badge text as num and waiting for the count in onActivityResult.
	 */
	View.OnLongClickListener myLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Intent intent = new Intent(MenuActivity.this, MyMsg.class);
        	Bundle bundle = new Bundle();
			bundle.putString("num", leftMsgNum.getText().toString());
			intent.putExtras(bundle);
	        startActivityForResult(intent, 1);
	        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
			return true;
		}
		
	};
	
	/**
	 * Shared by the title-bar buttons and every menu row, dispatching on view id; the user button
	 * toggles the sliding menu, and the others open screens with a slide-in transition, except
	 * search, which fades in.
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				case R.id.user:
					slidingMenu.toggle();
					break;
				case R.id.search:
					intent = new Intent(MenuActivity.this, Search.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
			        break;
				case R.id.post:
					intent = new Intent(MenuActivity.this, PostPublishNew.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_collect:
					intent = new Intent(MenuActivity.this, MyCollect.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_work:
			        intent = new Intent(MenuActivity.this, MyWork.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_comment:
					intent = new Intent(MenuActivity.this, MyDishReply.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_post:
					intent = new Intent(MenuActivity.this, MyPost.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_reply:
					intent = new Intent(MenuActivity.this, MyReply.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_msg:
					intent = new Intent(MenuActivity.this, MyMsg.class);
		        	Bundle bundle = new Bundle();
					bundle.putString("num", leftMsgNum.getText().toString());
					intent.putExtras(bundle);
			        // Started for result with request code 1 so the count it returns updates the
			        // badge.
			        startActivityForResult(intent, 1);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_set:
					intent = new Intent(MenuActivity.this, AppSet.class);
			        startActivity(intent);
			        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
					break;
				case R.id.left_pregancewap:
					Util.turnToPregnancy(mContext);
					break;
			}
		}
	};
	
	/**
	 * Pause and resume are reported to the analytics agent so it can track session time.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * With the menu open a back press only closes it; otherwise a first press, or one more than
	 * 2000 ms after the last, shows the hint and rearms, and a second press within 2000 ms
	 * finishes. E.g. presses at 0 and 1500 ms exit, while 0 and 2500 ms only show the hint twice.
	 */
	private void exitApp(){
		if(menuOpen){
			slidingMenu.showContent();
		}else{
			Long secondTime = System.currentTimeMillis();
			if(secondTime - firstTime > 2000 || num == 0){
				Toast.makeText(this, "再按一次退出", 2000).show();
				firstTime = secondTime;
				num = 1;
			}else{
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		exitApp();
	}
}
