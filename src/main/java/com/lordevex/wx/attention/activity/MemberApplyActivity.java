/*
 * Lists a group's pending join requests from the static data array and lets the user approve one.
 * A tap opens a confirm dialog, and approval posts passFUser with the user, group and applicant
 * ids. A successful reply removes the row and updates the empty hint. data must be set before the
 * activity starts, since init and every later step read it directly.
 */
package com.lordevex.wx.attention.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.SchoolAdapter;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 群成员申请列表，群主可以通过
 */
public class MemberApplyActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		NetAccess.NetAccessListener {
	/** GroupManageActivity 取得的未通过申请 */
	public static JSONArray data;

	private AQuery AQ;
	private String groupId;
	private SchoolAdapter adapter;
	/**
	 * Index of the request last sent for approval; the reply removes this row, which presumes one
	 * approval in flight at a time.
	 */
	private int handling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_apply);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		groupId = getIntent().getStringExtra("groupId");
		AQ.id(R.id.reback_btn).clicked(this);
		adapter = new SchoolAdapter(this);
		adapter.setData(data);
		AQ.id(R.id.member_apply_listview).adapter(adapter);
		AQ.id(R.id.member_apply_listview).itemClicked(this);
		showEmpty();
	}

	private void showEmpty() {
		// The empty hint shows only when data has no entries, checked at start and after each
		// removal.
		if (data.size() == 0) {
			AQ.id(R.id.member_apply_empty_tv).visible();
		} else {
			AQ.id(R.id.member_apply_empty_tv).gone();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		JSONObject apply = data.getJSONObject(position);
		String relation = apply.getString("relation");
		new AlertDialog.Builder(this)
				.setTitle("入群申请")
				.setMessage(apply.getString("userFName")
						+ (relation == null || relation.equals("") ? "" : "（" + relation + "）")
						+ " 申请加入本群")
				.setPositiveButton("通过", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handle(position);
					}
				})
				.setNeutralButton("取消", null)
				.show();
	}

	/**
	 * 通过一条申请
	 */
	private void handle(int position) {
		JSONObject apply = data.getJSONObject(position);
		handling = position;
		Map<String, Object> params = new HashMap<String, Object>();
		// userId comes from stored preferences and falls back to an empty string.
		params.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
		params.put("flockId", groupId);
		params.put("fuserId", apply.getString("fuserId"));
		NetAccess.requestByPost(this, "http://api.example/weixiaobao/fuserserver/passFUser", this, params,
				null, "pass");
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body means the request failed, and the list stays unchanged.
		if (object == null) {
			LogUtil.showMessage(this, "访问网络失败");
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if (json.getBooleanValue("success")) {
			T.showShort(this, "已通过申请");
			data.remove(handling);
			adapter.notifyDataSetChanged();
			showEmpty();
		} else {
			LogUtil.showMessage(this, json.getString("message"));
		}
	}
}
