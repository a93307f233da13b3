package com.ci123.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * FoodList only declares a field of this type; the list itself is an XListView.
 */
public class PullDownView extends LinearLayout {

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
