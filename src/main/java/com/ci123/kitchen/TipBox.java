/*
 * Shows one of three tip images chosen by the integer "id" extra, 1, 2 or 3, and closes with a
 * fade when the dialog box is tapped or back is pressed.
 */
package com.ci123.kitchen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TipBox extends Activity {

	private ImageView leftTip, indexTip, listTip;
	private LinearLayout dialogBox; 
	private int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip_box);
		
		leftTip = (ImageView) findViewById(R.id.left_tip);
		indexTip = (ImageView) findViewById(R.id.index_tip);
		listTip = (ImageView) findViewById(R.id.list_tip);
		
		// The starting intent must carry extras; a missing "id" reads as 0, which matches no case
		// and shows no tip image.
		id = this.getIntent().getExtras().getInt("id");
		
		switch( id ){
			case 1:
				leftTip.setVisibility(View.VISIBLE);
				break;
			case 2:
				indexTip.setVisibility(View.VISIBLE);
				break;
			case 3:
				listTip.setVisibility(View.VISIBLE);
				break;
		}
		
		dialogBox = (LinearLayout) findViewById(R.id.dialog_box);
		// Tapping the box closes the screen the same way as the back key.
		dialogBox.setOnClickListener(new View.OnClickListener(){ 
			public void onClick(View v) {
					goToBack();
			}
		});
	
	}
	
	private void goToBack(){
		this.finish();
		this.overridePendingTransition(R.anim.alpha_null, R.anim.alpha_out);
	}
	
	public void onBackPressed(){
		goToBack();
	}
}
