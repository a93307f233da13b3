package com.ci123.kitchen;

import android.os.Bundle;
import android.widget.ImageView;

import com.ci123.imgcase.ImageLoader;

public class ImageShow extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_show);
		new ImageLoader(this).DisplayImage(getIntent().getExtras().getString("url"),
				(ImageView) findViewById(R.id.imageView), R.drawable.loading_img, false, true);
	}
}
