/*
 * Shows a page of nine tappable life-stage rows and opens FoodList for the row that is tapped. The
 * view is inflated once in onCreateView and reused on later calls. onClick puts the tapped row's
 * label and a category id into the Intent extras "ca_name" and "ca_id". The first row follows the
 * stored "ca_id" preference, which is read in onCreateView and read again in onResume, so its
 * label tracks changes made while the fragment was away. The other eight rows carry fixed ids 1 to
 * 8.
 */
package com.ci123.kitchen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ci123.util.Util;

public class FragmentPage2 extends Fragment implements View.OnClickListener{
	/**
	 * Captured once, when the view is first built, and used later by onClick and onResume; both
	 * run only after onCreateView.
	 */
	private Activity act;
	private View rootView;
	/**
	 * Category id of the first row, kept as a decimal string from "1" to "8" so that its value
	 * minus 1 indexes nameArray. It is also the id that row 0 sends as "ca_id".
	 */
	private String caId = "1";
	/**
	 * Holds the freshly read preference in onResume so it can be compared with caId before
	 * anything is redrawn.
	 */
	private String caId2 = "1";
	/**
	 * Labels for category ids 1 to 8 in order, so id n maps to index n - 1.
	 */
	private String[] nameArray = new String[] {"备孕","孕早期","孕中期","孕晚期","月子餐","2-6个月","6-12个月","1岁以上"};
	private TextView name0;
	private LinearLayout linear0,linear1,linear2,linear3,linear4,linear5,linear6,linear7,linear8;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
    	//判断被创建过没，如果被创建则不再创建
        if (rootView != null) {   
             // A View can have only one parent. The cached rootView is detached from the container
             // it was last added to before it is returned again; adding it back while it still has
             // a parent throws.
             ViewGroup parent = (ViewGroup) rootView.getParent();   
            if (parent != null) {   
                 parent.removeView(rootView);   
             }   
         } else{
        	 act = getActivity();
        	 rootView = inflater.inflate(R.layout.fragment_page2, null);
        	 
        	 // The stored category decides row 0's label: a stored "3" shows nameArray[2]. Any
        	 // value that is not an integer from 1 to 8 makes parseInt or the array lookup throw.
        	 caId = Util.readSharedPreferences("ca_id", "1", act);
        	 name0 = (TextView) rootView.findViewById(R.id.name0);
        	 name0.setText(nameArray[Integer.parseInt(caId)-1]);
        	 
        	 // age0 to age8 are the nine clickable rows. All of them share this fragment as
        	 // listener, and onClick tells them apart by id.
        	 linear0 = (LinearLayout) rootView.findViewById(R.id.age0);
             linear1 = (LinearLayout) rootView.findViewById(R.id.age1);
             linear2 = (LinearLayout) rootView.findViewById(R.id.age2);
             linear3 = (LinearLayout) rootView.findViewById(R.id.age3);
             linear4 = (LinearLayout) rootView.findViewById(R.id.age4);
             linear5 = (LinearLayout) rootView.findViewById(R.id.age5);
             linear6 = (LinearLayout) rootView.findViewById(R.id.age6);
             linear7 = (LinearLayout) rootView.findViewById(R.id.age7);
             linear8 = (LinearLayout) rootView.findViewById(R.id.age8);
        	 linear0.setOnClickListener(this);
             linear1.setOnClickListener(this);
             linear2.setOnClickListener(this);
             linear3.setOnClickListener(this);
        	 linear4.setOnClickListener(this);
        	 linear5.setOnClickListener(this);
        	 linear6.setOnClickListener(this);
        	 linear7.setOnClickListener(this);
        	 linear8.setOnClickListener(this);
         }
         return rootView;
    }
    
    @Override
	public void onClick(View v) {
		// Each case reads the label from inside the clicked row, so the title passed on is
		// whatever the layout shows. It then starts FoodList with that label plus a category id.
		switch (v.getId()) {
		case(R.id.age0):
    		// Row 0 sends the current caId rather than a fixed id, so it follows the stored
    		// preference. The label is looked up within v, the clicked row.
    		TextView name0 = (TextView) v.findViewById(R.id.name0);
            Intent intent0 = new Intent(act,FoodList.class);
            Bundle bundle0 = new Bundle();
            bundle0.putString("ca_name", name0.getText().toString());
            bundle0.putString("ca_id", caId);
            intent0.putExtras(bundle0);
            act.startActivity(intent0);
            // Called right after startActivity so that the slide-in pair replaces the default
            // transition for the new screen.
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age1):
    		TextView name = (TextView) v.findViewById(R.id.name1);
            Intent intent = new Intent(act,FoodList.class);
            Bundle bundle = new Bundle();
            bundle.putString("ca_name", name.getText().toString());
            // Rows 1 to 8 send fixed ids that match their place in nameArray. For example, age3
            // sends "3", the id whose nameArray entry is 孕中期.
            bundle.putString("ca_id", "1");
            intent.putExtras(bundle);
            act.startActivity(intent);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age2):
    		TextView name2 = (TextView) v.findViewById(R.id.name2);
            Intent intent2 = new Intent(act,FoodList.class);
            Bundle bundle2 = new Bundle();
            bundle2.putString("ca_name", name2.getText().toString());
            bundle2.putString("ca_id", "2");
            intent2.putExtras(bundle2);
            act.startActivity(intent2);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age3):
    		TextView name3 = (TextView) v.findViewById(R.id.name3);
            Intent intent3 = new Intent(act,FoodList.class);
            Bundle bundle3 = new Bundle();
            bundle3.putString("ca_name", name3.getText().toString());
            bundle3.putString("ca_id", "3");
            intent3.putExtras(bundle3);
            act.startActivity(intent3);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age4):
    		TextView name4 = (TextView) v.findViewById(R.id.name4);
            Intent intent4 = new Intent(act,FoodList.class);
            Bundle bundle4 = new Bundle();
            bundle4.putString("ca_name", name4.getText().toString());
            bundle4.putString("ca_id", "4");
            intent4.putExtras(bundle4);
            act.startActivity(intent4);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age5):
    		TextView name5 = (TextView) v.findViewById(R.id.name5);
            Intent intent5 = new Intent(act,FoodList.class);
            Bundle bundle5 = new Bundle();
            bundle5.putString("ca_name", name5.getText().toString());
            bundle5.putString("ca_id", "5");
            intent5.putExtras(bundle5);
            act.startActivity(intent5);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age6):
    		TextView name6 = (TextView) v.findViewById(R.id.name6);
            Intent intent6 = new Intent(act,FoodList.class);
            Bundle bundle6 = new Bundle();
            bundle6.putString("ca_name", name6.getText().toString());
            bundle6.putString("ca_id", "6");
            intent6.putExtras(bundle6);
            act.startActivity(intent6);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age7):
    		TextView name7 = (TextView) v.findViewById(R.id.name7);
            Intent intent7 = new Intent(act,FoodList.class);
            Bundle bundle7 = new Bundle();
            bundle7.putString("ca_name", name7.getText().toString());
            bundle7.putString("ca_id", "7");
            intent7.putExtras(bundle7);
            act.startActivity(intent7);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		case(R.id.age8):
    		TextView name8 = (TextView) v.findViewById(R.id.name8);
            Intent intent8 = new Intent(act,FoodList.class);
            Bundle bundle8 = new Bundle();
            bundle8.putString("ca_name", name8.getText().toString());
            bundle8.putString("ca_id", "8");
            intent8.putExtras(bundle8);
            act.startActivity(intent8);
            act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);
            break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The preference may have changed while the fragment was hidden. Row 0 is relabelled only
		// when the new value differs from caId; for example, a change from "1" to "5" switches the
		// label to 月子餐. This step relies on act and name0 having been set by onCreateView first.
		caId2 = Util.readSharedPreferences("ca_id", "1", act);
		if(!caId2.equals(caId)){
			caId = caId2;
			name0.setText(nameArray[Integer.parseInt(caId)-1]);
		}
		
	}
	
}
