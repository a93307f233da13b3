/*
 * Builds a banner row by inflating the bbs_banner layout into this LinearLayout at full width and
 * content height. If Util reports the pregnancy app installed, the row is hidden; otherwise
 * tapping it hands off to Util.turnToPregnancy.
 */
package com.ci123.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ci123.kitchen.R;
import com.ci123.util.Util;

public class XListViewBanner extends LinearLayout {
	private LinearLayout mContainer;
	private final String mPackageName = "com.ci123.pregnancywap";
	private Context mContext;

	public XListViewBanner(Context context) {
		super(context);
		
		initView(context);
	}

	private void initView(Context context) {
		mContext = context;
		// The height begins at 0 and is replaced on the next line, so the row wraps its inflated
		// content.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 0);
		lp.height = LayoutParams.WRAP_CONTENT;
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bbs_banner, null);
		addView(mContainer, lp);
		mContainer.setVisibility(View.VISIBLE);
		
		// Hide the banner when the pregnancy app is already installed
		if(Util.isInstallPregnancy(mContext)){
			mContainer.setVisibility(View.GONE);
		} else {
			mContainer.setVisibility(View.VISIBLE);
			// The listener is attached only in this branch, so a hidden banner gets no click
			// handler.
			mContainer.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Util.turnToPregnancy(mContext);
				}
			});
		}
	}
}
