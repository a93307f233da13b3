/*
 * Shows a pull-to-refresh list of forum posts, fetched as JSON from bbs_list.php, and opens
 * PostDetail for a tapped post. Network calls run on plain threads and pass the reply to
 * mUIHandler by message code: 2 replaces the list, 3 appends a page, and 10 reports failure. The
 * last refreshed page is cached in the private file bbsData.txt and shown at startup. Ids of
 * opened posts are kept as a comma list in readIds.txt and handed to BbsAdapter to mark rows.
 * onResume requests a refresh, except right after returning from a post.
 */
package com.ci123.kitchen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.adapter.BbsAdapter;
import com.ci123.util.LoadingDialog;
import com.ci123.util.Util;
import com.ci123.widget.XListView;
import com.ci123.widget.XListViewBanner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPage3 extends Fragment implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {

	private View rootView;
	private Activity act;
	public static long time = 0;
	private XListView mListView;
	/**
	 * Base request for the first page; onLoadMore appends a dated parameter to it for later pages.
	 */
	private String url = MenuActivity.api_url + "bbs_list.php?qid=10011&limit=30";
	/**
	 * Backing list shared with BbsAdapter. The handler clears it or appends to it on the main
	 * thread, then calls notifyDataSetChanged.
	 */
	private List<JSONObject> list = new ArrayList<JSONObject>();
	/**
	 * Holds the "data" array of the latest reply; handler cases 2 and 3 both load the list from
	 * it.
	 */
	private JSONArray jsonArray;
	private BbsAdapter myAdapter;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"MM-dd HH:mm");
	/**
	 * Comma-separated ids of posts already opened, persisted in readIds.txt. It is "0" when that
	 * file does not exist yet.
	 */
	private String readIds = "";
	/**
	 * Set to 1 when a post is opened so that the following onResume skips its automatic refresh.
	 * onResume resets it to 0 every time.
	 */
	private int mRefreshFlag = 0;
	private Dialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 判断被创建过没，如果被创建则不再创建
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			act = getActivity();
			rootView = inflater.inflate(R.layout.fragment_page3, null);
			loadingDialog = LoadingDialog.createLoadingDialog(act);
			mListView = (XListView) rootView.findViewById(R.id.xListView);
			mListView.setPullLoadEnable(true);
			XListViewBanner xListViewHeader = new XListViewBanner(act);
			// The banner is added as a header before setAdapter, so header rows come before the
			// posts and onItemClick has to skip them.
			mListView.addHeaderView(xListViewHeader);
			readIds = readStringData("readIds.txt");
			System.out.println("readIds==" + readIds);
			myAdapter = new BbsAdapter(act, list, readIds);
			mListView.setAdapter(myAdapter);
			mListView.setXListViewListener(this);
			mListView.setDividerHeight(0);
			mListView.setOnItemClickListener(this);

			LinearLayout linear = (LinearLayout) rootView
					.findViewById(R.id.list_box);
			linear.setVisibility(View.VISIBLE);

			// Posts cached by the last successful refresh are shown at once. With no usable cache,
			// the refresh-time label reads 刚刚 instead of a timestamp.
			JSONArray jsonArrayCase = readJsonData("bbsData.txt");
			if (jsonArrayCase != null) {
				loadList(jsonArrayCase);
				myAdapter.notifyDataSetChanged();
			} else {
				mListView.setRefreshTime("刚刚");
			}
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// Positions 0 and 1 are not posts, so taps there do nothing. The post id and title are
		// read back from the tapped row's own views.
		if (position != 0 && position != 1) {
			TextView noteId = (TextView) v.findViewById(R.id.pid);
			TextView noteTitle = (TextView) v.findViewById(R.id.title);
			String note_id = noteId.getText().toString();
			// Both sides are wrapped in commas so that only whole ids match. With readIds
			// "0,12,7", id "12" is found as ",12," but id "1" is not. A new id greys its title at
			// once, is appended, is saved to the file and is passed to the adapter.
			if (("," + readIds + ",").indexOf("," + note_id + ",") == -1) {
				noteTitle.setTextColor(Color.parseColor("#cccccc"));
				readIds = readIds + "," + note_id;
				saveStringData("readIds.txt", readIds);
				myAdapter.addIds(readIds);
			}
			Intent intent = new Intent(act, PostDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString("post_id", note_id);
			intent.putExtras(bundle);
			act.startActivity(intent);
			act.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_null);
			// Tells the next onResume that it is returning from PostDetail, so the list is not
			// refreshed then.
			mRefreshFlag = 1;
		}
	}

	@Override
	public void onRefresh() {
		// The request runs off the main thread. A non-null reply reaches the handler as code 2; a
		// null reply arrives as code 10.
		new Thread(new Runnable() {
			public void run() {
				JSONObject jsonObject = Util.HttpGetData(url);
				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 2;
					mUIHandler.sendMessage(msg);
				} else {
					mUIHandler.sendEmptyMessage(10);
				}
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		// With no post loaded there is no date to page from: the first page is fetched instead.
		if (list.isEmpty()) {
			onRefresh();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				// The next page is requested by the "dated" value of the last loaded item, giving
				// url + "&dated=" + that value.
				int totalItemCount = myAdapter.getCount();
				// The adapter count is used as the size of list, and the next page is keyed on the
				// last item's "dated". If that field is missing, jsonObject stays null and the
				// handler gets code 10.
				JSONObject objectItems = list.get(totalItemCount - 1);
				JSONObject jsonObject = null;
				try {
					String ndated = objectItems.getString("dated");
					String nurl = url + "&dated=" + ndated;
					jsonObject = Util.HttpGetData(nurl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonObject != null) {
					Message msg = Message.obtain();
					msg.obj = jsonObject;
					msg.what = 3;
					mUIHandler.sendMessage(msg);
				} else {
					mUIHandler.sendEmptyMessage(10);
				}
			}
		}).start();
	}

	/**
	 * Ends both the pull-down and the load-more indicators, then stamps the header with the
	 * current time in dateFormat's month-day hour:minute pattern.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(dateFormat
				.format(new Date(System.currentTimeMillis())));
	}

	// 在主线程中处理后台线程取回的数据并刷新列表
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadingDialog.dismiss();
				try {
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
					saveJsonData("bbsData.txt", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				list.clear();
				loadList(jsonArray);
				myAdapter.notifyDataSetChanged();
				onLoad();
				LinearLayout linear = (LinearLayout) rootView
						.findViewById(R.id.list_box);
				linear.setVisibility(View.VISIBLE);
				break;
			// A refresh replaces the whole list and overwrites bbsData.txt, so the cache holds the
			// latest first page.
			case 2:
				try {
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
					saveJsonData("bbsData.txt", jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				list.clear();
				loadList(jsonArray);
				myAdapter.notifyDataSetChanged();
				mListView.setFooterDisplay(true);
				onLoad();
				break;
			// A further page is appended to what is already shown and is not written to the cache,
			// so a cold start shows only the first page.
			case 3:
				try {
					jsonArray = ((JSONObject) msg.obj).getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadList(jsonArray);
				myAdapter.notifyDataSetChanged();
				onLoad();
				break;

			case 5:
				myAdapter.notifyDataSetChanged();
				break;

			// Failure only stops the two indicators; the list and the refresh time stay as they
			// were.
			case 10:
				mListView.stopRefresh();
				mListView.stopLoadMore();
				Toast.makeText(act, "网络不稳定！", 1000).show();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		// Every resume except the one right after opening a post starts a refresh through the
		// list.
		if (mRefreshFlag == 0) {
			mListView.autoRefresh();
		}
		mRefreshFlag = 0;
		super.onResume();
	}

	/**
	 * Appends each element in order. Any exception, including one from a null array, stops the
	 * loop but keeps the items already added.
	 */
	private void loadList(JSONArray data) {
		try {
			for (int i = 0; i < data.length(); i++) {
				list.add(data.getJSONObject(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * MODE_PRIVATE replaces the file's content on each write. A null array is ignored, and write
	 * errors are only printed.
	 */
	private void saveJsonData(String filename, JSONArray jsonArray) {
		if (jsonArray != null) {
			FileOutputStream outputStream;
			try {
				outputStream = act.openFileOutput(filename, Context.MODE_PRIVATE);
				outputStream.write(jsonArray.toString().getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void saveStringData(String filename, String str) {
		if (str != null) {
			FileOutputStream outputStream;
			try {
				outputStream = act.openFileOutput(filename, Context.MODE_PRIVATE);
				outputStream.write(str.getBytes());
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file through a 3 KB buffer and parses the text. A missing file, a read error
	 * or text that is not a JSON array all give null.
	 */
	private JSONArray readJsonData(String filename) {
		try {
			FileInputStream inputStream;
			inputStream = act.openFileInput(filename);
			byte[] buf = new byte[3 * 1024];
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int len = 0;
			while ((len = (inputStream.read(buf))) != -1) {
				byteArrayOutputStream.write(buf, 0, len);
			}
			inputStream.close();
			byteArrayOutputStream.close();
			String json = new String(byteArrayOutputStream.toByteArray());
			try {
				return new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the stored read-id list, trimmed when it grows long. More than 100 entries keeps the
	 * last 50, so 120 ids keep entries 70 to 119. A missing file yields "0".
	 */
	public String readStringData(String filename) {
		try {
			FileInputStream inputStream;
			inputStream = act.openFileInput(filename);
			byte[] buf = new byte[3 * 1024];
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int len = 0;
			while ((len = (inputStream.read(buf))) != -1) {
				byteArrayOutputStream.write(buf, 0, len);
			}
			inputStream.close();
			byteArrayOutputStream.close();
			String str = new String(byteArrayOutputStream.toByteArray());
			String[] ids = str.split(",");
			int checkId = 0;
			str = "";
			// 记录过多时只保留最后 50 条
			if (ids.length > 100) {
				checkId = ids.length - 50;
			}
			for (int i = checkId; i < ids.length; i++) {
				if (i == 0) {
					str = ids[i];
				} else {
					str = str + ',' + ids[i];
				}
			}
			return str;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "0";
	}

}
