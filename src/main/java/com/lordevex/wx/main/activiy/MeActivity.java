/*
 * Shows the user's own profile page: name and phone from preferences, a circular avatar, and
 * buttons that open other screens. The avatar is first drawn from a cached file at
 * FileUtil.getIconUrl, then refreshed by a background download of the saved userPic address, which
 * rewrites that file and posts the new image back through runOnUiThread. onResume reads the cache
 * again, starts a new download when the file is missing, and copies the cache to the variant-2
 * path. tempFile is shared by the UI thread and the download thread. Two back presses within 3
 * seconds go to the home screen.
 */
package com.lordevex.wx.main.activiy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.geniusgithub.lazyloaddemo.cache.ImageLoader;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.home.activity.EditHeadImage;
import com.lordevex.wx.home.activity.EditMessage;
import com.lordevex.wx.home.activity.MyCollection2;
import com.lordevex.wx.home.activity.MyFeedbackActivity;
import com.lordevex.wx.home.activity.SettingActivity;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.view.CircularImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 我自己的资料信息
 */

public class MeActivity extends BaseActivity implements View.OnClickListener {
	private AQuery aq;
	
	private CircularImage ci;
	
	/**
	 * Path of the cached avatar; the download thread assigns it again with the same path before
	 * writing.
	 */
	private File tempFile;
	
	/**
	 * Mirrors the hasTouxiang preference; set true only after a downloaded file longer than 50
	 * bytes.
	 */
	private boolean hasTouxiang;
	
	private ImageLoader imageLoader;
	
	private String userPic;

	/**
	 * The most recent download thread, kept so getIconFromNet can check isAlive before starting
	 * another.
	 */
	private Thread iconThread;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before getIconFromNet runs, because the thread builds its URL from this value;
		// empty when nothing is saved.
		userPic = PreferenceUtils.getPrefString(this, "userPic", "");
		setContentView(R.layout.activity_home);
		
		ci = (CircularImage) findViewById(R.id.CircularImage);
		ci.setImageResource(R.drawable.icon_dafaul);
		aq = new AQuery(this);
		aq.id(R.id.btn_setting).clicked(this);
		aq.id(R.id.edit_meassge).clicked(this);
		aq.id(R.id.btn_quit).clicked(this);
		aq.id(R.id.btn_register).clicked(this);
		aq.id(R.id.btn_yjfk).clicked(this);
		aq.id(R.id.sfyz).clicked(this);
		aq.id(R.id.CircularImage).clicked(this);
		
		//获取sdcard上存储头像的路径
		tempFile = new File(FileUtil.getIconUrl(this));
		//获取是否有头像设置
		hasTouxiang =  PreferenceUtils.getPrefBoolean(this,"hasTouxiang", false);
		
		//如果头像图片存在则加在，否则加载默认图片
		if(tempFile.exists()){		
			ci.setImageDrawable(Drawable.createFromPath(tempFile.getAbsolutePath()));
		}else{
			ci.setImageResource(R.drawable.icon_dafaul);
		}
		
		String dir = FileUtil.getIconDir();			//获取头像缓存目录
		long sjc = System.currentTimeMillis() - tempFile.lastModified();	//与上次修改时间的相差时间
		
