/*
 * Searches dishes by title through a remote endpoint, lists the results page by page and keeps a
 * local history of search terms. A query from the search button, the keyboard's search action or a
 * history row goes through searchClick, which records a new term in history and its JSON file,
 * then calls getSearchData to fetch page 1 on a background thread. Worker threads pass replies to
 * mUIHandler, which was created on the main thread and builds rows through showBox2. Tapping
 * "more" calls getSearchMore for the next page. Those calls share page, history and loadingDialog,
 * and getSearchData must create the dialog before codes 1 or 10 dismiss it.
 */
package com.ci123.kitchen;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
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

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseActivity implements OnClickListener {

	private ImageButton back, search;
	private EditText cont;
	private LinearLayout historyList, foodList;
	public ImageLoader imageLoader;
	private ImageView ipb;
	private ScrollView box1, box2;
	private TextView historyDel, historyTip, more;
	private LayoutInflater layoutInflater;
	private Animation progressAnimation;
	private Dialog loadingDialog;
	private String url = MenuActivity.api_url + "dish_search.php";
	/**
	 * Number of the last page requested, starting at 1; getSearchData resets it and getSearchMore
	 * raises it.
	 */
	private int page = 1;
	/**
	 * Page size sent to the server; showBox2 also compares each reply's length with it.
	 */
	private int limit = 20;
	/**
	 * Past search terms, oldest first, new ones appended at the end; null when no readable file
	 * exists or after the list is cleared.
	 */
	private JSONArray history;

	/**
	 * Message codes: 1 is a first page that replaces the list, 2 is a further page appended below
	 * it, 10 means the first request failed, 11 means a further page failed (a reply without data
	 * counts as failed); "more" then asks for that page again.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONArray jsonArray = null;
			switch (msg.what) {
			// 加载网络数据
			case 1:
				// The old rows are removed before the reply is parsed, so a new search never keeps
				// results from the last one, even when it fails.
				foodList.removeAllViews();
				try {
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply without "data" takes the failure path, where code 10 dismisses the
					// loading dialog.
					sendEmptyMessage(10);
					break;
				}
				loadingDialog.dismiss();
				showBox2(jsonArray);
				box2.scrollTo(0, 0);
				break;
			case 2:
				try {
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					sendEmptyMessage(11);
					break;
				}
				showBox2(jsonArray);
				break;
			case 10:
				loadingDialog.dismiss();
				Toast.makeText(Search.this, "抱歉！没有搜索到相关内容！", 3000).show();
				break;
			case 11:
				// Undoes the increment made in getSearchMore, so the next tap on "more" asks for
				// the same page again.
				page--;
				more.setVisibility(View.VISIBLE);
				Toast.makeText(Search.this, "网络异常，请检查网络后重试", 3000).show();
				ipb.setVisibility(View.GONE);
				ipb.clearAnimation();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(this);
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		ipb = (ImageView) findViewById(R.id.ipb);
		back = (ImageButton) findViewById(R.id.back);
		search = (ImageButton) findViewById(R.id.search);
		cont = (EditText) findViewById(R.id.content);
		historyList = (LinearLayout) findViewById(R.id.history);
		foodList = (LinearLayout) findViewById(R.id.food_list);
		box1 = (ScrollView) findViewById(R.id.box1);
		box2 = (ScrollView) findViewById(R.id.box2);
		historyDel = (TextView) findViewById(R.id.history_delete);
		historyTip = (TextView) findViewById(R.id.history_tip);
		more = (TextView) findViewById(R.id.more);

		back.setOnClickListener(this);
		search.setOnClickListener(this);
		more.setOnClickListener(this);

		// readJsonData returns null for a missing file and also for an empty one left by
		// cleanFile, because an empty string does not parse as a JSON array; both cases show the
		// tip.
		history = this.readJsonData("search_history.txt");
		if (history != null) {
			showBox1(history);
		} else {
			historyTip.setVisibility(View.VISIBLE);
		}
		
		historyDel.setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				// Only the box is hidden; setting history to null makes the next search start a
				// fresh array and file.
				box1.setVisibility(View.GONE);
				history = null;
				cleanFile("search_history.txt");
			}
			
		});
		
		cont.setFocusable(true);  
		cont.setFocusableInTouchMode(true);  
		cont.requestFocus();

		cont.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action is handled; returning false for other actions
				// leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String str = cont.getText().toString().trim();
					searchClick(str);
					return true;
				}
				return false;
			}
		});
	}

	// 加载历史搜索
	private void showBox1(JSONArray jsonArray) {

		// Walks the array from its end so the newest terms come first, and stops after six rows;
		// with 8 stored terms, indexes 7 down to 2 are shown.
		int n = 0, i = jsonArray.length() - 1;

		for (; i >= 0; i--) {
			View vi = layoutInflater.inflate(R.layout.search_history_item, null);
			final TextView historyCont = (TextView) vi.findViewById(R.id.history_cont);
			final LinearLayout historyItem = (LinearLayout) vi.findViewById(R.id.history_item);
			String str = (String) jsonArray.opt(i);
			historyCont.setText(str);
			historyList.addView(vi);
			historyItem.setOnClickListener(new HistoryClick());
			n++;
			if (n >= 6) {
				break;
			}
		}
		historyDel.setVisibility(View.VISIBLE);
	}

	// 加载网络数据
	private void getSearchData(final String str) {
		// Every new search starts again at page 1, whatever page the last search reached.
		page = 1;
		
		box1.setVisibility(View.GONE);
		box2.setVisibility(View.GONE);
		
		// A new dialog is made for each search; the handler dismisses whichever one this field
		// holds when the reply arrives.
		loadingDialog = LoadingDialog.createLoadingDialog(this);
		loadingDialog.show();
		
		final Map<String, String> params = new HashMap<String, String>();
		// No files are sent, so the upload call gets an empty path list.
		final List<String> path_list = new ArrayList<String>();

		params.put("title", str);
		params.put("page", page + "");
		params.put("limit", limit + "");

		new Thread(new Runnable() {
			public void run() {

				// A null result means the request failed and is reported as code 10; any object
				// goes to code 1, where a missing "data" array is also treated as failure.
				JSONObject jsonObject = UploadUtil.upload(url, params, path_list);

				System.out.println(params.toString());
				System.out.println(jsonObject);
				System.out.println(path_list);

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
	
	// 加载更多数据
	private void getSearchMore(final String str) {
		// The search title is the text in the input box at the moment "more" is tapped.
		box1.setVisibility(View.GONE);		
		ipb.setVisibility(View.VISIBLE);
		ipb.startAnimation(progressAnimation);
		// The page number goes up before the request is sent; "more" is hidden until it ends, so a
		// second tap cannot skip a page.
		page = page + 1;
		more.setVisibility(View.GONE);
		// The page is turned into a string here, on the main thread, so the worker sends the
		// number in use when the user tapped.
		final String next = page + "";

		new Thread(new Runnable() {
			public void run() {
				final Map<String, String> params = new HashMap<String, String>();
				final List<String> path_list = new ArrayList<String>();
				params.put("title", str);
				params.put("page", next);
				params.put("limit", limit + "");
				JSONObject jsonObject = UploadUtil.upload(url, params, path_list);

				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 2;
					mUIHandler.sendMessage(msg);
				} else {
					mUIHandler.sendEmptyMessage(11);
				}
			}
		}).start();
	}

	private void showBox2(JSONArray jsonArray) {

		ipb.setVisibility(View.GONE);
		ipb.clearAnimation();
		
		// An empty page still falls through to show the list box, and it also hides "more" below.
		if (jsonArray.length() <= 0) {
			Toast.makeText(Search.this, "抱歉！没有搜索到相关内容！", 3000).show();
		}

		// A page of exactly 20 rows shows "more"; if the next page comes back empty, the toast
		// appears and "more" is hidden again.
		for (int i = 0; i < jsonArray.length(); i++) {
			View vi = layoutInflater.inflate(R.layout.food_list_item, null);
			LinearLayout foodListItem = (LinearLayout) vi.findViewById(R.id.food_list_item);
			ImageView foodImg = (ImageView) vi.findViewById(R.id.food_img);
			TextView foodTitle = (TextView) vi.findViewById(R.id.food_title);
			TextView foodTip = (TextView) vi.findViewById(R.id.food_tip);
			TextView foodNum = (TextView) vi.findViewById(R.id.food_num);
			// The dish id is written into this view of the row so that FoodClick can read it back
			// when the row is tapped.
			TextView foodId = (TextView) vi.findViewById(R.id.food_id);

			foodListItem.setBackgroundResource(R.drawable.none_touch);

			// If a key is missing, the fields after it stay unset and the row is still added; it
			// gets no click listener when the failure comes before that line.
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				imageLoader.DisplayImage(jsonObject.getString("pic"), foodImg, R.drawable.food_default, false, true);
				foodTitle.setText(jsonObject.getString("title"));
				foodTip.setText(jsonObject.getString("food_str"));
				foodNum.setText(jsonObject.getString("num") + " 人收藏");
				foodId.setText(jsonObject.getString("id"));
				foodListItem.setOnClickListener(new FoodClick());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			foodList.addView(vi);
		}
		box2.setVisibility(View.VISIBLE);
		
		// "more" shows only after a full page.
		if( this.limit > jsonArray.length() ) {
			this.more.setVisibility(View.GONE);
		} else {
			this.more.setVisibility(View.VISIBLE);
		}
	}
	
	private void searchClick(String str) {
		// An empty or all-blank query only shows a toast; no history change and no request.
		if (str.length() > 0) {
			Util.inputState(this, cont, false);
			if (history != null) {
				boolean has = false;
				for (int i = 0; i < history.length(); i++) {
					String str2 = (String) history.opt(i);
					// The match is exact and case-sensitive.
					if (str2.equals(str)) {
						has = true;
						break;
					}
				}

				// A term already in the list is not moved or saved again, so its place in the
				// history stays where it was first searched.
				if (has == false) {
					history.put(str);
					this.saveJsonData("search_history.txt", history);
				}
			} else {
				// The first search after the history is empty or cleared creates a new array and
				// file holding just this term.
				JSONArray jsonCaseNew = new JSONArray();
				jsonCaseNew.put(str);
				this.saveJsonData("search_history.txt", jsonCaseNew);
				history = jsonCaseNew;
			}

			getSearchData(str);
		} else {
			Toast.makeText(this, "搜索内容不能为空！", 1000).show();
		}
	}

	public void onClick(View v) {
		// Dispatches by view id for the three buttons wired in onCreate.
		switch (v.getId()) {
		case R.id.back:
			goToBack();
			break;
		case R.id.search:
			String str = cont.getText().toString().trim();
			searchClick(str);
			break;
		case R.id.more:
			getSearchMore(cont.getText().toString().trim());
			break;
		}
	}

	private class HistoryClick implements OnClickListener {

		public void onClick(View v) {
			// The term is read from the tapped row's text, copied into the input box so "more"
			// uses it, then searched like typed input.
			TextView tv = (TextView) v.findViewById(R.id.history_cont);
			String str = tv.getText().toString().trim();
			cont.setText(str);
			searchClick(str);
		}

	}

	private class FoodClick implements OnClickListener {

		public void onClick(View v) {
			TextView foodId = (TextView) v.findViewById(R.id.food_id);
			Intent intent = new Intent(Search.this, Detail.class);
			Bundle bundle = new Bundle();
			// Detail receives the dish id as the "food_id" string extra.
			bundle.putString("food_id", foodId.getText().toString());
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
		}

	}

	private void saveJsonData(String fileName, JSONArray content) {
		if (content != null) {
			try {
				// MODE_PRIVATE replaces the whole file, so each save writes the full array as JSON
				// text; a null array writes nothing.
				FileOutputStream outputStream = openFileOutput(fileName, MODE_PRIVATE);
				outputStream.write(content.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private JSONArray readJsonData(String fileName) {
		try {
			FileInputStream inputStream = openFileInput(fileName);
			// Reads in 3072-byte chunks until read returns -1, so files longer than the buffer are
			// read whole.
			byte[] bytes = new byte[3072];
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int len;
			while ((len = inputStream.read(bytes)) != -1) {
				arrayOutputStream.write(bytes, 0, len);
			}
			inputStream.close();
			arrayOutputStream.close();
			String content = new String(arrayOutputStream.toByteArray());
			try {
				return new JSONArray(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached for a missing file, a read error or text that is not a JSON array.
		return null;
	}
	
	private void cleanFile(String fileName){
		String cleanStr = "";
		FileOutputStream outStream;
		try {
			// The file is cut to zero length, not deleted; any error is ignored.
			outStream = openFileOutput(fileName, MODE_PRIVATE);
			outStream.write(cleanStr.getBytes());
			outStream.close();

		} catch (FileNotFoundException e1) {
		} catch (IOException e) {
		}
		
	}
	
	private void goToBack(){
		// Finishes with a fade animation; the back key takes the same path through onBackPressed.
		this.finish();
		this.overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}
	
	public void onBackPressed(){
		goToBack();
	}
}
