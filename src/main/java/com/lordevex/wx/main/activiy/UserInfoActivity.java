/*
 * Shows the user's profile screen: name and phone from preferences, a round head image, and rows
 * that open other screens. The head image comes from a cached file at FileUtil.getIconUrl(this).
 * onCreate always starts a background download from the address stored as userPic, and onResume
 * starts one only when the cached file is missing. The worker thread writes the file, rewrites it
 * as scaled copies, and hands the result to the view through runOnUiThread. tempFile and
 * hasTouxiang are shared between the UI thread and that worker, and iconThread keeps a second
 * download from starting while one is alive.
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
import com.lordevex.wx.view.CircularImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bound in onCreate; used to register the click listeners and, in onResume, to set the name
	 * and phone texts.
	 */
	private AQuery aq;

	private long firstTime;
	private CircularImage ci;;
	private ImageLoader imageLoader;
	private File tempFile;
	private String userPic;
	private boolean hasTouxiang;// whether a downloaded head image is available
	/**
	 * The most recent download worker; getIconFromNet checks it so that only one download runs at
	 * a time.
	 */
	private Thread iconThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read only here, before any download starts, so a changed userPic preference takes effect
		// only when the activity is created again.
		userPic = PreferenceUtils.getPrefString(UserInfoActivity.this,
				"userPic", "");
		setContentView(R.layout.activity_user_info);
		ci = (CircularImage) findViewById(R.id.CircularImage);

		ci.setImageResource(R.drawable.icon_dafaul);

		aq = new AQuery(this);
		// Every clickable view below goes to onClick, which switches on the view id.
		aq.id(R.id.user_info_back).clicked(this);
		aq.id(R.id.btn_setting).clicked(this);
		aq.id(R.id.edit_meassge).clicked(this);
		aq.id(R.id.btn_quit).clicked(this);
		aq.id(R.id.btn_register).clicked(this);
		aq.id(R.id.btn_yjfk).clicked(this);
		aq.id(R.id.sfyz).clicked(this);
		aq.id(R.id.CircularImage).clicked(this);

		// Path of the cached head image; the worker thread later replaces this reference with a
		// new File for the same path.
		tempFile = new File(FileUtil.getIconUrl(this));
		hasTouxiang = PreferenceUtils.getPrefBoolean(this, "hasTouxiang",
				false);

		// Shows the cached file at once, so the screen has a picture before the network answers.
		if (tempFile.exists()) {
			ci.setImageDrawable(Drawable.createFromPath(tempFile
					.getAbsolutePath()));

		} else {
			ci.setImageResource(R.drawable.icon_dafaul);
		}

		FileUtil.getIconDir();
		long l = System.currentTimeMillis() - tempFile.lastModified();

		// Started on every creation, even when a cached file exists, so the cached image is
		// refreshed from the network.
		getIconFromNet();

	}

	/*
	 * Downloads the user's head image in the background and stores scaled copies.
	 */
	public void getIconFromNet() {
		// A download still running is not started again.
		if (iconThread != null && iconThread.isAlive()) {
			return;
		}
		// Runs on a worker thread. Views are only touched from runnables posted to the UI thread.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					FileUtil.createDirFile(FileUtil.getIconDir());
					tempFile = new File(FileUtil.getIconUrl(UserInfoActivity.this));
					// The stored address is used as it is; a malformed address or a failed
					// connection goes to the outer catch.
					URL url = new URL("" + userPic);
					conn = (HttpURLConnection) url
							.openConnection();
					// Only the connect timeout is set here; reads have no timeout of their own.
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// On any other status nothing is written, but the view is still reloaded below
					// from whatever file is at the path.
					if (conn.getResponseCode() == 200) {
						is = conn.getInputStream();
						fos = new FileOutputStream(tempFile);
						byte[] buffer = new byte[1024];
						int len = -1;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						is.close();
						fos.close();
						// A file of 50 bytes or less is not counted as a head image; a larger one
						// sets the flag both in memory and in preferences.
						if (tempFile.length() > 50) {
							Log.i("test", "\u8bbe\u7f6e\u5934\u50cf\u5df2\u7ecf\u5b58\u5728");
							hasTouxiang = true;
							PreferenceUtils.setPrefBoolean(UserInfoActivity.this,
									"hasTouxiang", true);
						}
						// The downloaded file is decoded through getSmallBitmap with 120 by 120
						// and written back over itself, then decoded again with 100 by 100 and
						// saved to the icon path for variant 3.
						Bitmap b= ImageTool.getSmallBitmap(
								tempFile.getAbsolutePath(), 120, 120);
						try{// store scaled copies
							ImageTool.saveFile(b, tempFile.getAbsolutePath());
							b= ImageTool.getSmallBitmap(
									tempFile.getAbsolutePath(), 100, 100);
							
							String p =  tempFile.getAbsolutePath();
							Log.i("test", "p = " + p);
							ImageTool.saveFile(b, FileUtil.getIconUrl(UserInfoActivity.this,3));
							
						}catch(IOException e){
							// Shows the default picture, but the runnable posted below still runs
							// after this one and replaces it with the file at tempFile.
							UserInfoActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ci.setImageResource(R.drawable.icon_dafaul);
								}
							});
							e.printStackTrace();
						}
					}
					// Runs for every response code, so a non-200 answer leaves the earlier cached
					// file on screen.
					UserInfoActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ci.setImageDrawable(Drawable
									.createFromPath(tempFile.getAbsolutePath()));
						}
					});

				} catch (Exception e) {
					Log.e("test", "\u7f51\u7edc\u83b7\u53d6\u5934\u50cf\u5931\u8d25\uff01\uff01" + e.getMessage());
					// A failure while the file is written removes the broken file, so the next
					// onResume finds none and starts another download. A failure before that (no
					// network, no address) keeps the cached image.
					if (fos != null) {
						tempFile.delete();
					}
					e.printStackTrace();
				} finally {
					try {
						if (is != null) is.close();
						if (fos != null) fos.close();
					} catch (IOException e) {
					}
					if (conn != null) conn.disconnect();
				}
			}
		};
		// Stored before start, so a call from onResume sees a live thread and returns early.
		iconThread = new Thread(r);
		iconThread.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		String userName = PreferenceUtils.getPrefString(UserInfoActivity.this,
				"userName", "\u6682\u65e0");
		String userPhone = PreferenceUtils.getPrefString(UserInfoActivity.this,
				"phoneNo", "\u6682\u65e0");

		// With no cached file, this branch starts a download unless onCreate's is still running.
		if (tempFile.exists()) {
			ci.setImageDrawable(Drawable.createFromPath(tempFile
					.getAbsolutePath()));
		} else {
			ci.setImageResource(R.drawable.icon_dafaul);
			getIconFromNet();
		}

		aq.id(R.id.userName).text(userName);
		aq.id(R.id.userPhone).text(userPhone);

		// Copies the cached icon to the path for variant 2 on each resume. The result is not
		// checked, and a missing source fails before the target is opened, so the target stays
		// unchanged.
		CopySdcardFile(FileUtil.getIconUrl(this), FileUtil.getIconUrl(this, 2));
		Log.i("test", "copy start!");
	}

	/*********
	 * Copies a file to another path.
	 * 
	 * @param fromFile
	 * @param toFile
	 * @return int 0 on success; -1 if the copy failed
	 *******/
	public int CopySdcardFile(String fromFile, String toFile) {
		try {
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			byte bt[] = new byte[1024];
			int c;
			// Reads up to 1024 bytes at a time. A 2500-byte file is copied as 1024, 1024 and 452
			// bytes, then read returns -1 and the loop ends.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each id was registered in onCreate. Only user_info_back finishes this activity; the
		// other ids, btn_quit included, start another screen.
		switch (v.getId()) {
		case R.id.edit_meassge:
			IntentUtil.start_activity(this, EditMessage.class);
			break;
		case R.id.btn_register:
			IntentUtil.start_activity(this, MyCollection2.class);
			break;
		case R.id.btn_yjfk:
			 IntentUtil.start_activity(this, MyFeedbackActivity.class);
			break;
		case R.id.btn_setting:
			IntentUtil.start_activity(this, SettingActivity.class);
			break;
		case R.id.btn_quit:
			IntentUtil.start_activity(this, Exit.class);
			break;
		case R.id.user_info_back:
			finish();
			break;
		case R.id.sfyz:
			Intent intent1 = new Intent(UserInfoActivity.this,
					AuthenticaitonActivity.class);
			startActivity(intent1);
			break;
		case R.id.CircularImage:
			IntentUtil.start_activity(this, EditHeadImage.class);
			break;

		}
	}

}
