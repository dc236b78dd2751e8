/*
 * Shows the schools the current user follows in a grid and copies them into the local "school"
 * table. init opens a writable database and then calls Holder, which sends a cached GET carrying
 * the stored userId. The reply arrives in onAccessComplete, which rebuilds list, empties and
 * refills the table, and binds SchoolGroupAdapter. Item clicks are enabled only at that point, so
 * onItemClick always finds list filled. The search button opens SearchSchoolActivity and the back
 * button closes the screen.
 */
package com.lordevex.wx.attention.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.SchoolGroupAdapter;
import com.lordevex.wx.message.activity.SchoolDetailInfoActivity;
import com.lordevex.wx.message.activity.SearchSchoolActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolGroupActivity extends BaseLifeActivity implements View.OnClickListener,AdapterView.OnItemClickListener,NetAccess.NetAccessListener{
	private AQuery AQ;
	/**
	 * Opened once in init and written only in onAccessComplete.
	 */
	private SQLiteDatabase schoolDB;
	/**
	 * Holds one map per school with the keys schoolId, schoolName and schoolPic; the adapter
	 * receives this same list, so a grid position is also a list index.
	 */
	private List<Map<String, Object>> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_group);
		init();
	}

	private void init() {
		AQ = new AQuery(this);
		MydbHelp mdb = new MydbHelp(this);
		// The database is opened before Holder runs, so schoolDB is already set whenever
		// onAccessComplete writes to it.
		schoolDB = mdb.getWritableDatabase();
		Holder();
		AQ.id(R.id.search_btn_ib).clicked(this);
		AQ.id(R.id.reback_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn_ib:// 点击搜索按钮
			IntentUtil.start_activity(this, SearchSchoolActivity.class,
					new BasicNameValuePair("from", "学校号"));
			break;
		case R.id.reback_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the list given to the adapter, so the tapped cell's schoolId is passed
		// as the "schoolId" extra.
		IntentUtil.start_activity(this, SchoolDetailInfoActivity.class, new BasicNameValuePair("schoolId", list.get(position).get("schoolId").toString()));
	}

	private void Holder() {
		// userId comes from preferences and falls back to "" if none is stored; passing this as
		// the listener routes the reply to onAccessComplete.
		NetAccess
				.requestByGetCache(
						this,
						"http://api.campus.example/weixiaobao/schoolserver/getAttSchoolList?userId="
								+ PreferenceUtils.getPrefString(this,
										"userId", ""), this, null,null);
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body means no response, and only a toast is shown.
		if (object != null) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(object);
				// If "success" is missing, getBoolean throws JSONException, which the catch below
				// handles with the load-failed toast.
				if (jsonObject.getBoolean("success")) {
					// A new list per successful reply keeps earlier entries from piling up.
					list = new ArrayList<Map<String, Object>>();
					JSONArray jsonArray = jsonObject.getJSONArray("date");
					// The table is cleared before the loop, so after a full parse it holds exactly
					// this reply's schools; if a later getString throws, only the rows written so
					// far remain.
					schoolDB.delete("school", null, null);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("schoolId", jo.getString("schoolId"));
						map.put("schoolName", jo.getString("schoolName"));
						map.put("schoolPic", jo.getString("schoolPic"));
						list.add(map);
						
						ContentValues values = new ContentValues();
						// _id is the 1-based position, e.g. the third school gets _id 3, and
						// replace overwrites any row with that key.
						values.put("_id", i+1);
						values.put("jid",
								jo.getString("schoolId")+ChatTypeConstants.SCHOOL);
						values.put("name", jo.getString("schoolName"));
						values.put("pic", jo.getString("schoolPic"));
						schoolDB.replace("school", null, values);
					}
					// The grid is bound only after every element parsed without error.
					SchoolGroupAdapter adapter = new SchoolGroupAdapter(this, list);
					AQ.id(R.id.gridview).adapter(adapter).itemClicked(this);
				} else {
					LogUtil.showMessage(this, jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(this, "数据加载失败");
			}
		} else {
			LogUtil.showMessage(this, "数据为空失败");
		}
	}
}
