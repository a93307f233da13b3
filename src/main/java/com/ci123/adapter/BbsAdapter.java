/*
 * Binds a list of JSON post records to list rows, showing the author's avatar, name and age, the
 * title, time and reply count. getView inflates a row once, keeps its child views in a ViewHolder
 * stored as the view's tag, and refills them from list on every call. A title is greyed when its
 * post id appears in readIds, which addIds replaces. A pic value other than "0" appends an inline
 * icon to the title.
 */
package com.ci123.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.imgcase.ImageLoader;
import com.ci123.kitchen.R;
import com.ci123.util.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater layoutInflater;
	private List<JSONObject> list;
	/**
	 * Comma-joined post ids such as "3,17", tested only by substring search in getView.
	 */
	private String readIds;
	
	public ImageLoader imageLoader;
	BitmapDrawable bitmapDrawable;
	
	public BbsAdapter(Activity a, List<JSONObject> l, String r){
		activity = a;
		list = l;
		readIds = r;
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
	
	/**
	 * Replaces the whole read-id string rather than adding to it; nothing here redraws rows, so
	 * the caller must call notifyDataSetChanged before title colours change.
	 */
	public void addIds(String ids){
		readIds = ids;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// lookups cached; otherwise the holder kept in the tag is reused.
		if(convertView == null){
			vi = layoutInflater.inflate(R.layout.bbs_item, null);
			holder = new ViewHolder();
			holder.userHead = (ImageView)vi.findViewById(R.id.user_head);
			holder.userName = (TextView)vi.findViewById(R.id.user_name);
			holder.userAge = (TextView)vi.findViewById(R.id.user_age);
			holder.title = (TextView)vi.findViewById(R.id.title);
			holder.time = (TextView)vi.findViewById(R.id.time);
			holder.num = (TextView)vi.findViewById(R.id.num);
			holder.id = (TextView)vi.findViewById(R.id.pid);
			vi.setTag(holder);
		}else{
			holder = (ViewHolder)vi.getTag();
		}
		JSONObject json = list.get(position);
		try {
			imageLoader.DisplayImage(json.getString("avatar"), holder.userHead,
					R.drawable.head_default, true, false);
			holder.id.setText(json.getString("id"));
			holder.userName.setText(json.getString("nickname"));
			holder.userAge.setText(json.getString("age_str"));
			
			// Posts with pictures get an icon appended after the title
			if(!json.getString("pic").equals("0")){
				Drawable d = activity.getResources().getDrawable(R.drawable.has_pic);
				// Bounds are computed through Util.dip2px from 7, 0, 21, 16, which sets the icon 7
				// units from the text and makes it 14 wide and 16 high.
				d.setBounds(Util.dip2px(activity, 7), Util.dip2px(activity, 0), Util.dip2px(activity, 21), Util.dip2px(activity, 16));
				ImageSpan imgSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				// The four extra characters after the title exist only to carry the span, so they
				// draw as the icon; for the title "Soup" the span covers indexes 4 to 8.
				SpannableString spanString = new SpannableString(json.getString("title")+"pics");
				spanString.setSpan(imgSpan, json.getString("title").length(), json.getString("title").length()+4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.title.setText(spanString);
			}else{
				holder.title.setText(json.getString("title"));
			}
			// A post counts as read when its id is one of the comma-joined ids in readIds. Both branches set
			// a colour because a recycled row would otherwise keep the previous row's colour.
			if(("," + readIds + ",").indexOf("," + json.getString("id") + ",")!=-1){
				holder.title.setTextColor(Color.parseColor("#cccccc"));
			}
			else{
				holder.title.setTextColor(Color.parseColor("#453528"));
			}
			holder.time.setText(json.getString("showdated"));
			holder.num.setText(json.getString("re_num"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return vi;
	}
	
	class ViewHolder{
		ImageView userHead;
		TextView userName;
		TextView userAge;
		TextView title;
		TextView id;
		TextView time;
		TextView num;
	}
}
