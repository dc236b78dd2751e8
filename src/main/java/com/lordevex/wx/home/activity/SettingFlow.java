/*
 * Lets the user pick a day count and a data limit from two lists of 30 entries and saves the
 * choices as list indices. onCreate builds the labels before calling init, because init reads the
 * stored indices and looks them up in those arrays right away. Tapping either row builds a fresh
 * list dialog through initDialog and attaches the matching item listener, which updates dayIndex
 * or flowIndex and the text on screen. Confirm writes both indices, calls LLUtil.reSet and closes,
 * unless the platform reports no mobile traffic statistics.
 */
package com.lordevex.wx.home.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.LLUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

public class SettingFlow extends BaseLifeActivity implements OnClickListener {
	AQuery query;
	private Dialog dialog;
	private AQuery dialogAQ;

	private View dialogView;
	private LayoutInflater inflater;
	/**
	 * Holds labels from "1天" to "30天"; index i shows i + 1, so the default index 0 displays one.
	 */
	private String[] days;
	/**
	 * Holds the selected position in days, which is saved under "flow_day".
	 */
	private int dayIndex = 0;
	/**
	 * Holds labels from "1M" to "30M", indexed the same way as days.
	 */
	private String[] flows;
	/**
	 * Holds the selected position in flows, which is saved under the key "flow_limt" as it is
	 * spelled.
	 */
	private int flowIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system_flow);
		days = new String[30];
		for (int i = 0; i < days.length; i++) {
			days[i] = (i + 1) + "天";
		}
		flows = new String[30];
		for (int i = 0; i < flows.length; i++) {
			flows[i] = (i + 1) + "M";
		}
		init();
	}

	private void init() {
		query = new AQuery(this);

		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.btn_confirm).clicked(this);
		query.id(R.id.settingTime).clicked(this);
		query.id(R.id.settingFlow).clicked(this);

		// The stored values are array indices, not the amounts themselves.
		dayIndex = PreferenceUtils.getPrefInt(this, "flow_day", 0);
		flowIndex = PreferenceUtils.getPrefInt(this, "flow_limt", 0);

		query.id(R.id.flow_time).text(days[dayIndex]);
		query.id(R.id.flow_size).text(flows[flowIndex]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;

		case R.id.btn_confirm:
			// TrafficStats returns a negative UNSUPPORTED value when the device cannot report
			// mobile bytes, so nothing is saved in that case.
			if (TrafficStats.getMobileTxBytes() < 0) {
				T.showShort(this, "您的手机不支持此功能！");	
			} else {
				// Dialog selections stay only in memory until this point, so leaving through the
				// reback button discards them.
				PreferenceUtils.setPrefInt(this, "flow_day", dayIndex);
				PreferenceUtils.setPrefInt(this, "flow_limt", flowIndex);
				LLUtil.reSet(this);
				finish();
			}
			break;
		case R.id.settingTime:
			initDialog("请设置天数");
			// initDialog replaces dialog and dialogAQ on every call, so the adapter and listener
			// have to be attached after it, to the new list.
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(
					new ArrayAdapter<String>(SettingFlow.this,
							R.layout.item_search_listview, days));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(
					dayItemListener);
			break;
		case R.id.settingFlow:
			initDialog("请设置限制流量");
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(
					new ArrayAdapter<String>(SettingFlow.this,
							R.layout.item_search_listview, flows));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(
					flowItemListener);
			break;
		// These ids belong to the dialog layout; initDialog sends their clicks here, so either
		// button just closes the dialog.
		case R.id.dialogLeftBtn:
		case R.id.dialogRightBtn:
			dialog.cancel();
			break;
		}
	}

	private OnItemClickListener dayItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			dayIndex = position;
			query.id(R.id.flow_time).text(days[dayIndex]);
			dialog.cancel();
		}
	};

	private OnItemClickListener flowItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			flowIndex = position;
			query.id(R.id.flow_size).text(flows[flowIndex]);
			dialog.cancel();
		}
	};

	/**
	 * Every caller uses this overload, so the dialog height always comes from the screen size.
	 */
	private void initDialog(String title) {
		initDialog(title, 0);
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void initDialog(String title, int customHeight) {
		inflater = LayoutInflater.from(this);

		dialogView = inflater.inflate(R.layout.dialog_search_view, null);

		dialogAQ = new AQuery(dialogView);

		// A new Dialog and view are built on each call, and the previous ones are replaced in the
		// fields.
		dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// For example, on a 720 by 1280 display the dialog is 660 wide and 1080 tall; a nonzero
		// customHeight would change only the height.
		lp.width = width - 60;
		lp.height = customHeight == 0 ? (height - 200) : customHeight;
		dialogWindow.setAttributes(lp);

		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);

		dialogAQ.id(R.id.dialogTitle).text(title);
	}
}
