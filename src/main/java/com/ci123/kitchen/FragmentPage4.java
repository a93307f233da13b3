/*
 * Shows a shopping list kept as a JSON array in the app-private file recipe.txt, mirrored in the
 * jsonArray field. UpdateViews draws one block per entry, each with a title and its "info"
 * ingredient rows, and wires click handlers to it. Tapping a row toggles its "buy" flag, and
 * long-pressing a title removes every entry with that id. The activity's delete button empties the
 * file, and a message with what 1 replaces the whole list. Each change is written back through
 * saveJsonData, and onResume reloads from the file when the static hasChanged2 flag is 1.
 */
package com.ci123.kitchen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPage4 extends Fragment {

	private View rootView;
	private Activity act;
	private LinearLayout recipeList;
	private LayoutInflater layoutInflater;
	/**
	 * MyItemClick edits this array in place by the positions UpdateViews drew, so it must be the
	 * same array that was last drawn.
	 */
	private JSONArray jsonArray;			//整个菜谱JSON
	private JSONObject jsonObject;
	private String url = "http://api.example/app2/baobao/sadmin/cw_api.php";
	/**
	 * This class only ever sets it to 0 (in onPause), and onResume reloads the list only when it
	 * is 1.
	 */
	public static int hasChanged2 = 0;
	/**
	 * Mirrors the "has_tip4" preference; "0" means the TipBox tip has not been shown yet.
	 */
	private String hasTip = "0";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		act = getActivity();
		
		/*
		 * 已绘制过的RootView直接复用：先将其从原来的parent中删去，再返回，不进行重复绘制。
		 */
		if(rootView!=null){
			ViewGroup parent=(ViewGroup)rootView.getParent();
			if(parent!=null){
				parent.removeView(rootView);
			}
			
			return rootView;
		}else{

			rootView = inflater.inflate(R.layout.fragment_page4, null);
			layoutInflater = inflater;
			recipeList = (LinearLayout) rootView.findViewById(R.id.recipe_list);
			
			// Looked up in the activity's layout, not in rootView.
			ImageButton delete = (ImageButton) act.findViewById(R.id.delete);
			
			hasTip = Util.readSharedPreferences("has_tip4", "0", act);
			
			jsonArray = readJsonData("recipe.txt");
			
			// readJsonData returns null when the file is missing, unreadable or not a JSON array,
			// and the empty hint is shown instead.
			if(jsonArray != null)
			{
				UpdateViews(jsonArray);
				
			}else{
				
				((TextView)rootView.findViewById(R.id.has_null)).setVisibility(View.VISIBLE);
				Toast.makeText(act, "您还没有添加购买清单！", 1000).show();
			}
			
			//清空操作
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// cleanFile sets jsonArray to null, so after clearing, another press shows the
					// empty toast instead of the dialog.
					if (jsonArray != null) {
						
						new AlertDialog.Builder(act).setTitle("清除所有购买清单？")
					    .setPositiveButton("确定", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {
					    	
					    	arg0.dismiss();
					    	cleanFile("recipe.txt");
					    	recipeList.removeAllViews();
					    	Toast.makeText(act, "清单已清除", 1000).show();
					    		
					    	}
					    })
					    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					    
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
					    		
					    		dialog.dismiss();
							}
					    }).show();
					}
					else
					{
						Toast.makeText(act, "清单为空", 1000).show();
					}

				}
			});
			
			
			return rootView;
		}
	}
	
	/**
	 * Rebuilds the whole list from the given array. The first time a non-empty list is drawn while
	 * hasTip is "0", it starts TipBox with id 3 and stores "1", so the tip appears only once.
	 */
	private void UpdateViews(JSONArray jsonArray){
		
		if(jsonArray.length()>0 && hasTip.equals("0")){
			Intent intent=new Intent(act,TipBox.class);
			 
	         Bundle bundle=new Bundle();
	         bundle.putInt("id", 3);
	         intent.putExtras(bundle);
	         act.startActivity(intent);
	         act.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_null);
			Util.saveSharedPreferences("has_tip4", "1", act);
			hasTip = "1";
		}
		if(jsonArray.length()>0){
			rootView.findViewById(R.id.has_null).setVisibility(View.GONE);
		}
		
		// Clearing first keeps repeated calls from onResume, the handler or a delete from stacking
		// duplicate blocks.
		recipeList.removeAllViews();
		// Walks from the last index down to 0, so the last entry is drawn on top. For three
		// entries it draws 2, 1, 0. The real indices i and j are still passed to MyItemClick, so a
		// tap finds the right object.
		for (int i = jsonArray.length()-1; i >= 0; i--) {

			View vi = layoutInflater.inflate(R.layout.order_out_item, null);
			TextView foodTitle = (TextView) vi.findViewById(R.id.food_title);
			TextView foodIdText = (TextView) vi.findViewById(R.id.food_id);
			LinearLayout foodTop = (LinearLayout) vi.findViewById(R.id.food_top);
			LinearLayout foodList = (LinearLayout) vi.findViewById(R.id.food_list);

			JSONArray jsonList = null;
			JSONObject jsonTmp = null;
			String foodId = null;

			try {
				// If a key is missing, the exception is printed and the fields read so far stay as
				// set.
				jsonTmp = (JSONObject) jsonArray.get(i);
				foodTitle.setText(jsonTmp.getString("title"));
				jsonList = jsonTmp.getJSONArray("info");
				foodId = jsonTmp.getString("id");
				foodIdText.setText(foodId);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			recipeList.addView(vi);
			foodTop.setOnClickListener(new MyTitleClick(foodId));
			// One listener is shared by all titles. It finds the entry id in the food_id view
			// under the pressed view.
			foodTop.setOnLongClickListener(myLongClickListener);
			
			for (int j = 0; j < jsonList.length(); j++) {
				View vi2 = layoutInflater.inflate(R.layout.order_in_item, null);
				TextView foodName = (TextView) vi2.findViewById(R.id.food_name);
				TextView foodNum = (TextView) vi2.findViewById(R.id.food_num);
				TextView foodBuy = (TextView) vi2.findViewById(R.id.food_buy);
				TextView foodLine = (TextView) vi2.findViewById(R.id.food_line);
				LinearLayout foodInfo = (LinearLayout) vi2.findViewById(R.id.food_info);

				try {
					jsonTmp = (JSONObject) jsonList.get(j);
					foodName.setText(jsonTmp.getString("name"));
					foodNum.setText(jsonTmp.getString("num"));
					String buy = jsonTmp.getString("buy");

					// The flag is copied into food_buy, where MyItemClick later reads the current
					// state. Only "1" gets the over_line background.
					if (buy.equals("1")) {
						foodBuy.setText(buy);
						foodInfo.setBackgroundResource(R.drawable.over_line);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The last ingredient of each block hides its separator line.
				if (j == jsonList.length() - 1) {
					foodLine.setVisibility(View.GONE);
				}
				foodList.addView(vi2);
				
				foodInfo.setOnClickListener(new MyItemClick(i, j));
				

			}

		}// end for

	}
	
	//保存购买清单
	private void saveJsonData(String fileName, JSONArray content) {

		// A null array is skipped so the file is not overwritten. Otherwise openFileOutput in
		// MODE_PRIVATE replaces the file with the array's JSON text.
		if (content == null) {
			return;
		}
		try {
			FileOutputStream outputStream = act.openFileOutput(fileName,Activity.MODE_PRIVATE);

			outputStream.write(content.toString().getBytes());
			outputStream.flush();
			outputStream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	//读取购买清单
	private JSONArray readJsonData(String fileName) {

		try {
			FileInputStream inputStream = act.openFileInput(fileName);
			
			// The file is read in 3 KB chunks of any total size. A 7000-byte file is read as 3072
			// + 3072 + 856 bytes.
			byte[] bytes = new byte[1024 * 3];

			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int len;
			while ((len = inputStream.read(bytes)) != -1) {
				arrayOutputStream.write(bytes, 0, len);
			}
			inputStream.close();
			arrayOutputStream.close();
			String json = new String(arrayOutputStream.toByteArray());
			JSONArray jsonArray = null;
			try {
				// A parse failure leaves null, which callers treat the same as a missing file.
				jsonArray = new JSONArray(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonArray;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}
	
	//清空清单
	private void cleanFile(String fileName){
		
		// Writing zero bytes makes later reads fail to parse an empty string, so readJsonData
		// returns null and the screen treats the list as absent. Exceptions here are silently
		// dropped.
		String cleanStr = "";
		try {
			jsonArray = null;
			FileOutputStream outStream = act.openFileOutput(fileName, Activity.MODE_PRIVATE);
			outStream.write(cleanStr.getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		System.out.println("onPause");
		hasChanged2 = 0;

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		System.out.println("onResume");

		if(hasChanged2==1){
			
			// Reads recipe.txt again instead of reusing jsonArray, so the view matches the file's
			// current contents.
			jsonArray = readJsonData("recipe.txt");
			
			UpdateViews(jsonArray);
		
		}
		
	}
	
	/**
	 * For what 1, msg.obj must be a JSONObject; its "data" array becomes the list, is saved and
	 * redrawn. Other codes are ignored.
	 */
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:
				JSONObject jsonData = (JSONObject) msg.obj;

				try {
					jsonArray = jsonData.getJSONArray("data");
					//将收到的菜谱保存起来
		    		saveJsonData("recipe.txt",jsonArray);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				UpdateViews(jsonArray);
				break;

			}

		}

	};
	
	View.OnLongClickListener myLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(final View v) {
			new AlertDialog.Builder(act).setTitle("确认删除这条清单？")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {public void onClick(DialogInterface arg0, int arg1) {
		    	
		    	arg0.dismiss();	
		    	//删除一条购买清单
    			JSONArray jsonCase = readJsonData("recipe.txt");
    			// Copies every entry whose id differs from the pressed one, so all duplicates of
    			// that id go. For ids [a, b, a], pressing a leaves [b].
    			JSONArray jsonCaseNew = new JSONArray();
				JSONObject jsonTmp = null;
				TextView foodId = (TextView)v.findViewById(R.id.food_id);
				
				try {
					for (int i = 0; i < jsonCase.length() ; i++) {
						
						jsonTmp = jsonCase.getJSONObject(i);
						
						if(!jsonTmp.getString("id").equals(foodId.getText().toString())){
							
							jsonCaseNew.put(jsonTmp);
						}
					}
					
					saveJsonData("recipe.txt", jsonCaseNew);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				
				// Replacing the field keeps later MyItemClick positions consistent with the
				// redrawn list.
				jsonArray = jsonCaseNew;
				UpdateViews(jsonCaseNew);
				Toast.makeText(act, "这条清单已清除",1000).show();
		    		
		    	}
		    })
		    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
		    		
		    		dialog.dismiss();
				}
		    }).show(); 
			
			return true;
		}
		
	};
		
	/**
	 * Holds the entry index i in jsonArray and the ingredient index j in its "info" array, as they
	 * were when the row was drawn.
	 */
	public class MyItemClick implements View.OnClickListener {

		
		int i, j;

		public MyItemClick(int i, int j) {
			this.i = i;
			this.j = j;

		}
		
		

		@Override
		public void onClick(View arg0) {
			
			TextView tvb = (TextView) arg0.findViewById(R.id.food_buy);
			String buyNum2;
			
			// The state comes from the food_buy text, not from JSON. "1" turns into "0" and
			// removes the background; any other text turns into "1".
			if(tvb.getText().toString().equals("1")){
				buyNum2 = "0";
				arg0.setBackgroundDrawable(null);
			}else{
				buyNum2 = "1";
				arg0.setBackgroundResource(R.drawable.over_line);
			}
			
			tvb.setText(buyNum2);
			
			JSONObject jsonTmp = null;
			try {
				jsonTmp = (JSONObject) jsonArray.get(i);
				JSONArray jsonItem2 = jsonTmp.getJSONArray("info");
				
				jsonTmp = (JSONObject) jsonItem2.get(j);
				
				jsonTmp.put("buy",buyNum2);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Each tap rewrites the whole array to the file.
			saveJsonData("recipe.txt", jsonArray);
			

		}

	}
	
	
	// 单击标题的操作
	public class MyTitleClick implements View.OnClickListener {

		
		/**
		 * May be null if the entry's JSON failed to parse before its id was read.
		 */
		String foodId=null;

		public MyTitleClick(String foodId) {
			
			this.foodId = foodId;

		}

		@Override
		public void onClick(View arg0) {
			// Opens Detail with this entry's id as the "food_id" extra and slides it in from the
			// left.
			Intent intent = new Intent(act, Detail.class);
			Bundle bundle = new Bundle();
			bundle.putString("food_id", foodId);
			intent.putExtras(bundle);
			startActivity(intent);
			act.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_null);	
		}

	}
		
}
