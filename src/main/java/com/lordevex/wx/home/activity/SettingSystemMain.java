/*
 * Acts as the system-settings menu. Each row opens another settings activity through IntentUtil,
 * and the clear-cache row asks for confirmation before deleting files. init registers this
 * activity as the click handler for every row, and onClick dispatches on the view id.
 */
package com.lordevex.wx.home.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

public class SettingSystemMain extends BaseLifeActivity implements OnClickListener{
       AQuery query;
       
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		init();
	}
	
	private void init() {
		query = new AQuery(this);
		
		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.setting_remind).clicked(this);
		query.id(R.id.setting_net).clicked(this);
		query.id(R.id.setting_cache).clicked(this);
		query.id(R.id.setting_netflow).clicked(this);
		query.id(R.id.clearCache).clicked(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reback_btn:
			finish();
			break;
		case R.id.setting_remind:
			IntentUtil.start_activity(this, SettingRemind.class);
			break;
		case R.id.setting_net:
			IntentUtil.start_activity(this, SettingNet.class);
			break;
		case R.id.setting_cache:
			IntentUtil.start_activity(this, SettingCache.class);
			break;
		case R.id.setting_netflow:
			IntentUtil.start_activity(this, SettingFlow.class);
			break;
		// Deletion runs only from the positive button; the neutral button has no listener and just
		// closes the dialog.
		case R.id.clearCache:
			new AlertDialog.Builder(this).setTitle("确认清除吗？")    
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {     
		       @Override  
		       public void onClick(DialogInterface dialog, int which) {   
		        // FileUtil.delAllFile is called on three paths in turn on the main thread, and the
		        // success toast is shown after all three calls return.
		        FileUtil.delAllFile(FileUtil.Cache);
		        FileUtil.delAllFile(FileUtil.RECORD_ROOT_PATH);
		        FileUtil.delAllFile(FileUtil.CHAT_IMG_ROOT_PATH);
		        // The application context is used because this code runs inside the dialog
		        // listener, where this refers to the listener object.
		        T.show(SettingSystemMain.this.getApplicationContext(), "清除成功！", Toast.LENGTH_LONG);
		       }   
		    })   
		   .setNeutralButton("取消", null)   
		   .create()
		   .show();			
			break;
		}
	}
}
