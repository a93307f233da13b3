/*
 * Hosts a member-area web page in a WebView and adds a native reply bar for posting text or a
 * photo reply to the post on that page. The page calls into Java through the JavaScriptInterface
 * registered as "posts". Those calls, and the background upload, reach the UI thread through
 * handler or mHandler, because only that thread may touch views. A reply's target lives in
 * up_post_id and up_reply_id, which toUploadFile sends to reply_add.php. The chosen photo lives in
 * img_uri and img_path, which onActivityResult, getPath and cancelPhoto fill or clear. On success
 * the page is told through its replyOk script, and a rightward fling on "qq_view" pages closes the
 * screen.
 */
package com.ci123.kitchen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ci123.util.UploadUtil;
import com.ci123.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员中心专区
 */
@SuppressLint("JavascriptInterface")
public class MyInner extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {
	String	title,  pub_url;
	TextView top_title,	new_reply;
	WebView			webview;
	Button back_btn,	pub_reply,	pub_btn;
	EditText pub_content ;
	ImageView reload_img,	pub_img;
	private ImageView	ipb;
	LinearLayout	submiting_part,	reply_box;
    FrameLayout reply_box2,	content;
    private ProgressDialog progressDialog; 
    private ProgressBar		progressBar;
    ImageButton  back; 
	
    /**
     * 0 means no reply bar has been requested yet; 1 shows reply_box and 2 shows reply_box2, and
     * onResume replays the same choice with its slide-in animation.
     */
    int		post_state = 0;
    protected static final int CHANGE_INFO_STATE	= 3;
	
     String link	= "";
	private Handler		mHandler		= new Handler();
	
	/**
	 * Set by takePhoto before the camera opens, or by doPhoto after a gallery pick; getPath turns
	 * it into img_path.
	 */
	private Uri			img_uri;
    /**
     * Local file path of the photo to attach; null means no photo, which also hides the "remove
     * photo" choice in openAddPhoto.
     */
    private String		img_path;
    /**
     * A static initializer runs once when the class loads, so this keeps whatever
     * MenuActivity.api_url held at that moment.
     */
    private static String		requestURL = MenuActivity.api_url + "reply_add.php";

