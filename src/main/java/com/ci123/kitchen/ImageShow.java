package com.ci123.kitchen;

import android.os.Bundle;

public class ImageShow extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
	}
}
