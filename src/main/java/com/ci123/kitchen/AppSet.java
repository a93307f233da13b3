/*
 * Shows the signed-in user's cached profile (avatar, nickname, age text, user ID) and the app
 * version, and offers three actions: go back, edit the profile, or rate the app in a market app.
 * The profile editor, UserSet, is opened with request code 1. When it reports a change, changed is
 * set to 1 and updateUserInfo fetches fresh data on a worker thread, which handler then applies on
 * the UI thread. goToBack returns changed to the caller as "res", so the caller can tell whether
 * the profile was edited while this screen was open.
 */
package com.ci123.kitchen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.imgcase.ImageLoader;
import com.ci123.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSet extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Starts at 0 and becomes 1 only after UserSet reports res 1; goToBack returns it unchanged as
	 * "res".
	 */
	private int changed = 0;
	private TextView userName,userAge,userId,appId;
	private ImageView userHead;
	private LinearLayout uinfoBtn,scoreBtn;
	private ImageButton back;
	private String headStr,nameStr,ageStr,uidStr,aidStr,user_id;
	
	public ImageLoader imageLoader;
	
	/**
	 * Built during construction on the UI thread, so handleMessage can touch views. Message 1
	 * carries the JSON from updateUserInfo and is read through its "data" object; a missing key
	 * throws partway, leaving the fields set before it updated.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					JSONObject jsonObject = ((JSONObject)msg.obj).getJSONObject("data");
					imageLoader.DisplayImage(jsonObject.getString("avatar"), userHead, R.drawable.head_default, true, true);
					userName.setText(jsonObject.getString("nickname"));
					userAge.setText(jsonObject.getString("age_str"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_set);
		imageLoader=new ImageLoader(getApplicationContext());
		uinfoBtn = (LinearLayout)findViewById(R.id.uinfo_btn);
		scoreBtn = (LinearLayout)findViewById(R.id.score_btn);
		back = (ImageButton)findViewById(R.id.back);
		userHead = (ImageView)findViewById(R.id.user_head);
		userName = (TextView)findViewById(R.id.user_name);
		userAge = (TextView)findViewById(R.id.user_age);
		userId = (TextView)findViewById(R.id.user_id);
		appId = (TextView)findViewById(R.id.app_id);
		
		// user_id and uidStr read the same key: user_id builds the request URL, uidStr is only
		// displayed; both are empty if nothing was stored.
		user_id = Util.readSharedPreferences("user_id", "", this);
		headStr = Util.readSharedPreferences("head", "", this);
		nameStr = Util.readSharedPreferences("nickname", "", this);
		ageStr = Util.readSharedPreferences("age_str", "", this);
		uidStr = Util.readSharedPreferences("user_id", "", this);
		aidStr = Util.getVersionName(getApplicationContext());
		// The cached values appear at once; fresher ones arrive only through handler after an
		// edit.
		imageLoader.DisplayImage(headStr, userHead, R.drawable.head_default, true, true);
		userName.setText(nameStr);
		userAge.setText(ageStr);
		userId.setText("用户ID："+uidStr);
		appId.setText("版本："+aidStr);
		
		back.setOnClickListener(this);
		uinfoBtn.setOnClickListener(this);
		scoreBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goToBack();
			break;
		case R.id.uinfo_btn:
			Intent intent = new Intent(AppSet.this,UserSet.class);
			// Request code 1 is the one onActivityResult matches.
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_null);
			break;
		case R.id.score_btn:
			makeScore();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The request runs off the UI thread and the reply reaches the views through handler; a null
	 * reply sends nothing, so the displayed values stay as they were.
	 */
	private void updateUserInfo(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String apiUrl = MenuActivity.api_url+"user_start.php?user_id="+user_id;
				JSONObject infodata = Util.HttpGetData(apiUrl);
				if(infodata!=null){
					Message msg = Message.obtain();
					msg.obj = infodata;
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		System.out.println(requestCode+"\\"+resultCode+"\\"+data.getExtras().getInt("res"));
        // A refresh needs result code 1, request code 1 and res 1; for example, UserSet returning
        // res 0 leaves changed at 0 and fetches nothing.
        if(resultCode==1){
                switch(requestCode){
                case 1:
                        int res = data.getExtras().getInt("res");
                        if(res==1){
                        	changed = 1;
                        	updateUserInfo();
                        }
                        break;
                }
        }else{
                System.out.println("222222");
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	public void makeScore(){
		// If no installed app handles the market: URI, startActivity throws
		// ActivityNotFoundException, which is caught below and turned into a toast.
		Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		try{
			startActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, "市场无法打开!", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void goToBack(){
		Intent intent=new Intent();
		intent.putExtra("res", changed);
		// The result is set before finish so it reaches the caller; the result code is always 1
		// and "res" is 0 or 1.
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	}

    /**
     * The back key goes through goToBack so that the result is still set.
     */
    public void onBackPressed()
    {
            goToBack();
    }
}
