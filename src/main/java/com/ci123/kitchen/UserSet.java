package com.ci123.kitchen;

import android.os.Bundle;

public class UserSet extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set);
	}
}
