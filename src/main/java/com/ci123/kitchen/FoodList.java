/*
 * Shows a paged list of dishes for one category, loaded from a dish-list endpoint. onCreate reads
 * the category name and id from the intent, binds the shared list to the adapter and starts a
 * worker thread for page 1. Refresh and load-more start their own workers. Each worker posts the
 * reply to mUIHandler, which parses it on the main thread and either adds rows and notifies the
 * adapter or stops the list's spinners and shows a toast. The page field is shared by onLoadMore,
 * its worker and the handler.
 */
package com.ci123.kitchen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.adapter.FoodAdapter;
import com.ci123.util.Util;
import com.ci123.widget.PullDownView;
import com.ci123.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodList extends BaseActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener {
	
	private FoodAdapter myAdapter;
	private ImageButton back;
	private TextView title;
	private String name;
	private String id;
	/**
	 * The endpoint is built from MenuActivity.api_url when the activity object is constructed.
	 */
	private String url = MenuActivity.api_url+"dish_list.php";
	private PullDownView pdView;
	private ListView listView;
	/**
	 * This is the same list object the adapter shows, so handler changes appear after
	 * notifyDataSetChanged.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	/**
	 * Holds the last page requested. onLoadMore raises it before its request, and case 11 lowers
	 * it again when that request fails.
	 */
	private int page = 1;
	private int limit = 20;
	/**
	 * The default "1" is replaced by the "ca_id" extra in onCreate.
	 */
	private String stageId = "1";
	private JSONArray jsonArray;
	private XListView mListView;
	private LinearLayout loadImg;
	private ImageView ipb;
	private Animation progressAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food_list);
		
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		ipb = (ImageView) findViewById(R.id.ipb);
		ipb.startAnimation(progressAnimation);
		loadImg = (LinearLayout)findViewById(R.id.load_img);
		back = (ImageButton)findViewById(R.id.back);
		title = (TextView)findViewById(R.id.title);
		// The launching intent must carry extras with "ca_name" and "ca_id"; with no extras,
		// getExtras() returns null and this line throws.
		name = getIntent().getExtras().getString("ca_name");
		stageId = getIntent().getExtras().getString("ca_id");
		title.setText(name);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToBack();
			}
		});
		

        mListView = (XListView) findViewById(R.id.xListView);
        // Enabling pull-to-load lets the list call onLoadMore when pulled up at its end.
        mListView.setPullLoadEnable(true);
        myAdapter = new FoodAdapter(this,list);
        mListView.setAdapter(myAdapter);
        mListView.setXListViewListener(this);
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = Util.HttpGetData(url+"?stage_id="+stageId+"&page="+page+"&limit="+limit);
				System.out.println(jsonObject);
				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 1;
					mUIHandler.sendMessage(msg);
				}else{
					// A failed first load sends 11, which lowers page from 1 to 0. The next
					// pull-up then raises it back to 1 and asks for page 1 again.
					mUIHandler.sendEmptyMessage(11);
				}
			}
		}).start();

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id is read from the tapped row's view, not from list.
		TextView foodId = (TextView)view.findViewById(R.id.food_id);
		Intent intent = new Intent(FoodList.this,Detail.class);
		Bundle bundle = new Bundle();
		bundle.putString("food_id", foodId.getText().toString());
		intent.putExtras(bundle);
		startActivity(intent);
		// The slide-in transition is set right after startActivity so it applies to this launch.
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
	}
	
	@Override
	public void onRefresh() {
		// The request asks for page 1; page is reset when its rows arrive (case 2), so a failed
		// refresh keeps the rows shown and their page.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = Util.HttpGetData(url+"?stage_id="+stageId+"&page=1&limit="+limit);
				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 2;
					mUIHandler.sendMessage(msg);
				}else{
					mUIHandler.sendEmptyMessage(10);
				}
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		// page is raised on the main thread before the worker reads it. With limit 20 and page 1
		// shown, the request asks for page=2, that is, rows 21 to 40.
		page++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = Util.HttpGetData(url+"?stage_id="+stageId+"&page="+page+"&limit="+limit);
				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 3;
					mUIHandler.sendMessage(msg);
				}else{
					mUIHandler.sendEmptyMessage(11);
				}
			}
		}).start();
	}
	
	/**
	 * Ends both the pull-down and the pull-up states and sets the refresh label to "just now".
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mListView.setRefreshTime("刚刚");
		
	}
	
	/**
	 * Runs on the main thread, which created it. Worker threads post results here because only the
	 * main thread may touch views. what: 1 first load, 2 refresh, 3 load more, 10 network failure,
	 * 11 a failed first load or load more, whose page the next load more asks for again. A reply
	 * without data counts as failed.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            	try {
					// getJSONArray throws if "data" is missing or is not an array, and that case
					// is routed to the failure message.
					jsonArray = ((JSONObject)msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					// The failure message is queued, so the page change and toast happen after
					// this call returns.
					sendEmptyMessage(11);
					break;
				}
            	loadList(jsonArray);
            	myAdapter.notifyDataSetChanged();
            	onLoad();
                
                loadImg.setVisibility(View.GONE);
				ipb.clearAnimation();
                ((LinearLayout)findViewById(R.id.list_box)).setVisibility(View.VISIBLE);
                break;
            case 2:
            	try {
					jsonArray = ((JSONObject)msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					sendEmptyMessage(10);
					break;
				}
            	// The page is reset and the list cleared only after "data" has parsed, so the new
            	// first page replaces the old rows.
            	page = 1;
            	list.clear();
            	loadList(jsonArray);
            	myAdapter.notifyDataSetChanged();
            	onLoad();
                break;
            case 3:
            	try {
					jsonArray = ((JSONObject)msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					sendEmptyMessage(11);
					break;
				}
            	loadList(jsonArray);
            	myAdapter.notifyDataSetChanged();
            	onLoad();
                break;
            case 5:
            	myAdapter.notifyDataSetChanged();
            	break;
            case 11:
            	page--;
            	// then on as a network failure
            case 10:
            	mListView.stopRefresh();
            	mListView.stopLoadMore();
        		Toast.makeText(FoodList.this, "网络不稳定！", 1000).show();
            	// A failed first load shows the list box too, so it can be pulled to load again.
            	loadImg.setVisibility(View.GONE);
				ipb.clearAnimation();
                ((LinearLayout)findViewById(R.id.list_box)).setVisibility(View.VISIBLE);
            	break;
            }
            
    		
        }
	};
	
	
	/**
	 * Appends the objects in their array order. An element that is not an object stops the loop
	 * but keeps the rows already added. An empty array adds nothing.
	 */
	private void loadList(JSONArray data){
		try{
			for (int i = 0; i < data.length(); i++) {
				list.add(data.getJSONObject(i));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The exit transition is set right after finish so the slide-out plays.
	 */
	private void goToBack(){
		finish();
		overridePendingTransition(R.anim.push_left_null,R.anim.push_left_out);
	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key uses the same exit path and animation as the title bar's back
		// button.
		goToBack();
	}
}
