/*
 * Base class for the app's screens: it tracks each live instance in a shared static list from
 * onCreate to onDestroy, shows a toast if there is no network at creation, and forwards pause and
 * resume to MobclickAgent.
 */
package com.ci123.kitchen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.ci123.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends Activity {
	
	/**
	 * Static and shared by every subclass instance; each entry stays until that activity's
	 * onDestroy.
	 */
	public static List<Activity> sAllActivity = new LinkedList<Activity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sAllActivity.add(this);
		if(!Util.isNetworkConnected(this)){
			Toast.makeText(getBaseContext(), "网络不给力，请检查网络", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sAllActivity.remove(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
