/*
 * Lets the user apply to join a group whose details arrive as JSON in the launching intent. An
 * identity dialog sets userType and reshapes the form, and for a parent a relation dialog writes
 * the chosen relation into the subject field. The send button checks the fields, then posts the
 * application and turns itself off. onAccessComplete either finishes the activity on success or
 * turns the button back on. userId comes from preferences in init, which must run before any
 * request.
 */
package com.lordevex.wx.message.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.S;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class ApplyJoinActivity extends BaseLifeActivity implements View.OnClickListener,NetAccess.NetAccessListener{
	private AQuery aq;
	private JSONObject data;
	//对话框相关
	private AQuery dialogAQ;
	private View dialogView;
	private LayoutInflater inflater;
	private int userType=0;
	private String userFName,userSubject,flockId,userId,accessToken,relation;
	private Map<String, Object> date;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_join_group);
		// The "json" extra must hold an object with a nested "date" object; the next steps keep
		// only that inner object, so flockName and flockId are read from it.
		String json=getIntent().getStringExtra("json");
		L.i(json);
		data=JSONObject.parseObject(json);
		data=data.getJSONObject("date");
		init();
		filterEditText();
	}
	
	private void init(){
		aq=new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.name).text(data.getString("flockName"));
		aq.id(R.id.search_group_btn).clicked(this);
		aq.id(R.id.identity_textview).clicked(this);
		aq.id(R.id.Rl_subject).clicked(this);
		
		// Both values default to an empty string when nothing is stored; only userId goes into the
		// request.
		accessToken=PreferenceUtils.getPrefString(this, "accessToken", "");
		userId=PreferenceUtils.getPrefString(this, "userId", "");
		flockId=data.getString("flockId");
	}
	private void filterEditText(){
		S.filterEditText(aq.id(R.id.input_name_edit).getEditText());
		S.filterEditText(aq.id(R.id.input_subject_edit).getEditText());
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn://退出
			finish();
			break;
		case R.id.identity_textview://选择身份
			// The list order fixes the identity code: kindItemListener stores position+1, so the
			// first entry is 1, the second 2 and the third 3.
			initDialog("身份选择");
		    dialog.show();
		    // The adapter and listener are set after initDialog because it inflates a new view and
		    // points dialogAQ at it; binding first would target the previous dialog.
		    dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter(this, R.layout.item_search_listview, new String[]{"学生","家长","老师"}));
		    dialogAQ.id(R.id.dialog_search_listview).itemClicked(new kindItemListener());
			break;
		case R.id.Rl_subject://关系选择
			this.initDialog("关系选择");
			dialog.show();
			// Positions 0 to 5 are fixed relations, and position 6 opens a free-text prompt in
			// RelatItemListener.
			dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter(this, R.layout.item_search_listview, new String[]{"爸爸","妈妈","爷爷","奶奶","外公","外婆","自定义"}));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(new RelatItemListener());
			break;
		case R.id.search_group_btn://发送申请
			userFName=aq.id(R.id.input_name_edit).getText().toString().trim();
			userSubject=aq.id(R.id.input_subject_edit).getText().toString().trim();
			// userType stays 0 until an identity is picked, because kindItemListener is the only
			// code that sets it.
			if(userType==0){
				LogUtil.showMessage(ApplyJoinActivity.this, "请先选择身份!");
				return;
			}
			if(userFName==null||userFName.equals("")){
				T.showShort(this, "姓名不能为空！");
				return;
			}
			String title2Text=aq.id(R.id.title2).getText().toString();
			// For userType 1 the second field is not checked. The error text takes its prefix from
			// title2's current label, so a teacher is told the subject is missing and a parent the
			// relation.
			if(userType!=1){
				if(userSubject==null||userSubject.equals("")){
					T.showShort(this, title2Text+"不能为空！");
					return;
				}
			}
			// This reads the same field as userSubject. For a teacher it carries the typed
			// subject, and for a parent the relation that RelatItemListener wrote there.
			relation=aq.id(R.id.input_subject_edit).getText().toString().trim();
			HolderApplyFUser();
			break;

		default:
			break;
		}
	}
	
	private Dialog dialog;
	private void initDialog(String title) {
		// A height of 0 tells the two-argument overload to size the dialog to the screen height
		// minus 100.
		initDialog(title, 0);
	}
	/**
	 * Each call replaces dialog, dialogView and dialogAQ. Example: on a 1080x1920 display with
	 * dialogHeight 0, lp.width is 1020 and lp.height is 1820.
	 */
	private void initDialog(String title,int dialogHeight) {
		inflater = LayoutInflater.from(this);
		dialogView = inflater.inflate(R.layout.dialog_search_view_small, null);
		dialogAQ=new AQuery(dialogView);
		// 创建自定义样式dialog
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		// 获取屏幕宽高
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// 对话框宽为屏幕宽减60，未指定高度时高为屏幕高减100
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.width = width - 60;
		lp.height = ((dialogHeight==0)?height-100:dialogHeight);
		dialogWindow.setAttributes(lp);
		// These buttons report to onClick, which has no case for their ids, so they fall through
		// to default.
		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);
		dialogAQ.id(R.id.dialogTitle).text(title);
	}
	public void HolderApplyFUser(){
		try {
			// A new map is built on each send from the fields that onClick has just set.
			date=new HashMap<String, Object>();
			date.put("userId", userId);
			date.put("flockId", flockId);
			date.put("userType", userType);
			date.put("userFName", userFName);
			date.put("relation", relation);
			NetAccess.requestByPost(ApplyJoinActivity.this,
					"http://server.example/weixiaobao/fuserserver/applyFUser", 
					this, date,null,"");
			// The button is turned off only after requestByPost returns. If the call throws, this
			// line is skipped and the button stays clickable for a retry.
			aq.id(R.id.search_group_btn).clickable(false);
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body counts as a network failure. Both failure paths turn the button back on,
		// while success finishes the activity instead.
		if(object!=null){
			JSONObject jsonObject=JSONObject.parseObject(object);
			boolean isSuccess=jsonObject.getBoolean("success");
			if(isSuccess){
				LogUtil.showMessage(ApplyJoinActivity.this, "提交申请成功!");
				finish();
			}else{
				LogUtil.showMessage(this, jsonObject.getString("message"));
				aq.id(R.id.search_group_btn).clickable(true);
			}
		}else{
			LogUtil.showMessage(this, "访问网络失败");
			aq.id(R.id.search_group_btn).clickable(true);
		}
		
	}
	/**
	 * 身份
	 *
	 */
	private class kindItemListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A student has no second field, so the whole Rl_subject row is hidden and the name
			// row takes the last-item background.
			if(position==0){//学生
				aq.id(R.id.input_userType_textview).text("学生");
				aq.id(R.id.title1).text("姓名");
				aq.id(R.id.Rl_name).background(R.drawable.preference_last_item);
				aq.id(R.id.Rl_subject).visibility(View.GONE);
				aq.id(R.id.input_name_edit).getEditText().setHint("请输入姓名");
				aq.id(R.id.input_subject_edit).getEditText().setHint("请输入科目");
				// A student sends no relation: clear what a parent or teacher choice left there.
				aq.id(R.id.input_subject_edit).text("");
				aq.id(R.id.relative).gone();
			}else if(position==1){//家长
				// Rl_subject is made clickable again because a teacher choice turns it off. The
				// typed subject field is hidden, and the relation shows in R.id.relative as a
				// placeholder until one is chosen.
				aq.id(R.id.Rl_subject).clickable(true);
				aq.id(R.id.Rl_name).background(R.drawable.ic_preference_normal);
				aq.id(R.id.Rl_subject).background(R.drawable.preference_last_item).visibility(View.VISIBLE);
				aq.id(R.id.arrow).visible();
				aq.id(R.id.input_userType_textview).text("家长");
				aq.id(R.id.title1).text("学生名");
				aq.id(R.id.title2).visibility(View.VISIBLE);
				aq.id(R.id.title2).text("关系");
				aq.id(R.id.relative).visible().text("请选择");
				aq.id(R.id.input_name_edit).getEditText().setHint("请输入学生名");
				// Clears a subject typed for a teacher, so it isn't sent as the relation.
				aq.id(R.id.input_subject_edit).text("");
				aq.id(R.id.input_subject_edit).gone();
			}else if(position==2){//老师
				// For a teacher the row stays visible but cannot be clicked, so tapping it does
				// not open the relation dialog; the subject is typed into input_subject_edit
				// instead.
				aq.id(R.id.arrow).gone();
				aq.id(R.id.Rl_name).background(R.drawable.ic_preference_normal);
				aq.id(R.id.Rl_subject).visibility(View.VISIBLE);
				aq.id(R.id.Rl_subject).clickable(false);
				aq.id(R.id.input_userType_textview).text("老师");
				aq.id(R.id.title1).text("姓名");
				aq.id(R.id.title2).text("科目");
				aq.id(R.id.title2).visibility(View.VISIBLE);
				aq.id(R.id.input_subject_edit).text("");
				aq.id(R.id.input_name_edit).getEditText().setHint("请输入姓名");
				aq.id(R.id.input_subject_edit).getEditText().setHint("请输入科目");
				aq.id(R.id.relative).gone();
				aq.id(R.id.input_subject_edit).visible();
			}
			// This code is what the request sends as userType, and it also marks an identity as
			// chosen for the check in onClick.
			userType=position+1;
			dialog.dismiss();
		}
		
	}
	/**
	 * 关系
	 */
	private class RelatItemListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Each preset goes both to the visible label and to input_subject_edit, because
			// onClick reads relation from the edit field and not from the label.
			switch (position) {
			case 0:
				aq.id(R.id.relative).visible().text("爸爸");
				aq.id(R.id.input_subject_edit).text("爸爸");
				break;
			case 1:
				aq.id(R.id.relative).visible().text("妈妈");
				aq.id(R.id.input_subject_edit).text("妈妈");
				break;
			case 2:
				aq.id(R.id.relative).visible().text("爷爷");
				aq.id(R.id.input_subject_edit).text("爷爷");
				break;
			case 3:
				aq.id(R.id.relative).visible().text("奶奶");
				aq.id(R.id.input_subject_edit).text("奶奶");
				break;
			case 4:
				aq.id(R.id.relative).visible().text("外公");
				aq.id(R.id.input_subject_edit).text("外公");
				break;
			case 5:
				aq.id(R.id.relative).visible().text("外婆");
				aq.id(R.id.input_subject_edit).text("外婆");
				break;
			case 6:
				// The typed text is copied only when the positive button is pressed; cancelling
				// keeps the earlier relation. The list dialog closes at once, without waiting for
				// this prompt.
				final EditText et = new EditText(ApplyJoinActivity.this);
				new AlertDialog.Builder(ApplyJoinActivity.this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info)
						.setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// An empty entry is still written. For a parent it then
										// fails the non-empty check in onClick when the user tries
										// to send.
										String s=et.getText().toString().trim();
										aq.id(R.id.relative).visible().text(s);
										aq.id(R.id.input_subject_edit).text(s);
									}
								}).setNegativeButton("取消", null).show();
			}
			dialog.dismiss();
		}
		
	}
}
