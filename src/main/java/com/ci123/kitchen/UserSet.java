package com.ci123.kitchen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ci123.util.Util;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile editing: the stored nickname and stage are shown, saved with user_set.php and stored again
 * from user_start.php. Always answers result code 1 with "res" 1 after a save, else 0.
 */
public class UserSet extends BaseActivity implements View.OnClickListener {

	private Button back, uinfoBtn;
	private EditText userName;
	private Spinner userStage;
	private String user_id;
	private int changed = 0;

	// 1: the profile as the server now has it, 2: the save failed
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					JSONObject infodata = ((JSONObject) msg.obj).getJSONObject("data");
					Util.saveSharedPreferences("nickname", infodata.getString("nickname"), UserSet.this);
					Util.saveSharedPreferences("stage_id", infodata.getString("age_type"), UserSet.this);
					Util.saveSharedPreferences("age_str", infodata.getString("age_str"), UserSet.this);
					Util.saveSharedPreferences("ca_id", infodata.getString("a_id"), UserSet.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				changed = 1;
				Toast.makeText(UserSet.this, "保存成功", Toast.LENGTH_SHORT).show();
				goToBack();
				break;
			case 2:
				Toast.makeText(UserSet.this, "保存失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_set);
		back = (Button) findViewById(R.id.back);
		uinfoBtn = (Button) findViewById(R.id.uinfo_btn);
		userName = (EditText) findViewById(R.id.user_name);
		userStage = (Spinner) findViewById(R.id.user_stage);

		user_id = Util.readSharedPreferences("user_id", "", this);
		userName.setText(Util.readSharedPreferences("nickname", "", this));
		// stage_id runs 1..8 in the order of cook_list
		int stage = Integer.parseInt(Util.readSharedPreferences("stage_id", "1", this));
		if (stage >= 1 && stage <= userStage.getCount()) {
			userStage.setSelection(stage - 1);
		}

		back.setOnClickListener(this);
		uinfoBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goToBack();
			break;
		case R.id.uinfo_btn:
			final String name = userName.getText().toString().trim();
			final int stage = userStage.getSelectedItemPosition() + 1;
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject infodata = null;
					try {
						JSONObject res = Util.HttpGetData(MenuActivity.api_url + "user_set.php?user_id=" + user_id
								+ "&nickname=" + URLEncoder.encode(name, "UTF-8") + "&age_type=" + stage);
						if (res != null && res.getInt("ret") == 1) {
							infodata = Util.HttpGetData(MenuActivity.api_url + "user_start.php?user_id=" + user_id);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (infodata != null) {
						Message msg = Message.obtain();
						msg.obj = infodata;
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			}).start();
			break;
		}
	}

	private void goToBack() {
		Intent intent = new Intent();
		intent.putExtra("res", changed);
		setResult(1, intent);
		finish();
		overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out);
	}

	@Override
	public void onBackPressed() {
		goToBack();
	}
}
