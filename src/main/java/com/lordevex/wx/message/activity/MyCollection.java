/*
 * Fetches the current user's course list from the server and, when a row is tapped, hands that
 * course back to the caller as a JSON message and finishes. On creation it also opens a
 * per-account local table, creating it if needed. If that table has rows they are shown through
 * Myadapter until a successful response replaces the adapter. Item clicks are wired only after
 * that response. The cursor and database stay open until onDestroy closes them.
 */
package com.lordevex.wx.message.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.lordevex.wx.adapter.MyCourseaAdapter;
import com.lordevex.wx.adapter.Myadapter;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.selrelio.quickaction.ActionItem;
import com.selrelio.quickaction.QuickAction;
import com.wx.app.BaseLifeActivity;
import com.wx.db.MydbHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCollection extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		NetAccess.NetAccessListener {

	private AQuery AQ;
	Map<String, Object> date;
	private SQLiteDatabase collectdb;
	List<Map<String, Object>> list = null;
	/**
	 * The same column order feeds the query and Myadapter.
	 */
	String[] from = { "_id", "name", "message", "pic", "data", "from_me" };
	private Cursor cursor;
	private boolean hasRows = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_mycourse);
		AQ = new AQuery(this);
		initDate();
		initView();

	}

	private void initDate() {
		MydbHelp dbhelp = new MydbHelp(this);
		collectdb = dbhelp.getWritableDatabase();
		// The table name is "collect" plus the stored account; with no account stored the default
		// gives "collectcollect".
		String user = PreferenceUtils.getPrefString(this, "account", "collect");
		String sql = "CREATE TABLE IF NOT EXISTS collect" + user
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "data LONG,from_me INTEGER,message TEXT,name TEXT,"
				+ "pic TEXT)";
		collectdb.execSQL(sql);
		cursor = collectdb.query("collect" + user, from, null, null, null, null,
				null);

		// moveToFirst returns false on an empty table, and then initView sets no local adapter.
		hasRows = cursor.moveToFirst();
	}

	private void initView() {
		AQ.id(R.id.reback_btn).clicked(this);

		AQ.id(R.id.search_result_detail_title).text("我的收藏");
		if (hasRows) {
			Myadapter adapter = new Myadapter(this, cursor, from);
			AQ.id(R.id.test_listview).adapter(adapter);
		}
		// The server request is sent whether or not the local table had rows.
		Holder();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database it reads from.
		cursor.close();
		collectdb.close();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The picked course goes back to ChatActivity as the article message (body type 5) that
		// ChatAdapter draws; tapping it there opens Pxk_DetailActivity with trainCId.
		Map<String, Object> course = list.get(position);
		// For example, a course with trainCId 7, trainCName N and trainCPic P becomes
		// {"date":[{"title":N,"titlePic":P}],"isUrlLink":false,"trainCId":7}.
		JSONObject item = new JSONObject();
		item.put("title", course.get("trainCName"));
		item.put("titlePic", course.get("trainCPic"));
		JSONArray items = new JSONArray();
		items.add(item);
		JSONObject message = new JSONObject();
		message.put("date", items);
		message.put("isUrlLink", false);
		message.put("trainCId", course.get("trainCId"));
		setResult(RESULT_OK, new Intent().putExtra("message", message.toJSONString()));
		finish();
	}

	public void Holder() {
		date = new HashMap<String, Object>();
		// With no stored userId the request carries an empty string.
		date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
		NetAccess.requestByPost(MyCollection.this,
				"http://server.example/weixiaobao/traincserver/getUSTTTrainC",
				this, date);
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object != null) {
			JSONObject jsonObject = JSON.parseObject(object);
			// getBooleanValue reads a missing "success" as false, so such a reply shows the
			// server's message.
			if (jsonObject.getBooleanValue("success")) {
				list = new ArrayList<Map<String, Object>>();
				// Each element is cast to JSONObject, which serves as a Map; list stays null until
				// this point, and the list is rebuilt on each successful reply.
				for (Object course : jsonObject.getJSONArray("date")) {
					list.add((JSONObject) course);
				}
				AQ.id(R.id.test_listview).adapter(new MyCourseaAdapter(this, list))
						.itemClicked(this);
			} else {
				LogUtil.showMessage(this, jsonObject.getString("message"));
			}
		} else {
			LogUtil.showMessage(this, "访问网络失败");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// Shows a single delete action; returning false leaves the event unconsumed.
		QuickAction q = new QuickAction(this, 0);
		q.addActionItem(new ActionItem(0, "删除"));
		q.show(view);
		return false;
	}

}
