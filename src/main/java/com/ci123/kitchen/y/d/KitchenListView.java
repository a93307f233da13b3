/*
 * A ListView subclass that adds no behavior and offers only the context-only constructor.
 */
package com.ci123.kitchen.y.d;

import android.content.Context;
import android.widget.ListView;

public class KitchenListView extends ListView {
	
	public KitchenListView(Context context) {
		super(context);
	}

}
