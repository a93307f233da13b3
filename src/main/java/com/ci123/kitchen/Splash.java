/*
 * Shows the splash layout and after three seconds opens the main menu when the stored "isFirstIn"
 * value equals the app's version name, or the guide screen otherwise. The delayed runnables send
 * code 1 or 2 to timeHandler on the main thread, which first adds a desktop shortcut unless the
 * "create_logo_ok" preference starts with "yes_v2", then starts the next screen and finishes this
 * one. onStop drops the pending wait and onRestart runs init again, so the three seconds start
 * over.
 */
package com.ci123.kitchen;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.ci123.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class Splash extends BaseActivity {
	
	Timer timer = null;
	/**
	 * Start time compared with the timer task's scheduled time; _active is cleared by a finished
	 * touch.
	 */
	long startTime = 0;
	Boolean _active = true;
	
	private final Handler timeHandler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			
			// addShortcutToDesktop stores "yes_v2" itself, so after one run this check skips it.
			String create_logo_ok = Util.readSharedPreferences("create_logo_ok", "",Splash.this);
			if( !create_logo_ok.startsWith("yes_v2")){
				addShortcutToDesktop();
			} 
			
			// Code 1 opens the menu; any other code, in practice 2, opens the guide.
			if (msg.what == 1) {
				Intent intent = new Intent(Splash.this, MenuActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
			} else {
				Intent intent = new Intent(Splash.this, Guide.class);
				startActivity(intent);
				overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
			}
			
			Splash.this.finish();

		}

	};

	private final TimerTask task = new TimerTask() {

		@Override
		public void run() {

			// Sends code 1 once the scheduled run is at least 2000 ms past startTime or a touch
			// has ended, then cancels the timer so it fires only once.
			if ((task.scheduledExecutionTime() - startTime) >= (long) 2000 || !_active) {

				Message message = timeHandler.obtainMessage();
				message.what = 1;
				timeHandler.sendMessage(message);

				timer.cancel();
				timer.purge(); // 清除以取消任务的所有任务
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {

		setContentView(R.layout.splash);
		
		String isFirstIn = Util.readSharedPreferences("isFirstIn", "",Splash.this);
		
		// An empty value on first run, or a value saved under another version name, leads to the
		// guide.
		if (isFirstIn.equals(Util.getVersionName(Splash.this))) {
			
			timeHandler.postDelayed(new Runnable() {

				public void run() {
					timeHandler.sendEmptyMessage(1);
				}

			}, 3000); // 延迟执行
			
		} else {

			// 显示引导页
			timeHandler.postDelayed(new Runnable() {

				public void run() {
					timeHandler.sendEmptyMessage(2);
				}

			}, 3000); // 延迟执行
		}

	}

	// The wait is dropped when the screen goes out of sight (back or home), so the app does not
	// open the next screen on its own; it starts again when the screen comes back.
	@Override
	protected void onStop() {
		super.onStop();
		// A null token removes every pending runnable and message of this handler.
		timeHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// init sets the layout again and posts a fresh three-second wait.
		init();
	}

	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			// Returning true consumes every touch; only the lift of a finger clears _active.
			_active = false;
		}
		return true;
	}
	
	private void addShortcutToDesktop() {  
        // 移除图标（如果存在）  
        Intent shortcutUninstall=new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");  
        shortcutUninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));  
        // The target is this activity, built from the package name plus its local class name.
        ComponentName comp_tmp = new ComponentName(this.getPackageName(), this.getPackageName()+"."+this.getLocalClassName());
        Intent intent_tmp =new Intent(Intent.ACTION_MAIN).setComponent(comp_tmp);  
        intent_tmp.addCategory(Intent.CATEGORY_LAUNCHER);  
        shortcutUninstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));  
        shortcutUninstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent_tmp);  
        shortcutUninstall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        this.sendBroadcast(shortcutUninstall);  
       
        
        Intent shortcut=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
        // 不允许重复创建  
        shortcut.putExtra("duplicate", false);   
        // 快捷方式的标题  
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));  
        // 快捷方式的图标  
        Intent.ShortcutIconResource iconRes =Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);  
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
        ComponentName comp = new ComponentName(this.getPackageName(), this.getPackageName()+"."+this.getLocalClassName());
        Intent launchIntent=new Intent(Intent.ACTION_MAIN).setComponent(comp);  
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);  
       

        // 发送广播  
        sendBroadcast(shortcut);
        
        // The mark is saved right after the broadcasts, whether or not a launcher acted on them.
        Util.saveSharedPreferences("create_logo_ok", "yes_v2", this);
    }  
     
   
	private boolean isInstallShortcut(){
		boolean isInstallShortcut=false;
		final ContentResolver cr = getContentResolver();
		// Looks in the launcher's favorites provider for rows titled with the app name; SDK 7 or
		// lower uses the older provider authority.
		Uri CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
		
		if(  Build.VERSION.SDK_INT <= 7 ){
			CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
		}
		System.out.println( this.getString(R.string.app_name) );
		Cursor c = cr.query(CONTENT_URI, 
			new String[] {"title","iconResource"}, "title=?",  
			new String[] {this.getString(R.string.app_name)}, null);  
		// A null cursor or one with no rows counts as no shortcut.
		if (c != null && c.getCount() > 0){        
			isInstallShortcut=true;     
		}
		return isInstallShortcut;
	}
}
