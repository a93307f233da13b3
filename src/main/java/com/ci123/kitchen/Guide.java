package com.ci123.kitchen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ci123.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide pages shown on a first start or after an update. The start button on the last page
 * stores the version name as "isFirstIn" (Splash compares it) and opens the menu.
 */
public class Guide extends BaseActivity {

	private ViewPager viewPager;
	private List<View> views = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		LayoutInflater inflater = LayoutInflater.from(this);
		views.add(inflater.inflate(R.layout.what_new_one, null));
		views.add(inflater.inflate(R.layout.what_new_two, null));
		views.add(inflater.inflate(R.layout.what_new_three, null));
		views.add(inflater.inflate(R.layout.what_new_four, null));

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});

		Button start = (Button) views.get(views.size() - 1).findViewById(R.id.iv_start);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.saveSharedPreferences("isFirstIn", Util.getVersionName(Guide.this), Guide.this);
				Intent intent = new Intent(Guide.this, MenuActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
				finish();
			}
		});
	}
}
