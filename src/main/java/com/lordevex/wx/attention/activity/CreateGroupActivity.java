/*
 * Collects a group name, description and category from the screen and posts them to the
 * group-creation endpoint, closing the screen once the server reports success. The category comes
 * from a dialog list built by initDialog, and its item listener stores the choice in flockType,
 * which Holder later sends as "type". Pressing send makes the button unclickable. Every failure
 * path in Holder and onAccessComplete makes it clickable again so the user can retry: an empty
 * name, no network, a rejected request, an unparsable reply or a null reply.
 */
package com.lordevex.wx.attention.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseLifeActivity implements
		OnClickListener, NetAccessListener {

	private AQuery AQ;
	private Dialog dialog;
	private LayoutInflater	inflater;
	private View dialogView;
	private AQuery dialogAQ;
	
	/**
	 * Request parameters, rebuilt from scratch on every Holder call so no value carries over from
	 * an earlier attempt.
	 */
	private Map<String, Object> date;
	
	/**
	 * Holds list position plus one, so 1 is the first category; starting at 1 means a category is
	 * already chosen if the user never opens the dialog.
	 */
	private int flockType = 1;
	private boolean isSchool;
	/**
	 * Set only after the server confirms creation; until then it is false.
	 */
	private boolean hasSubmit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		
		AQ.id(R.id.login_reback_btn).clicked(this);
		AQ.id(R.id.info_message_send_btn).clicked(this);
		AQ.id(R.id.search_kind_relativelayout).clicked(this);
		
		// True only when the isschool string resource is exactly "1".
		isSchool = getString(R.string.isschool).equals("1");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_reback_btn:
			finish();
			break;
		case R.id.search_kind_relativelayout:
			// A new dialog is inflated on every tap, replacing the previous one and its listeners;
			// the 600 only applies on displays at least 800 pixels tall.
			initDialog("类别", 600);
			dialog.show();
			if(isSchool)
				dialogAQ.id(R.id.dialog_search_listview)
						.adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, new String[]{"普通群","班级群"}));
			else
				dialogAQ.id(R.id.dialog_search_listview)
						.adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, new String[]{"普通群","班级群"}));
			// The listener is attached to the list that was just inflated, so each rebuilt dialog
			// gets its own listener.
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(new kindItemListener());
			break;
		case R.id.info_message_send_btn:
			// block repeated submits until the request has been answered
			AQ.id(R.id.info_message_send_btn).clickable(hasSubmit);
			if(flockType == 0){
				LogUtil.showMessage(CreateGroupActivity.this, "请先选择群类别");
				return;
			}
			// Holder does its own validation and network check and re-enables the button on each
			// early return.
			Holder();
			break;
		default:
			break;
		}	
	}
	
	public void Holder() {
		try {
			// Parameters are built only when a connection is available; otherwise the button is
			// re-enabled and a failure message is shown.
			if (NetWorkHelper.isWifiandMobileNet(CreateGroupActivity.this)) {
				date = new HashMap<String, Object>();
				String flockName = AQ.id(R.id.group_name_tv).getText().toString();
				String flockAbout = AQ.id(R.id.group_about_tv).getText().toString();
				// The name counts as missing when it still equals the placeholder label text or is
				// only whitespace. The button is re-enabled before returning because onClick
				// disabled it.
				if(flockName.equals("   群名称：") || flockName.trim().equals("")){
					AQ.id(R.id.info_message_send_btn).clickable(true);
					LogUtil.showMessage(CreateGroupActivity.this, "请输入群名称");
					return;
				}
				// The same schoolid resource value is sent under "schoolId" or "onztId", depending
				// on the isschool flag.
				String id = getString(R.string.schoolid);
				boolean isSchool = getString(R.string.isschool).equals("1");
				if (isSchool)
					date.put("schoolId", id);
				else
					date.put("onztId", id);
				// Preferences that were never stored are sent as empty strings rather than
				// omitted.
				date.put("accessToken", PreferenceUtils.getPrefString(
						CreateGroupActivity.this, "accessToken", ""));
				date.put("flockName", flockName);
				date.put("flockAbout", flockAbout);
				date.put("type", flockType);
				date.put("userId", PreferenceUtils.getPrefString(
						CreateGroupActivity.this, "userId", ""));
				date.put("userName", PreferenceUtils.getPrefString(
						CreateGroupActivity.this, "userName", ""));
				date.put("cityId", PreferenceUtils.getPrefString(
						CreateGroupActivity.this, "cityId", ""));
				date.put("provinceId", PreferenceUtils.getPrefString(CreateGroupActivity.this, "provinceId", ""));
				date.put("areaId", 1);
				// The reply is delivered to onAccessComplete through this activity as the
				// listener.
				NetAccess
						.requestByPost(
								CreateGroupActivity.this,
								"http://server.example/weixiaobao/flockserver/foundFlock",
								this, date);
			} else {
				AQ.id(R.id.info_message_send_btn).clickable(true);
				LogUtil.showMessage(CreateGroupActivity.this, "访问网络失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		// A null body is reported as a network failure.
		if (object != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(object);
				// If "success" or "message" is missing, getBoolean or getString throws, and the
				// catch below re-enables the button.
				if (jsonObject.getBoolean("success")) {
					hasSubmit = true;
					LogUtil.showMessage(CreateGroupActivity.this,
							jsonObject.getString("message"));
					finish();
				} else {
					AQ.id(R.id.info_message_send_btn).clickable(true);
					LogUtil.showMessage(CreateGroupActivity.this,
							jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				AQ.id(R.id.info_message_send_btn).clickable(true);
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(CreateGroupActivity.this, "数据加载失败");
			}
		} else {
			AQ.id(R.id.info_message_send_btn).clickable(true);
			LogUtil.showMessage(CreateGroupActivity.this, "访问网络失败");
		}
	}
	

	private void initDialog(String title) {
		initDialog(title, 0);
	}
	
	/**
	 * Example: a 720x1280 display with dialogHeight 600 gives lp.width 660 and lp.height 600, and
	 * dialogHeight 0 gives 1280-400=880. An 800x480 display falls under 800 in height, so
	 * lp.height is 800-100=700 whatever dialogHeight is.
	 */
	private void initDialog(String title,int  dialogHeight) {
		inflater = LayoutInflater.from(this);
		dialogView = inflater.inflate(R.layout.dialog_search_view_small, null);
		dialogAQ = new AQuery(dialogView);
		dialog = new Dialog(CreateGroupActivity.this,R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Window dialogWindow = dialog.getWindow();
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = width - 60;
		// small screens derive the height from the width; otherwise use the given height or a default
		if(height<800)lp.height= width - 100;
		else lp.height = dialogHeight==0 ? (height-400) : dialogHeight;
		dialogWindow.setAttributes(lp);
		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);
		dialogAQ.id(R.id.dialogTitle).text(title);
	}
	
	/**
	 * Position 0 shows the first label and stores flockType 1. Any other position shows the second
	 * label and stores position+1, which is 2 for the two-entry list.
	 */
	private class kindItemListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(position==0)
				AQ.id(R.id.kind_textview).text("普通群");
			else
				AQ.id(R.id.kind_textview).text("班级群");
			flockType = position+1;
			dialog.dismiss();
		}
	}
}