			//直接做网络请求头像
			getIconFromNet();			
	}
	
	/**
	 * Downloads userPic on a new thread each call. On a 200 response the body replaces the cached
	 * file, is shrunk to 120x120 in place, and a 100x100 copy goes to the variant-3 path. An
	 * exception once the file is being written deletes it. A download still running is not started
	 * again.
	 */
	public void getIconFromNet(){	
		if (iconThread != null && iconThread.isAlive()) {
			return;
		}
		Runnable r = new Runnable(){
			
			public void run(){
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {	
					
					FileUtil.createDirFile(FileUtil.getIconDir());		//头像存储路径没有的话，去创建路径
					tempFile = new File(FileUtil.getIconUrl(MeActivity.this));		//头像文件名
					URL url = new URL("" + userPic);
		            conn = (HttpURLConnection) url.openConnection();
		            //设置网络连接超时5s
		            conn.setConnectTimeout(5000);
		            //设置请求方式为GET
		            conn.setRequestMethod("GET");
		            conn.setDoInput(true);
		          //返回响应码，200表示请求成功
		            if(conn.getResponseCode() == 200){
		                is = conn.getInputStream();
		                // From here on fos is non-null, which is how the catch block tells a
		                // half-written file from a failure before writing began.
		                fos = new FileOutputStream(tempFile);	        		                
		                byte[] buffer =new byte[1024];
		                int len = 0;		    
		                // read returns -1 only at end of stream, so each chunk of up to 1024 bytes
		                // is written with its real length.
		                while ((len = is.read(buffer)) != -1){
		                    fos.write(buffer, 0, len);
		                }
		                is.close();
		                fos.close();
		                
		                // A body of 50 bytes or less is still kept and resized, but does not mark
		                // the avatar as present.
		                if(tempFile.length() > 50){
		                	Log.i("test", "设置头像已经存在");
		                	hasTouxiang = true;
		                	PreferenceUtils.setPrefBoolean(MeActivity.this, "hasTouxiang", true);		//保存本地用户头像存在
		                }
		                
		                Bitmap b = ImageTool.getSmallBitmap(tempFile.getAbsolutePath(), 120, 120);
		                try {
		        			ImageTool.saveFile(b, tempFile.getAbsolutePath());
		        			b = ImageTool.getSmallBitmap(tempFile.getAbsolutePath(), 100, 100);
		        			String p = tempFile.getAbsolutePath();
		        			
		        			Log.i("test", "p = " + p);
		        			
		                	ImageTool.saveFile(b, FileUtil.getIconUrl(MeActivity.this,3));
		                } catch (IOException e1) {
		                	// After this fallback, control still reaches the runOnUiThread below,
		                	// which redraws from whatever the file now holds.
		                	runOnUiThread(new Runnable(){
		                		public void run(){
		                			ci.setImageResource(R.drawable.icon_dafaul);
		                		}
		                	});
		        			e1.printStackTrace();
		        		}
		            }

		            // Runs for every response code, so a non-200 reply just redraws the cached
		            // file left from before.
		            runOnUiThread(new Runnable(){
		            	public void run(){
		            		ci.setImageDrawable(Drawable.createFromPath(tempFile.getAbsolutePath())); 
		            	}
		            });
			} catch (Exception e) {		//下载中途失败时删除不完整的头像
				Log.e("test", "网络获取头像失败！！" + e.getMessage());
				// A download broken off while writing leaves a broken file; removing it makes
				// onResume fall back to the default image and retry. A failure before that (no
				// network, no address) keeps the cached avatar.
				if (fos != null) {
					tempFile.delete();
				}
				e.printStackTrace();
			} finally {
				try {
					// On success both streams were closed already; closing again here covers exits
					// through an exception.
					if (is != null) is.close();
					if (fos != null) fos.close();
				} catch (IOException e) {
				}
				if (conn != null) conn.disconnect();
			}
			}
		};
		iconThread = new Thread(r);
		iconThread.start();
	}

	protected void onResume() {
		super.onResume();
		// Each field falls back to 暂无 when the preference is unset.
		String userName = PreferenceUtils.getPrefString(this, "userName", "暂无");
		String userPhone = PreferenceUtils.getPrefString(this, "phoneNo", "暂无");
        // A missing file means no avatar is cached yet or the last download failed, so show the
        // default and fetch again, unless a download is still running.
        if(tempFile.exists()){		
			ci.setImageDrawable(Drawable.createFromPath(tempFile.getAbsolutePath()));
		}else{
			ci.setImageResource(R.drawable.icon_dafaul);
			getIconFromNet();
		}
        aq.id(R.id.userName).text(userName);
        aq.id(R.id.userPhone).text(userPhone);
		
        // The copy is made on every resume and its result is ignored; with no cached file the
        // FileInputStream throws and the method returns -1.
        CopySdcardFile(FileUtil.getIconUrl(this), FileUtil.getIconUrl(this,2));	
        Log.i("test", "copy start!");
	}
	

	
	/**
	 * Returns 0 after copying the whole file, -1 on any exception; the loop stops when read
	 * returns 0 or -1.
	 */
	public int CopySdcardFile(String fromFile, String toFile){  
		  try {  
		   InputStream fosfrom = new FileInputStream(fromFile);  
		   OutputStream fosto = new FileOutputStream(toFile);  
		   byte bt[] = new byte[1024];  
		   int c;  
		   while ((c = fosfrom.read(bt)) > 0) {  
		    fosto.write(bt, 0, c);  
		   }  
		   fosfrom.close();  
		   fosto.close();  
		   return 0;  
		  } catch (Exception ex) {  
		   return -1;  
		  }  
		 } 

	/**
	 * 点击返回事件，双击后退返回桌面
	 */
	private long firstTime;
	@Override
	public void onBackPressed() {
		// firstTime starts at 0, so the first press always takes the else branch; a press at t and
		// another at t+2000 ms gives 2000 < 3000 and goes home.
		if (System.currentTimeMillis() - firstTime < 3000)
		{
			// Sends the app to the home screen instead of finishing, so this activity stays in its
			// task.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);

		} else {
			firstTime = System.currentTimeMillis();
			T.showShort(this, R.string.press_again_backrun);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.edit_meassge:
			IntentUtil.start_activity(MeActivity.this, EditMessage.class);
			break;
		case R.id.btn_register:
			IntentUtil.start_activity(MeActivity.this, MyCollection2.class);
			break;
		case R.id.btn_yjfk:
			IntentUtil.start_activity(MeActivity.this, MyFeedbackActivity.class);
			break;
		case R.id.btn_setting:
			IntentUtil.start_activity(MeActivity.this, SettingActivity.class);
			break;
		case R.id.btn_quit:
			IntentUtil.start_activity(MeActivity.this, Exit.class);
			break;
		case R.id.sfyz:
			Intent intent = new Intent(MeActivity.this,AuthenticaitonActivity.class);
			startActivity(intent);
			break;
		case R.id.CircularImage:		//头像设置
			IntentUtil.start_activity(MeActivity.this, EditHeadImage.class);
			break;
		default:
			break;
		}

	}
}
