/*
 * Binds a list of reply JSON objects to the rows of a reply list, one row per object in list
 * order. Each row is inflated once, and its child views are cached in a ViewHolder stored as the
 * row's tag. Reused rows are then rebound: text fields are filled, optional parts (text, pictures,
 * quoted reply, third block, host badge, dividers) are shown or hidden, and images go to two
 * loaders. The reply button puts the row's nickname into the hint of the activity's input box. It
 * also records the row's position and reply id in static fields on PostDetail.
 */
package com.ci123.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.imgcase.ImageLoader;
import com.ci123.imgcase.ImageLoaderPost;
import com.ci123.kitchen.PostDetail;
import com.ci123.kitchen.R;
import com.ci123.util.Util;

import java.util.List;

import org.json.JSONObject;

public class PostDetailAdapter extends BaseAdapter {
	private List<JSONObject> list;
	private LayoutInflater layoutInflater;
	/**
	 * Avatars and the third block's picture go through this loader; the post and quote pictures go
	 * through imageLoaderPost.
	 */
	public ImageLoader imageLoader; 
	public ImageLoaderPost imageLoaderPost;
	private Activity activity;

	/**
	 * Keeps the caller's list by reference, so rows show whatever it holds when getView runs; each
	 * adapter creates its own pair of image loaders.
	 */
	public PostDetailAdapter(Activity act, List<JSONObject> data) {
		super();
		this.activity = act;
		this.list = data;
		this.layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader=new ImageLoader(activity); 
			imageLoaderPost=new ImageLoaderPost(activity);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the JSON object, so callers needing the data must index
		// the list.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Caches every child view of a reply_item row so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewHolder {
		ImageView head;
		TextView nickname;
		TextView detail;
		TextView lou;
		TextView time;
		TextView text1;
		TextView nickname2;
		TextView text2;
		TextView nickname3;
		TextView text3;

		ImageView image1;
		ImageView image2;
		ImageView image3;
		
		TextView replyer_id,reply_id;
		LinearLayout part2,part3;
		TextView line1,line2;
		TextView is_poster;

		TextView btn_reply;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		ViewHolder view;
		System.out.println(position);
		// A null convertView means no row can be reused, so one is inflated and its holder
		// attached as the tag; otherwise the holder is read back, and every field below must be
		// reset because it still shows the previous row.
		if (convertView == null) {
			vi = layoutInflater.inflate(R.layout.reply_item, null);
			view = new ViewHolder();
			
			view.head = (ImageView) vi.findViewById(R.id.head);
			view.nickname=(TextView) vi.findViewById(R.id.nickname);
			view.detail = (TextView) vi.findViewById(R.id.detail);

			view.lou = (TextView) vi.findViewById(R.id.lou);
			view.text1 = (TextView) vi.findViewById(R.id.text1);
			view.image1=(ImageView) vi.findViewById(R.id.image1);
			
			view.part2=(LinearLayout) vi.findViewById(R.id.part2);
			view.nickname2=(TextView) vi.findViewById(R.id.nickname2);
			view.text2 = (TextView) vi.findViewById(R.id.text2);
			view.image2=(ImageView) vi.findViewById(R.id.image2);
			
			view.part3=(LinearLayout) vi.findViewById(R.id.part3);
			view.nickname3=(TextView) vi.findViewById(R.id.nickname3);
			view.text3=(TextView) vi.findViewById(R.id.text3);
			view.image3=(ImageView) vi.findViewById(R.id.image3);
			
			view.time = (TextView) vi.findViewById(R.id.time);
			
			view.btn_reply = (TextView) vi.findViewById(R.id.btn_reply);
			view.replyer_id=(TextView) vi.findViewById(R.id.replyer_id);
			view.reply_id=(TextView) vi.findViewById(R.id.reply_id);
			view.is_poster = (TextView) vi.findViewById(R.id.is_poster);
			view.line1 = (TextView) vi.findViewById(R.id.line1);
			view.line2 = (TextView) vi.findViewById(R.id.line2);

			vi.setTag(view);
		} else {
			view = (ViewHolder) vi.getTag();
		}

		JSONObject obj = list.get(position);

		// Any exception, such as a JSONException for a missing key, stops binding at that point;
		// fields not yet set keep the recycled row's old content, and the click listener is not
		// reattached.
		try {
			// Dividers show after every 20th row except the last: with 45 rows, positions 19 and
			// 39 get them; with 40 rows, position 39 is last (40 equals getCount) and stays
			// hidden.
			if (((position+1)%20==0)&&(getCount()!=(position+1))) {
				view.line1.setVisibility(View.VISIBLE);
				view.line2.setVisibility(View.VISIBLE);
			}else {
				view.line1.setVisibility(View.GONE);
				view.line2.setVisibility(View.GONE);
			}
			
			// These hidden ids let the click listener read the reply id back from the row's own
			// views.
			view.replyer_id.setText(obj.getString("user_id"));
			view.reply_id.setText(obj.getString("id"));
			imageLoader.DisplayImage(obj.getString("avatar"), view.head, R.drawable.head_default, true,false);
					
			view.nickname.setText(obj.getString("nickname"));
			view.detail.setText("【"+obj.getString("age_str") + "，" +
					obj.getString("city") + "】");
			
			// The floor label is 1-based, so position 0 shows 1.
			view.lou.setText((position + 1) + "楼");
			if(obj.getInt("host")==1){
			view.is_poster.setVisibility(View.VISIBLE);
			}else {
			view.is_poster.setVisibility(View.GONE);
			}
			// An empty content string hides the view instead of showing a blank line; the same
			// rule applies to each text and picture field below.
			if (!obj.getString("content").equals("")) {
				view.text1.setText(obj.getString("content"));
				view.text1.setVisibility(View.VISIBLE);
			} else {
				view.text1.setVisibility(View.GONE);
			}
			if (!obj.getString("pic").equals("")) {
				imageLoaderPost.DisplayImage(obj.getString("pic"), view.image1, R.drawable.head_default, false,false);
				view.image1.setVisibility(View.VISIBLE);
			} else {
				view.image1.setVisibility(View.GONE);
			}
			view.time.setText(obj.getString("show_date"));
			
			// A quote_user_id of 0 means no quoted reply, so the whole part2 block is hidden.
			if (obj.getInt("quote_user_id")!=0) {
				view.part2.setVisibility(View.VISIBLE);
				view.nickname2.setText(obj.getString("quote_nickname")+"：");
				if (!obj.getString("quote_content").equals("")) {
					view.text2.setText(obj.getString("quote_content"));
					view.text2.setVisibility(View.VISIBLE);
				} else {
					view.text2.setVisibility(View.GONE);
				}if (!obj.getString("quote_pic").equals("")) {
					imageLoaderPost.DisplayImage(obj.getString("quote_pic"), view.image2, R.drawable.head_default, false,false);
					view.image2.setVisibility(View.VISIBLE);
				} else {
					view.image2.setVisibility(View.GONE);
				}
			} else {
				view.part2.setVisibility(View.GONE);
			}
			
			// part3 depends on whether the key nickname3 exists, not on its value; once it is
			// present, content3 and pic3 must also exist or getString throws and the catch ends
			// binding.
			if (obj.has("nickname3")) {
				
				view.part3.setVisibility(View.VISIBLE);
				view.nickname3.setText(obj.getString("nickname3"));
				if(!obj.getString("content3").equals("")){
					view.text3.setText(obj.getString("content3"));
					view.text3.setVisibility(View.VISIBLE);
				}else {
					view.text3.setVisibility(View.GONE);
				}
			if(!obj.getString("pic3").equals("")){
				imageLoader.DisplayImage(obj.getString("pic3"), view.image3, R.drawable.head_default, false, false);
					view.image3.setVisibility(View.VISIBLE);
				}else {
					view.image3.setVisibility(View.GONE);
					
				}
			} else {
				view.part3.setVisibility(View.GONE);
			}
			// These tags carry the position, but the listener below uses the captured final
			// position instead.
			view.btn_reply.setTag(position);
			view.head.setTag(position);

			// A new listener replaces the old one on each bind, so a recycled button reports the
			// current row's position.
			view.btn_reply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Climbs two parents from the button to reach the row, which relies on the
					// button sitting two levels below the row root in reply_item.
					View Itemview = (View) arg0.getParent().getParent();
					EditText mPublishEditText = (EditText) activity.findViewById(R.id.pub_content);
					TextView mNameTextView = (TextView) Itemview.findViewById(R.id.nickname);
					mPublishEditText.setHint("回复"+mNameTextView.getText()+"："); 
					mPublishEditText.requestFocus();
					Util.inputState(activity, mPublishEditText, true);
					TextView mReplyIdTextView = (TextView) Itemview.findViewById(R.id.reply_id);
					// Only the latest press is kept in these static fields, so pressing another
					// row's button replaces the target.
					PostDetail.up_list_id=position;
					PostDetail.up_reply_id=mReplyIdTextView.getText().toString();
				}

			}); 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}


}
