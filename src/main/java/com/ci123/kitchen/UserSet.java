package com.ci123.kitchen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.ci123.util.Util;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Profile editing: the stored nickname and stage are shown and saved with user_set.php. Always
 * answers result code 1 with "res" 1 after a save, else 0.
 */
public class UserSet extends BaseActivity implements View.OnClickListener {

	private ImageButton back;
	private Button uinfoBtn;
	private EditText userName;
	private Spinner userStage;
	private String user_id;
	private int changed = 0;

	// 1: saved, 2: the save failed
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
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
		back = (ImageButton) findViewById(R.id.back);
		uinfoBtn = (Button) findViewById(R.id.uinfo_btn);
		userName = (EditText) findViewById(R.id.user_name);
		userStage = (Spinner) findViewById(R.id.user_stage);

		user_id = Util.readSharedPreferences("user_id", "", this);
		userName.setText(Util.readSharedPreferences("nickname", "", this));
		// stage_id runs 1..8 in the order of cook_list
		userStage.setSelection(Integer.parseInt(Util.readSharedPreferences("stage_id", "1", this)) - 1);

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
					boolean saved = false;
					try {
						JSONObject res = Util.HttpGetData(MenuActivity.api_url + "user_set.php?user_id=" + user_id
								+ "&nickname=" + URLEncoder.encode(name, "UTF-8") + "&age_type=" + stage);
						saved = res != null && res.getInt("ret") == 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(saved ? 1 : 2);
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
