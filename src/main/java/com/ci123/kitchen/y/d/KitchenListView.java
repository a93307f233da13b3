package com.ci123.kitchen.y.d;

import android.content.Context;
import android.widget.ListView;

public class KitchenListView extends ListView {
	
	public KitchenListView(Context context) {
		// Only a code constructor exists, so this list cannot be inflated from XML.
		super(context);
	}

}
