/*
 * Binds a list of JSON work entries to rows that show the poster's avatar, name and age from a
 * nested "user" object, the work's picture and text, and two ids. A new row is inflated only when
 * no recycled view is offered, and its child views are cached in a ViewHolder kept in the tag.
 * Each row's right control passes taps, with the row position, to one listener registered through
 * setOnRightItemClickListener.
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

public class MyWorkAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<JSONObject> list;

	public ImageLoader imageLoader;

	public MyWorkAdapter(Activity a, List<JSONObject> l) {
		activity = a;
		list = l;
		layoutInflater = (LayoutInflater) a
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the entry's JSONObject; getItemId gives only the position.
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
		if (convertView == null) {
			vi = layoutInflater.inflate(R.layout.my_work_item, null);
			holder = new ViewHolder();
			holder.head = (ImageView) vi.findViewById(R.id.show_head);
			holder.img = (ImageView) vi.findViewById(R.id.show_img);
			holder.name = (TextView) vi.findViewById(R.id.show_name);
			holder.age = (TextView) vi.findViewById(R.id.show_age);
			holder.content = (TextView) vi.findViewById(R.id.show_cont);
			holder.foodId = (TextView) vi.findViewById(R.id.food_id);
			holder.itemId = (TextView) vi.findViewById(R.id.item_id);
			holder.leftItem = (LinearLayout) vi.findViewById(R.id.left_item);
			holder.rightItem = (TextView) vi.findViewById(R.id.right_item);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		JSONObject json = list.get(position);
		try {
			// Every entry must hold a "user" object; if it is missing, nothing in this row is
			// refilled in this call.
			JSONObject user = json.getJSONObject("user");
			imageLoader.DisplayImage(user.getString("avatar"), holder.head,
					R.drawable.head_default, true, false);
			// The avatar and the work picture are loaded separately, each with its own placeholder
			// drawable.
			imageLoader.DisplayImage(json.getString("pic"), holder.img,
					R.drawable.food_default2, false, false);
			holder.name.setText(user.getString("nickname"));
			holder.age.setText(user.getString("age_str"));
			holder.content.setText(json.getString("content"));
			// The dish id and the entry's own id both go into TextViews, so each row holds both
			// values.
			holder.foodId.setText(json.getString("dish_id"));
			holder.itemId.setText(json.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Rebinding the listener on every call makes a recycled row report its current position;
		// position is final so the anonymous class can capture it.
		holder.rightItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});

		return vi;
	}

	class ViewHolder {
		ImageView head;
		ImageView img;
		TextView name;
		TextView age;
		TextView content;
		TextView foodId;
		TextView itemId;
		LinearLayout leftItem;
		TextView rightItem;
	}

	/**
	 * Holds at most one listener; a later setOnRightItemClickListener call overwrites it, and null
	 * means taps are ignored.
	 */
	private onRightItemClickListener mListener = null;

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * v is the tapped view and position is the entry's index in list.
	 */
	public interface onRightItemClickListener {
		void onRightItemClick(View v, final int position);
	}
}
