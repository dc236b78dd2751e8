/*
 * Lets the user edit two integer cache sizes that are stored in preferences. init fills both
 * fields from the stored values, using 100 when nothing is stored yet. The confirm handler parses
 * both fields and rejects the pair if either value is below 10; otherwise it saves both and closes
 * the screen.
 */
package com.lordevex.wx.home.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.AQuery;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.utils.NS;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

public class SettingCache extends BaseLifeActivity implements OnClickListener {
	AQuery query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system_cache);
		init();
	}

	private void init() {
		query = new AQuery(this);

		query.id(R.id.reback_btn).clicked(this);
		query.id(R.id.btn_confirm).clicked(this);

		// The preference keys match the view id names, and onClick writes to the same keys, so
		// renaming the key on only one side breaks the round trip.
		query.id(R.id.et_dataCacheEdit).text(
				PreferenceUtils.getPrefInt(this, "et_dataCacheEdit", 100) + "");

		query.id(R.id.et_ImageCacheEdit).text(
				PreferenceUtils.getPrefInt(this, "et_ImageCacheEdit", 100)
						+ "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;

		case R.id.btn_confirm:
			int dataCacheSize = NS.toInt(query.id(R.id.et_dataCacheEdit)
					.getText().toString());
			int imageCacheSize = NS.toInt(query.id(R.id.et_ImageCacheEdit)
					.getText().toString());
			// Both values must pass. For example, 5 and 200 show the dialog and save nothing,
			// while 10 and 10 are accepted because the check is strictly below 10.
			if (dataCacheSize < 10 || imageCacheSize < 10) {
				Dialog alerDialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("请确认").setMessage("最小输入值为10")
						.setNegativeButton("重新输入",
								new DialogInterface.OnClickListener() {

									// The button only closes the dialog, which leaves the user on
									// this screen with the entered text still in place.
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).create();
				alerDialog.show();
			} else {
				// Saving happens only in this branch and finish follows it, so leaving through the
				// reback button discards any edits.
				PreferenceUtils.setPrefInt(this, "et_dataCacheEdit",
						dataCacheSize);
				PreferenceUtils.setPrefInt(this, "et_ImageCacheEdit",
						imageCacheSize);
				finish();
			}
			break;
		}
	}
}
