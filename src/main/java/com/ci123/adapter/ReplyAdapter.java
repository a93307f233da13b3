/*
 * Shows a list of thread JSON objects as my_bbs_item rows, caching each row's views in a
 * ViewHolder tag. Each reuse rebinds the avatar, nickname, age, title, date, reply count and id.
 * Taps on a row's right_item are forwarded, with the row position, to one optional listener
 * registered through setOnRightItemClickListener.
 */
package com.ci123.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.imgcase.ImageLoader;
import com.ci123.kitchen.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyAdapter extends BaseAdapter {
	private List<JSONObject> list;
	private LayoutInflater layoutInflater;
	private Activity activity;
	public ImageLoader imageLoader;
	public ReplyAdapter(Activity act, List<JSONObject> data) {
		this.activity=act;
		this.list = data;
		this.layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loader gets the application context rather than the activity.
		imageLoader=new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getItemId, this returns the row's JSON object.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView userHead;
		TextView userName;
		TextView userAge;

		TextView title;
		TextView time;
		TextView id;
		TextView num;
		LinearLayout leftItem;
		TextView rightItem;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		ViewHolder view;

		if (convertView == null) {
			vi = layoutInflater.inflate(R.layout.my_bbs_item, null);
			view = new ViewHolder();

			view.userHead = (ImageView) vi.findViewById(R.id.user_head);
			view.userName = (TextView) vi.findViewById(R.id.user_name);
			view.userAge = (TextView) vi.findViewById(R.id.user_age);

			view.title = (TextView) vi.findViewById(R.id.title);
			view.time = (TextView) vi.findViewById(R.id.time);
			view.id = (TextView) vi.findViewById(R.id.pid);
			view.num = (TextView) vi.findViewById(R.id.num);
			view.leftItem = (LinearLayout) vi.findViewById(R.id.left_item);
			view.rightItem = (TextView) vi.findViewById(R.id.right_item);

			vi.setTag(view);
		} else {
			view = (ViewHolder) vi.getTag();
		}

		JSONObject obj = list.get(position);

		// A missing key throws JSONException and leaves later fields showing a recycled row's
		// data; the click listener below sits outside the try, so it is attached either way.
		try {
			imageLoader.DisplayImage(obj.getString("avatar"), view.userHead, R.drawable.head_default, true, false);
			view.userName.setText(obj.getString("nickname"));
			view.userAge.setText(obj.getString("age_str"));
			view.title.setText(obj.getString("title"));
			view.time.setText(obj.getString("showdated"));
			view.num.setText(obj.getString("re_num"));
			view.id.setText(obj.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// mListener is read at click time, not bind time, so a listener set after rows are shown
		// still gets clicks; with none set, a tap does nothing.
		view.rightItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mListener!=null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});
		return vi;
	}
    /**
     * Holds at most one listener; each setter call replaces it, and null turns callbacks off.
     */
    private onRightItemClickListener mListener=null; 
 
	// 右侧按钮点击回调接口
	public interface onRightItemClickListener{
		/**
		 * position is the adapter position captured when the row was last bound.
		 */
		void onRightItemClick(View v,int position);
	}
	
	public void setOnRightItemClickListener(onRightItemClickListener listener){
       mListener=listener;
	}
	
}
