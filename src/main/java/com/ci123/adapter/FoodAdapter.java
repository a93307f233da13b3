/*
 * Fills list rows with dish records from a list of JSONObjects, showing picture, title, food_str
 * text, count and id, and gives every row the none_touch background. A new row is inflated only
 * when no recycled view is offered, and its children are cached in a ViewHolder kept in the tag.
 * No click handling is wired up here.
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

public class FoodAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<JSONObject> list;
	
	public ImageLoader imageLoader;
	
	public FoodAdapter(Activity a, List<JSONObject> l){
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Inflation and lookups happen only for new rows; a recycled row brings its holder back
		// through getTag.
		if(convertView == null){
			vi = layoutInflater.inflate(R.layout.food_list_item, null);
			holder = new ViewHolder();
			holder.foodImg = (ImageView)vi.findViewById(R.id.food_img);
			holder.foodTitle = (TextView)vi.findViewById(R.id.food_title);
			holder.foodTip = (TextView)vi.findViewById(R.id.food_tip);
			holder.foodNum = (TextView)vi.findViewById(R.id.food_num);
			holder.foodId = (TextView)vi.findViewById(R.id.food_id);
			holder.item = (LinearLayout)vi.findViewById(R.id.food_list_item);
			vi.setTag(holder);
		}else{
			holder = (ViewHolder)vi.getTag();
		}
		JSONObject json = list.get(position);
		try {
			// Unlike the other adapters here, the last DisplayImage flag is true.
			imageLoader.DisplayImage(json.getString("pic"), holder.foodImg,
					R.drawable.food_default, false, true);
			holder.foodTitle.setText(json.getString("title"));
			holder.foodTip.setText(json.getString("food_str"));
			// This adapter reads the count from "num" and the id from "id", not from collect_num
			// and dish_id.
			holder.foodNum.setText(json.getString("num")+" 人收藏");
			holder.foodId.setText(json.getString("id"));
			
			// Setting the background on every bind gives recycled rows the same background as new
			// ones.
			holder.item.setBackgroundResource(R.drawable.none_touch);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vi;
	}
	
	class ViewHolder{
		LinearLayout item;
		ImageView foodImg;
		TextView foodTitle;
		TextView foodTip;
		TextView foodNum;
		TextView foodId;
	}
}
