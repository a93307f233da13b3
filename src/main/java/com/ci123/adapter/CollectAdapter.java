/*
 * Fills list rows with saved dish records taken from a list of JSONObjects, showing picture,
 * title, the "use" text, collect count and dish id. Each row is inflated once and its child views
 * are kept in a ViewHolder tag so they can be reused. A tap on a row's right button goes to the
 * listener registered through setOnRightItemClickListener, together with that row's position.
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

public class CollectAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<JSONObject> list;
	
	public ImageLoader imageLoader;
	
	public CollectAdapter(Activity a, List<JSONObject> l){
		activity = a;
		list = l;
		layoutInflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the JSONObject itself, while getItemId returns only the position.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
				
		ViewHolder holder;
		if(convertView == null){
			vi = layoutInflater.inflate(R.layout.collect_list_item, null);
			holder = new ViewHolder();
			holder.foodImg = (ImageView)vi.findViewById(R.id.food_img);
			holder.foodTitle = (TextView)vi.findViewById(R.id.food_title);
			holder.foodTip = (TextView)vi.findViewById(R.id.food_tip);
			holder.foodNum = (TextView)vi.findViewById(R.id.food_num);
			holder.foodId = (TextView)vi.findViewById(R.id.food_id);
			holder.leftItem = (LinearLayout)vi.findViewById(R.id.food_list_item);
			holder.rightItem = (TextView)vi.findViewById(R.id.right_btn);
			vi.setTag(holder);
		}else{
			holder = (ViewHolder)vi.getTag();
		}
		
		JSONObject json = list.get(position);
		try {
			imageLoader.DisplayImage(json.getString("pic"), holder.foodImg,
					R.drawable.food_default, false, false);
			holder.foodTitle.setText(json.getString("title"));
			holder.foodTip.setText(json.getString("use"));
			holder.foodNum.setText(json.getString("collect_num")+" 人收藏");
			holder.foodId.setText(json.getString("dish_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener is set again on every bind because a recycled row would otherwise report
		// the position it was first built for; position is final so the anonymous class can
		// capture it.
		holder.rightItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Until a listener is registered, taps on the button are ignored.
				if(mListener!=null){
					mListener.onRightItemClick(v, position);
				}
			}
		});

		return vi;
	}
	
	class ViewHolder{
		ImageView foodImg;
		TextView foodTitle;
		TextView foodTip;
		TextView foodNum;
		TextView foodId;
		LinearLayout leftItem;
		TextView rightItem;
	}
	
	/**
	 * Only one listener is held, so each call to setOnRightItemClickListener replaces the one
	 * before.
	 */
	private onRightItemClickListener mListener = null;
	
	public void setOnRightItemClickListener(onRightItemClickListener listener){
		mListener = listener;
	}
	
	/**
	 * v is the tapped button and position is the index in list of the row it sits in.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, final int position);
	}
}
