/*
 * Form that adds one timetable entry for the group, year, level and week passed in by KCBActivity.
 * Buttons s1 and s2 each open a newly built list dialog. Picking a row stores its position in
 * weekIndex or classIndex and shows the matching label in t1 or t2. Confirm posts those positions
 * plus one, together with course, teacher, room and the toggle state. A successful reply closes
 * the screen, and KCBActivity reloads in its onResume.
 */
package com.lordevex.wx.attention.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改课程表
 *
 *
 */
public class KCBEditActivity extends BaseLifeActivity implements View.OnClickListener, NetAccess.NetAccessListener{
	private AQuery aq;
	private LayoutInflater inflater;
	private View dialogView;
	private Dialog dialog;
	private AQuery dialogAQ;
	/**
	 * Zero-based positions in weeks and classes. If the user never picks, the default 0 sends day
	 * 1 and period 1.
	 */
	private int weekIndex = 0;
	private int classIndex = 0;
	/**
	 * Seven labels in each array; list positions 0 to 6 index them directly.
	 */
	private final String[] weeks = {"一", "二", "三", "四", "五", "六", "日"};
	private final String[] classes = {"一", "二", "三", "四", "五", "六", "七"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kcbedit);

		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.btn_confirm).clicked(this);
		aq.id(R.id.s1).clicked(this);
		aq.id(R.id.s2).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.btn_confirm:
			Map<String, Object> params=new HashMap<String, Object>();

			params.put("flockId", getIntent().getStringExtra("flockId"));
			params.put("year", getIntent().getStringExtra("year"));
			params.put("level", getIntent().getStringExtra("level"));
			params.put("week", getIntent().getStringExtra("week"));
			// The sent values are one-based: picking the third row (position 2) sends day 3.
			params.put("day", weekIndex + 1);
			params.put("ctime", classIndex + 1);
			params.put("courseName", aq.id(R.id.t3).getText().toString());
			params.put("teacherName", aq.id(R.id.t4).getText().toString());
			params.put("classRoom", aq.id(R.id.t5).getText().toString());
			// The toggle's checked state is sent as a boolean.
			params.put("isAgency", ((ToggleButton)aq.id(R.id.bl).getView()).isChecked());

			NetAccess.requestByPost(this, "http://campus.example/weixiaobao/tableserver/addTCInfo", this, params);
			break;
		case R.id.s1:
			initDialog("请选择周几");
			// initDialog builds a new Dialog each time, so dialog and dialogAQ always refer to the
			// latest one. That is the dialog the item listeners cancel.
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, weeks));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(weekItemListener);
			break;
		case R.id.s2:
			initDialog("请选择第几节");
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(new ArrayAdapter<String>(this, R.layout.item_search_listview, classes));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(classItemListener);
			break;

		default:
			break;
		}
	}

	/**
	 * Saves the picked position, shows its label in t1 and closes the dialog; classItemListener
	 * does the same for periods and t2.
	 */
	private AdapterView.OnItemClickListener weekItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			weekIndex = position;
			aq.id(R.id.t1).text(weeks[weekIndex]);
			dialog.cancel();
		}
	};
	private AdapterView.OnItemClickListener classItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			classIndex = position;
			aq.id(R.id.t2).text(classes[classIndex]);
			dialog.cancel();
		}
	};

	/**
	 * Passing 0 as the height selects the screen-based default in the two-argument version.
	 */
	private void initDialog(String message) {
		initDialog(message, 0);
	}

	private void initDialog(String message, int h) {
		inflater = LayoutInflater.from(this);
		dialogView = inflater.inflate(R.layout.dialog_search_view, null);
		dialogAQ = new AQuery(dialogView);
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// The width is the screen width minus 60 pixels. With h = 0 the height is the screen
		// height minus 200, so a 1080×1920 screen gives a 1020×1720 dialog.
		lp.width = width - 60;
		lp.height = (h == 0) ? height - 200 : h;
		dialogWindow.setAttributes(lp);

		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);
		dialogAQ.id(R.id.dialogTitle).text(message);
	}
	@Override
	public void onAccessComplete(String url, String results, AjaxStatus status,
			String type) {
		if (results == null) {
			T.showShort(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(results);
		// Only success closes the form; on failure the server message is shown and the entries
		// stay for another try.
		if(json.getBooleanValue("success")){
			T.showShort(this, "修改成功");
			finish();
		}else{
			T.showShort(this, json.getString("message"));
		}
	}

}