     /**
      * up_reply_id "0" marks a reply to the post itself; any other non-empty id marks a quoted
      * reply, which may not carry a photo.
      */
     private String		yunqi_id 		= "",		up_post_id,		up_uid,		up_reply_id	= "0",	up_content;
     private String				url			= "";
      private boolean isSubmiting		= false,		isNew		= false;
      private Animation	 progressAnimation;
      
      
	@SuppressLint("SetJavaScriptEnabled")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myinner);
		getCookieUserId();
		// The spinning image is stopped in onProgressChanged once the page has mostly loaded.
		progressAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		ipb = (ImageView)findViewById(R.id.ipb);
		ipb.startAnimation(progressAnimation);
		
		// An empty id blocks sending in the pub_reply touch handler with a network-error toast.
		yunqi_id = Util.readSharedPreferences("mama_id", "", MyInner.this);
			
		webview = (WebView)findViewById(R.id.webview);
		reload_img = (ImageView)findViewById(R.id.reload);
		content = (FrameLayout)findViewById(R.id.content);
		pub_content = (EditText) findViewById(R.id.pub_content);
		reply_box = (LinearLayout) findViewById(R.id.reply_box);
		reply_box2 = (FrameLayout) findViewById(R.id.reply_box2);
		pub_img = (ImageView) findViewById(R.id.pub_img);
		pub_reply = (Button) findViewById(R.id.pub_reply);
		progressDialog = new ProgressDialog(this); 
		 progressBar =  (ProgressBar)findViewById(R.id.progressBar1);
		back = (ImageButton)findViewById(R.id.back);
		
		
		//设置javascript      
        WebSettings websettings = webview.getSettings();         
        websettings.setJavaScriptEnabled(true);         
        websettings.setDefaultTextEncodingName("UTF-8");      
       
        // Page scripts reach the inner JavaScriptInterface as window.posts, e.g.
        // posts.showBottom("1").
        webview.addJavascriptInterface(new JavaScriptInterface(), "posts");   
        
		// The launching Intent must carry extras with "url"; without extras getExtras() returns
		// null and the next line throws.
		Bundle b = this.getIntent().getExtras();
		url = b.getString("url");
	    up_post_id = b.getString("post_id");
	    // Without an explicit "post_id" extra, the id is taken from the "id=" query parameter of
	    // the page URL.
	    if (up_post_id == null) {
	    	up_post_id = new String("");
	    	up_post_id = this.getPostId(url, up_post_id);
	    }
    	up_uid = this.getCookieUserId();
    	// On user_v2.php pages the reply bar stays hidden.
    	if(url.indexOf("user_v2.php") != -1)
    		reply_box.setVisibility(View.GONE);
    		if (url.indexOf("qq_view") != -1){
    			
    		}
    	back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MyInner.this.goToBack();
			}
		});
    	
    	pub_img.setOnClickListener(new View.OnClickListener() {         
                @Override        
                public void onClick(View v) {
                	// A quoted reply (up_reply_id set by addReply) cannot take a photo;
                	// up_reply_id goes back to "0" after each send in pubReplyShow.
                	if(!up_reply_id.equals("") && !up_reply_id.equals("0")){
                		Toast.makeText(MyInner.this, "引用回复不能添加照片哦！", 2000).show();
                		return;
                	}
                	MyInner.this.openAddPhoto();
                }
          });
    	
    	// An empty listener still makes the box clickable, so taps on it are consumed instead of
    	// reaching views underneath.
    	reply_box2.setOnClickListener(new View.OnClickListener() {         
            @Override        
            public void onClick(View v) {
            	
            }
      });
    	
    	// Sending is done on ACTION_UP; returning true for the other actions keeps the button
    	// receiving the gesture's later events.
    	pub_reply.setOnTouchListener(new  View.OnTouchListener(){
            @Override  
            public boolean onTouch(View view, MotionEvent event) {  
            	if(isSubmiting)
            		return false;  	
            	
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
             
            	}  
            	else if(event.getAction() == MotionEvent.ACTION_UP){
            		if(yunqi_id.length() < 1){
            			Toast.makeText(MyInner.this, "网络异常，请稍后再试", 2000).show();
	            		return true;
            		}
            		String rcon = pub_content.getText().toString();
            		try{
            			// The pattern is anchored with ^, so it can only strip one leading
            			// "回复name：" prefix. "回复小明：好的" splits into ["", "好的"], and the loop keeps
            			// "好的" for the length check.
            			String [] r = rcon.split("^回复[^：]*：");
            			int rcon_len = r.length;
            			if(rcon_len > 1) {
            				rcon = "";
            				for(int i=1; i<rcon_len; i++) {
            					rcon = rcon + r[i];
            				}
            			}
            		}catch(Exception e) {}
            		// The stripped text needs at least two characters unless a photo is attached;
            		// "好" alone shows the toast.
            		if(rcon.length() > 1 || img_path != null){
		            	MyInner.this.showInputMethod(MyInner.this, pub_content, false);  		            	
		            	// toUploadFile reads pub_content synchronously, so it must run before the
		            	// box is cleared on the next line.
		            	MyInner.this.toUploadFile();		            	
		            	pub_content.setText(""); 
		            	pub_content.clearFocus();
            		}else 
            			Toast.makeText(MyInner.this, "回复内容不能少于2个字", Toast.LENGTH_SHORT).show();
            	}
            	return true;
            }
    		
        });
				        
		  webview.loadUrl(url);
		  webview.setOnTouchListener(this);
		  webview.setWebViewClient(new WebViewClient(){
			 @Override  
          public void onPageFinished(WebView view, String url) {  
              
          } 
	 
		 
			  @Override
			  public void onReceivedError(WebView view, int errorCode,
			  		String description, String failingUrl) {
			  	super.onReceivedError(view, errorCode, description, failingUrl);
			  	view.getSettings().setDefaultTextEncodingName("UTF-8");
			  	// Replaces the failed page with a plain message instead of the WebView's own error
			  	// page.
			  	view.loadData("网络不稳定，请检查网络重试！", "text/html; charset=UTF-8", null);
			  }
		  });
		  
		 reload_img.setOnClickListener(new View.OnClickListener() {                         
		    @Override        
		    public void onClick(View v) {                 
		    	 webview.reload();
		    	reload_img.setVisibility(View.GONE);
		         content.setVisibility(View.VISIBLE);
		    }
		});
		 
		 webview.setWebChromeClient(new WebChromeClient(){
			 @Override
			 public void onProgressChanged(WebView view, int newProgress){
					super.onProgressChanged(view, newProgress);
					// From 70% progress on, the page is shown and the loading overlay is removed,
					// without waiting for 100%.
					if(newProgress >= 70){
						view.setVisibility(View.VISIBLE);
				        ((LinearLayout) findViewById(R.id.loading)).setVisibility(View.GONE);
				        ipb.clearAnimation();
					}
					
				}
			 @Override
			 public void onConsoleMessage(String message, int lineNumber, String sourceID){
				 Log.d("JSDebug", message + " -- From line "		+ lineNumber + " of " + sourceID);
			 }
		 });
	}
	
	 @Override
	  protected void onResume()
	  {
		super.onResume();
		// Restores the reply bar chosen through showBottom when the activity returns to the
		// foreground.
		if(post_state == 1){	
  		  reply_box.setVisibility(View.VISIBLE);
  		  reply_box2.setVisibility(View.GONE);
  		  showAnim(1);
		}else if(post_state == 2){
			reply_box.setVisibility(View.GONE);
	  		  reply_box2.setVisibility(View.VISIBLE);
	  		  showAnim(2);
		}
	 } 

	 /**
	  * Reads the WebView cookie for the fixed diary.php address and returns its "uid" value, or ""
	  * when offline, when there is no cookie or when there is no uid.
	  */
	 public String getCookieUserId(){
	    	String user_id = "";
	    	boolean  isnet = isNetworkConnected(getBaseContext());
	    	if(isnet == true){
				
					String cookieurl = "http://app.example/yunqi/android_v4/diary.php";
					try {
						CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
						cookieSyncManager.startSync();
						CookieManager cm = CookieManager.getInstance();
						String Cookiestr = cm.getCookie(cookieurl);
						 Map<String, String> CookieContent = new HashMap<String, String>();
						// "a=1; uid=42" splits into "a=1" and " uid=42", giving the map {a:1,
						// uid:42}. A pair split on "=" keeps only the part before a second "=", so
						// "k=x=y" stores "x".
						String temp[] = Cookiestr.split(";");
								
								for (int i = 0; i < temp.length; i++) { 
									String[] keyPair = temp[i].split("=");
									String key = keyPair[0].trim();
									// A cookie with no "=" is stored with an empty value.
									CookieContent.put(key, keyPair.length > 1 ? keyPair[1].trim() : "");
								}
						user_id = CookieContent.get("uid");
						
					} catch (Exception e) {
						
					}
					
}
	    	
	   	 // Map.get returns null when no uid cookie exists; callers always get a non-null string.
	   	 if(user_id == null)
			 user_id = "";
	   	 return user_id;
	}
	 /**
	  * Returns false for a null context or when there is no active network.
	  */
	 public boolean isNetworkConnected(Context context) {
		    if (context != null) {
		        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		        if (mNetworkInfo != null) {
		            return mNetworkInfo.isAvailable();
		        }
		    }
		    return false;
		}
	 // 控制键盘显示与隐藏
	public void showInputMethod(Context context, View view, boolean show_type){
		InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
		if(show_type)
			im.showSoftInput(view, 0); 
		else
			im.hideSoftInputFromWindow(view.getWindowToken(),0); 
	}
	
	/**
     * 上传服务器内部方法
     */
    private void toUploadFile()
    {
    	// When no quote prefix exists, split returns one element and r[1] throws. The catch then
    	// leaves up_content as the whole text, so "你好" is sent unchanged while "回复小明：你好" sends
    	// "你好".
    	String content = pub_content.getText().toString();
		up_content = content;
		
		try{
			String [] r = content.split("^回复[^：]*：");
			int rcon_len = r.length;
			if(rcon_len > 0)
				up_content = r[1];
		}catch(Exception e) {}	
		
    	 // Parameters are captured here on the UI thread, before the box is cleared, and the
    	 // worker thread only reads them.
    	 Map<String, String> params = new HashMap<String, String>();
    	 params.put("mama_id", yunqi_id);
    	 params.put("post_id", up_post_id);
    	 params.put("to_reply_id", up_reply_id);
    	 params.put("content", up_content);
    	
         // The network upload runs off the UI thread; its outcome returns through handler message
         // 0 (failure) or 1 (success).
         new Thread(new Runnable(){
			@Override
			public void run() {
				List<String> path_list = new ArrayList<String>();
				if(img_path != null && img_path.length() > 0){
					path_list.add(img_path);
				}
				
				
				JSONObject obj = UploadUtil.upload(requestURL, params, path_list);
				System.out.println("path==" + path_list);
				System.out.println("obj==" + obj);
				int success = 0;
				try{
					// A reply without a "data" object, or a null reply, throws here, so success
					// stays 0 and counts as failure.
					obj.getJSONObject("data");
					success = Integer.parseInt(obj.getString("ret"));
					
				}catch(Exception e){
					
				}	
				
				// On success the time in milliseconds is saved under "last_action".
				if(success != 0){
					Date curDate = new Date(System.currentTimeMillis());
					Util.saveSharedPreferences("last_action", ""+curDate.getTime(), MyInner.this);
				}
				
				// The photo is dropped after every attempt, successful or not, so the next reply
				// starts without one.
				img_uri = null; 
				img_path = null;
				handler.sendEmptyMessage(success != 0 ? 1 : 0);
			}

         }).start();
    }

    
    private void showAnim(int i) {
    	int	height = ((LinearLayout)findViewById(R.id.myinner)).getMeasuredHeight();//获得高度
    	// Slides the box up from the bottom: it starts offset down by the layout's measured height
    	// and ends in place over 500 ms. A layout not yet measured gives height 0 and no visible
    	// movement.
    	TranslateAnimation myAnimation_Translate = new TranslateAnimation(0, 0, height, 0);
    	myAnimation_Translate.setDuration(500);
    	if(i == 1)
    		reply_box.startAnimation(myAnimation_Translate);
    	else
    		reply_box2.startAnimation(myAnimation_Translate);
    }

	/**
	 * Runs on the main thread. What 0/1 come from the upload thread, 3 carries profile JSON, and
	 * 21/22 come from showBottom to pick which reply box is shown.
	 */
	public Handler handler = new Handler(){	  
         @Override
         public void handleMessage(Message msg){     
                 super.handleMessage(msg); 
                 if(msg.what == 0){
			       	pubReplyShow(0);
                 }else if(msg.what == 1){
                	pubReplyShow(1);
                 }else if(msg.what == CHANGE_INFO_STATE){
             		SaveYunqiInfo((JSONObject) msg.obj);		
             	}else if (msg.what == 21){
              	   	post_state = 1;
            	 	reply_box.setVisibility(View.VISIBLE);
             		reply_box2.setVisibility(View.GONE);
              		showAnim(1);
                 }else if (msg.what == 22){
                	post_state = 2;
            		reply_box.setVisibility(View.GONE);
              		reply_box2.setVisibility(View.VISIBLE);
              		showAnim(2);
                 } else{
                           
				 }    
         }                
     };
     private void pubReplyShow(int state) {
    	 if(state == 0)
    		 Toast.makeText(this, "回复失败", 2000).show();
    	 else{
    		 Toast.makeText(this, "回复成功", 2000).show(); 
    		 pub_img.setImageResource(R.drawable.camera3); 
 			 pub_img.setBackgroundColor(0x00FFFFFF);
 			// A null or empty reply id is reported to the page as "0", i.e. a top-level reply.
 			if(up_reply_id == null || up_reply_id.equals("")) up_reply_id = "0";
 			// 内容以 JS 字符串字面量传入，避免引号破坏脚本
 		 	webview.loadUrl("javascript:replyOk("+JSONObject.quote(up_content)+","+JSONObject.quote(up_reply_id)+")");
    	 }
    	 // Resets the target to the post itself after every send, so the next reply is not quoted
    	 // unless addReply runs again.
    	 up_reply_id = "0";
	}
    /**
     * Copies nine profile fields into shared preferences. A missing key throws JSONException,
     * which skips the remaining saves but keeps those already written.
     */
    private void SaveYunqiInfo(JSONObject infodata)
	{		
		if (null != infodata)
		{
			try 
			{
				Util.saveSharedPreferences("user_id"	, infodata.getString("id"), this);
				Util.saveSharedPreferences("nickname"	, infodata.getString("nickname"), this);
				Util.saveSharedPreferences("head"		, infodata.getString("head"), this);
				Util.saveSharedPreferences("birthday"	, infodata.getString("birthday"), this);
				Util.saveSharedPreferences("month_circle", infodata.getString("month_circle"), this);
				Util.saveSharedPreferences("age_str"	, infodata.getString("age_str"), this);
				Util.saveSharedPreferences("detail"		, infodata.getString("detail"), this);
				Util.saveSharedPreferences("coin"		, infodata.getString("coin"), this);
				Util.saveSharedPreferences("update_dated", infodata.getString("update_dated"), this);
			} catch (JSONException e) {}
		}
		// Runs even when infodata is null, so yunqi_id is always refreshed from the stored
		// "user_id".
		yunqi_id = Util.readSharedPreferences("user_id", "", MyInner.this);
	}
    private String getPostId(String url, String post_id) {
    	// Returns the given id when it is non-empty. onCreate passes "", so the URL is always
    	// parsed there.
    	if (post_id.length() > 0 && post_id != null)
    		return post_id;
    	// "…/view.php?id=12&p=2" yields "id=12&p=2" and then "12". If ".php?" is absent, indexOf
    	// gives -1 and the substring starts at index 4.
    	String s = url.substring(url.indexOf(".php?") + 5, url.length());
    	
  		String [] params = s.split("\\&");
  		for (int i = 0; i < params.length; i++) {
    		if ( params[i].startsWith("id=")) {
    			// Later "id=" parameters overwrite earlier ones; "pid=3" is ignored because it
    			// does not start with "id=".
    			post_id = params[i].substring(params[i].indexOf("id=") + 3, params[i].length());
    		}
    	}
    	return post_id;
    }
    @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           super.onActivityResult(requestCode, resultCode, data);

           // Request 1 is the camera, whose output Uri was set in takePhoto; request 2 is the
           // gallery, whose Uri arrives in data. Both resolve to a path through getPath.
           if (resultCode == RESULT_OK) {
                   try {
                           switch (requestCode) {
                           case 2:           
                                   doPhoto(requestCode,data);
                                   getPath();
                                   break;

                           case 1:
                                   doPhoto(requestCode,data);
                                   getPath();
                                   break;
                                  
                           default:
                                  
                                   break;
                           }

                   } catch (Exception e) {
                           // A null gallery Uri leads getPath to throw on img_uri, and that
                           // exception ends here after doPhoto's toast.
                           e.printStackTrace();
                   }
           }
   }
    
    public void openAddPhoto()
    {
            String[] addPhoto = {"拍照","相册","移除照片"};
            
            // Without a current photo the third option is left out, so id 2 can only be chosen
            // when a photo exists.
            if(img_path == null){
            	addPhoto = new String[]{"拍照","相册"};
            }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
                    dialog.setTitle("选择照片"); 

                    dialog.setItems(addPhoto,    
                                new DialogInterface.OnClickListener(){    
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {    
                                           
                                         if(id == 0){ 
                                                 MyInner.this.takePhoto();
                                                 
                                         }else if(id == 1){
                                                 MyInner.this.pickPhoto();
                                         }
                                         else if(id==2)
                                         {
                                                 MyInner.this.cancelPhoto();
                                         }
                                    }
                                }); 

                    dialog.show();
               
    }
    /**
    * 拍照获取
    */

    public void takePhoto() {

            // 判断存储卡是否可以用，可用进行存储
            if (Environment.getExternalStorageState().equals(
                            android.os.Environment.MEDIA_MOUNTED)) {

                    Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    
                    // Creates an empty MediaStore image entry; the camera writes the picture into
                    // it through EXTRA_OUTPUT.
                    img_uri = this.getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    
                    intent.putExtra("orientation", 0);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, img_uri);

                    startActivityForResult(intent,1);
            } else {
                    Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG)
                                    .show();
            }

    }

    /**
    * 选择图片库图片
    */
        
    public void pickPhoto() {
                 Intent intent = new Intent();
                 intent.setType("image/*");
                 intent.setAction(Intent.ACTION_GET_CONTENT); 
                 startActivityForResult(intent,2);
    }

    /**
     * Clears both photo fields and restores the camera icon with a transparent background.
     */
    private void cancelPhoto(){
            img_uri = null;
            img_path = null;
            pub_img.setImageResource(R.drawable.camera3); 
        	pub_img.setBackgroundColor(0x00FFFFFF);
    }
    private void showImageToView(String fileName) { 
            //读取图像数据
            BitmapFactory.Options options=null;
            Bitmap bm = null;
                    options=new BitmapFactory.Options();
                    // Decodes at reduced size with inSampleSize 5 in RGB_565 (2 bytes per pixel),
                    // which is enough for the small preview.
                    options.inTempStorage=new byte[100 * 1024];
                    options.inPreferredConfig=Bitmap.Config.RGB_565;
                    options.inPurgeable=true;
                    options.inSampleSize=5;
                    options.inInputShareable=true;
                    
                    bm = BitmapFactory.decodeFile(fileName,options);     
                    // When the image's stored rotation is non-zero, a rotated copy replaces it and
                    // the unrotated bitmap is recycled to free its memory.
                    int iDegree=Util.readPictureDegree(fileName);          
                    if ( iDegree!=0 ) {
                            Bitmap orig=bm;
                            bm=Util.rotaingImageView( iDegree,orig);
                            orig.recycle();
                    }
            pub_img.setImageBitmap(bm);
        	pub_img.setBackgroundResource(R.drawable.border);
    } 

    private void doPhoto(int requestCode, Intent data) {
            if (requestCode == 2) { 
            	Uri uri = data.getData();
                img_uri = uri;          
                // A null Uri only shows a toast here; getPath still runs next.
                if ( uri == null ) {
                        Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG)
                                        .show();
                }       
            }
            
    }
     
    private void getPath()
    {
    // Rebuilt from scheme, authority and path so that file Uris can be told apart from content
    // Uris.
    String uri_str = img_uri.getScheme() + "://" + img_uri.getAuthority() + img_uri.getPath();
            img_path = null;
            if ( uri_str.indexOf("file://")==-1) {
                    
                    String[] projection = {MediaStore.Images.Media.DATA};

                    // Content Uris are resolved to a file path through the MediaStore DATA column.
                    Cursor cursor = managedQuery(img_uri, projection, null, null,null);
                    
                    if ( cursor == null ) {
                            Toast.makeText(MyInner.this, "选择图片文件出错", Toast.LENGTH_LONG)
                            .show();
                            return;
                }

                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);

                // Only the first row is read; the query targets a single image.
                cursor.moveToFirst();  
                                               
                img_path = cursor.getString(columnIndex);
              
                // 4.0以下的版本需要手动关闭cursor
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                        // On API levels below 14 the managed cursor is closed by hand here.
                        cursor.close();
                }

            } else if (uri_str.indexOf("file://")!=-1) {
                            	
                // 有的时候，已经为Uri.Fole类型。 不是一个Content类型的URI

                        img_path = img_uri.getPath();
            }
            // Only .png, .jpg and .gif endings, in all-lower or all-upper case, get a preview; any
            // other ending shows the error toast.
            if(img_path != null && (img_path.endsWith(".png") || img_path.endsWith(".PNG")
                            || img_path.endsWith(".jpg") || img_path.endsWith(".JPG")
                            || img_path.endsWith(".gif") || img_path.endsWith(".GIF")))
                            {
                                    showImageToView(img_path);
                            }
                            else{

                                    Toast.makeText(this, "选择图片文件不正确", Toast.LENGTH_LONG).show();

                            }
    }
    
    @SuppressWarnings("unused")
	private Bitmap getimage(String srcPath) {
           // The first decode with inJustDecodeBounds only fills outWidth and outHeight, without
           // allocating pixels.
           BitmapFactory.Options newOpts = new BitmapFactory.Options();
           //开始读入图片，此时把options.inJustDecodeBounds 设回true了
           newOpts.inJustDecodeBounds = true;
           BitmapFactory.decodeFile(srcPath,newOpts);//此时返回bm为空
          
           newOpts.inJustDecodeBounds = false;
           int w = newOpts.outWidth;
           int h = newOpts.outHeight;
          float hh = 800f;//这里设置高度为800f
          float ww = 480f;//这里设置宽度为480f
          
           //缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
           int be = 1;//be=1表示不缩放
           // A 1600x1200 landscape image gives be = (int)(1600 / 480) = 3. A 600x1000 portrait
           // image gives (int)(1000 / 800) = 1. Square images keep be = 1.
           if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
               be = (int) (newOpts.outWidth / ww);
           } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
               be = (int) (newOpts.outHeight / hh);
           }
           if (be <= 0) be = 1;
           newOpts.inSampleSize = be;//设置缩放比例
           //重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
           return BitmapFactory.decodeFile(srcPath,newOpts);
           
      }
   
      public byte[] getBitmapByte(Bitmap bitmap){
       
           ByteArrayOutputStream out = new ByteArrayOutputStream();
           // JPEG quality 90; ByteArrayOutputStream needs no real flush or close, so the catch is
           // not reached in practice.
           bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
           try {
               out.flush();
               out.close();
           } catch (IOException e) {
               e.printStackTrace();
           }
           return out.toByteArray();
       }
	 private static final int FLING_MIN_DISTANCE = 200;  
     //设置滑动最小速度  
     private static final int FLING_MIN_VELOCITY = 400;  
	 @Override
	 public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		 // Counts as a back swipe only when moving right more than 200 px, drifting vertically
		 // less than 200 px and going faster than 400 px/s horizontally, and only on "qq_view"
		 // pages.
		 if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE //左右滑动
                 && Math.abs(e2.getY()-e1.getY())<FLING_MIN_DISTANCE 
                 && Math.abs(velocityX) > FLING_MIN_VELOCITY )
         { 
			 if(webview.getUrl() != null)
				if(webview.getUrl()
 				.indexOf("qq_view") != -1)
			 {
				this.goToBack();	 
			 } 
 			 
        
         }
		// Returning false leaves the fling to the WebView, so normal scrolling keeps working.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	 /**
	  * Built with this activity as the listener, so the detector's callbacks are the methods
	  * above.
	  */
	 GestureDetector mygesture = new GestureDetector(this);

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Every WebView touch passes through the detector. Because onDown returns false, the
		// result is false and the WebView still handles its own touches.
		return this.mygesture.onTouchEvent(arg1);
	}
	 private void goToBack(){
		 // The exit animation must be set right after finish() to replace the default transition.
		 MyInner.this.finish();
		 MyInner.this.overridePendingTransition(R.anim.push_left_null, R.anim.push_left_out); 
	 }
	@Override
	public void onBackPressed(){
		goToBack();
	}
	/**
	 * Methods called from page JavaScript run off the UI thread, so view changes are handed to
	 * handler or mHandler.
	 */
	final class JavaScriptInterface {

		@JavascriptInterface
		 public void showBottom(String type){
					if (type.equals("1")) {	
						// "1" and "2" become handler messages 21 and 22, which set post_state and
						// show the matching reply box. Other values do nothing.
						MyInner.this.handler.sendEmptyMessage(21);
					} else if (type.equals("2")) {
						MyInner.this.handler.sendEmptyMessage(22);
					}
		 }
		@JavascriptInterface
		public void addReply(final String uid, final String post_id, final String reply_id, final String nickname){
			// An empty uid means the page has no logged-in user, so nothing is set up.
			if(uid.length() > 0)
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pub_content.setHint("回复" + nickname + "：");
						pub_content.requestFocus();
						showInputMethod(MyInner.this, pub_content, true); 
						// These targets are read by toUploadFile and the photo check in pub_img's
						// listener until pubReplyShow resets up_reply_id.
						up_uid = uid;
						up_post_id = post_id;
						up_reply_id = reply_id;			
						}
				});
			else Toast.makeText(MyInner.this, "请登陆",Toast.LENGTH_SHORT)
			.show();
		}
		 public void makeScore () {
			 // Opens this app's store listing; with no app able to handle market: links, a toast
			 // is shown instead.
			 Uri uri = Uri.parse("market://details?id="+getApplication().getPackageName());
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    try {
			        startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			        Toast.makeText(MyInner.this, "市场无法打开!", Toast.LENGTH_SHORT).show();
			    }
		 }
		 public void shareToOpen(String msg_, String share_url, String click_url) {//msg_分享内容，share_url图片地址，click_url点击跳转地址
			 // Sends a what=10 message to handler.
			 Message msg = Message.obtain();
			 msg.what = 10;
			 msg.obj = msg_+"---"+share_url+"---"+click_url;
			 msg.obj = "\ufffd?\ufffd\ufffd\u679c\u5b50---http://img.example/files/head/100/20131128/3/685256764954.jpg---http://img.example/files/head/100/20131128/3/685256764954.jpg";
			 handler.sendMessage(msg);
		 }
}
	
}
