/*
 * Edits two notification settings, a time slot and a ring/vibrate combination, and saves each
 * choice to preferences as soon as it is picked. onCreate copies the stored values into the saved
 * fields before any change is made. setBack writes that copy back when the user leaves through the
 * reback button or the back key, so those exits undo the edits, while confirm keeps them. The way
 * setting is stored as two booleans, "ringtone" and "vibration_list", which map onto the four
 * labels in ways.
 */
package com.lordevex.wx.home.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

public class SettingRemind extends BaseLifeActivity implements OnClickListener {
	AQuery query;
	private Dialog dialog;
	private AQuery dialogAQ;
	private View dialogView;
	private LayoutInflater inflater;
	/**
	 * The order matters, because the stored "time_notify" value is a position in this array.
	 */
	private String[] times = new String[] { "一天", "早上", "中午", "晚上" };
	/**
	 * Positions 0 to 3 mean both ringtone and vibration on, ringtone only, vibration only, and
	 * neither; wayItemListener and onCreate both rely on this order.
	 */
	private String[] ways = new String[] { "铃声+震动", "仅铃声", "仅震动", "无提醒方式" };
	private boolean ringtoneEnabled;
	private boolean vibrationEnabled;
	private int savedTimeIndex;
	private boolean savedRingtoneEnabled;
	private boolean savedVibrationEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system_remind);
		init();

		// A value of -1 means no choice is stored. The label then keeps its layout text, and -1 is
		// also the value setBack restores.
		int timeIndex = PreferenceUtils.getPrefInt(this, "time_notify", -1);
		savedTimeIndex = timeIndex;
		if (timeIndex != -1) {
			query.id(R.id.times).text(times[timeIndex]);
		}
		// Both flags default to true, which selects ways[0] on first run.
		ringtoneEnabled = PreferenceUtils.getPrefBoolean(this, "ringtone", true);
		vibrationEnabled = PreferenceUtils.getPrefBoolean(this, "vibration_list", true);
		savedRingtoneEnabled = ringtoneEnabled;
		savedVibrationEnabled = vibrationEnabled;
		// Exactly one of these four conditions holds, so the label is always set; for example,
		// ringtone true and vibration false shows ways[1].
		if (ringtoneEnabled && vibrationEnabled) {
			query.id(R.id.ways).text(ways[0]);
		}
		if (ringtoneEnabled && !vibrationEnabled) {
			query.id(R.id.ways).text(ways[1]);
		}
		if (!ringtoneEnabled && vibrationEnabled) {
			query.id(R.id.ways).text(ways[2]);
		}
		if (!ringtoneEnabled && !vibrationEnabled) {
			query.id(R.id.ways).text(ways[3]);
		}
	}

	private void init() {
		query = new AQuery(this);

		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.btn_confirm).clicked(this);
		query.id(R.id.RemindTime).clicked(this);
		query.id(R.id.RemindWay).clicked(this);
	}

	private OnItemClickListener timeItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			query.id(R.id.times).text(times[position]);
			dialog.cancel();
			// The choice is written immediately rather than on confirm, which is why setBack is
			// needed to undo it.
			PreferenceUtils.setPrefInt(SettingRemind.this, "time_notify", position);	
		}
	};

	private OnItemClickListener wayItemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			query.id(R.id.ways).text(ways[position]);
			dialog.cancel();
			// Turns the list position back into the two flags, reversing the mapping used in
			// onCreate.
			switch (position) {
			case 0:
				ringtoneEnabled = true;
				vibrationEnabled = true;
				break;
			case 1:
				ringtoneEnabled = true;
				vibrationEnabled = false;
				break;
			case 2:
				ringtoneEnabled = false;
				vibrationEnabled = true;
				break;
			case 3:
				ringtoneEnabled = false;
				vibrationEnabled = false;
				break;
			}	
			PreferenceUtils.setPrefBoolean(SettingRemind.this, "ringtone", ringtoneEnabled);
			PreferenceUtils.setPrefBoolean(SettingRemind.this, "vibration_list", vibrationEnabled);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			// The reback button restores the saved copy before closing, unlike confirm, which
			// keeps the values already written.
			setBack();
			finish();
			break;

		case R.id.btn_confirm:
			finish();
			break;
		case R.id.RemindTime:
			initDialog("请设置提醒时段");
			// initDialog replaces dialog and dialogAQ, so the adapter and listener are attached
			// afterwards to the new list.
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(
					new ArrayAdapter<String>(SettingRemind.this,
							R.layout.item_search_listview, times));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(
					timeItemListener);
			break;
		case R.id.RemindWay:
			initDialog("请设置提醒方式");
			dialog.show();
			dialogAQ.id(R.id.dialog_search_listview).adapter(
					new ArrayAdapter<String>(SettingRemind.this,
							R.layout.item_search_listview, ways));
			dialogAQ.id(R.id.dialog_search_listview).itemClicked(
					wayItemListener);
			break;
		}
	}

	private void initDialog(String title) {
		initDialog(title, 0);
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private void initDialog(String title, int customHeight) {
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
		lp.width = width - 60;
		// Screens shorter than 800 pixels get a dialog as tall as the screen is wide. For example,
		// 480 by 640 gives 420 by 480, while 480 by 800 takes the else branch and gives 420 by
		// 400.
		if (height < 800) {
			lp.height = width;
		} else {
			lp.height = customHeight == 0 ? (height - 400) : customHeight;
		}
		dialogWindow.setAttributes(lp);

		dialogAQ.id(R.id.dialogLeftBtn).clicked(this);
		dialogAQ.id(R.id.dialogRightBtn).clicked(this);

		dialogAQ.id(R.id.dialogTitle).text(title);
	}
	
	/**
	 * Writes back the values captured in onCreate, undoing any selection saved since the screen
	 * opened.
	 */
	private void setBack() {
		PreferenceUtils.setPrefInt(SettingRemind.this, "time_notify", savedTimeIndex);
		PreferenceUtils.setPrefBoolean(SettingRemind.this, "ringtone", savedRingtoneEnabled);
		PreferenceUtils.setPrefBoolean(SettingRemind.this, "vibration_list", savedVibrationEnabled);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The restore runs before the default back handling, so it happens before the activity
		// finishes; other keys go straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
