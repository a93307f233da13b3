package com.ci123.kitchen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows activity_index_left and its options menu.
 */
public class IndexLeft extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_left);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.index_left, menu);
		return true;
	}

}
