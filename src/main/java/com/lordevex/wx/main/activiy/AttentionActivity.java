/*
 * Shows the user's group list and refreshes it from the server on every resume. The list shows
 * three fixed entries (local school, other schools, training groups) followed by the server's
 * groups. Each group returned is also written into a per-user SQLite table so other screens can
 * read group names and pictures locally. Tapping a row opens the matching detail screen. The
 * database is opened in onCreate and closed in onDestroy.
 */
package com.lordevex.wx.main.activiy;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.AttentionAdapter;
import com.lordevex.wx.attention.activity.GroupDetailActivity;
import com.lordevex.wx.attention.activity.SchoolGroupActivity;
import com.lordevex.wx.attention.activity.TrainGroupActivity;
import com.lordevex.wx.message.activity.SchoolDetailInfoActivity;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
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

public class AttentionActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		NetAccess.NetAccessListener, View.OnClickListener {

	/**
	 * Adapter positions of the three fixed rows that come before the server groups.
	 */
	private static int LocalSchool = 0;
	private static int OtherSchool = 1;
	private static int TrainGroup = 2;
	private AttentionAdapter adapter; // 适配器
	private List<Map<String, Object>> list = null;
	private Map<String, Object> date = null;
	private SQLiteDatabase userDB;// 数据库
	private String userid;// 账号ID
	private AQuery classAQ;
	boolean isSchool = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_listview);
		MydbHelp mdb = new MydbHelp(this);
		userDB = mdb.getWritableDatabase();
		userid = PreferenceUtils.getPrefString(AttentionActivity.this, "userId", "");
		// The table name ends with the stored user id, so each account on the device keeps its own
		// group cache. For example, user id 42 gives allgroup42.
		String creatTabelSQL = "CREATE TABLE IF NOT EXISTS allgroup" + userid
				+ " (jid TEXT PRIMARY KEY, name TEXT,pic TEXT, isclose INTEGER )";
		userDB.execSQL(creatTabelSQL);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation, so groups joined or left elsewhere
		// show up when the user returns.
		Holder();
		Log.i("test", "resume");
	}

	private void init() {
		classAQ = new AQuery(this);

		// listview 加载数据

		adapter = new AttentionAdapter(this);
		classAQ.id(R.id.test_listview).adapter(adapter).itemClicked(this);
		// The build resource decides which extras the local-school row passes on.
		isSchool = getString(R.string.isschool).equals("1");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == LocalSchool) {
			if (isSchool) {
				IntentUtil.start_activity(this, SchoolDetailInfoActivity.class,
						new BasicNameValuePair("isBen", "1"));
			} else {
				IntentUtil.start_activity(this, SchoolDetailInfoActivity.class,
						new BasicNameValuePair("onzt", "1"), new BasicNameValuePair("isBen", "1"));
			}

		} else if (position == OtherSchool) {
			IntentUtil.start_activity(this, SchoolGroupActivity.class);
		} else if (position == TrainGroup) {
			IntentUtil.start_activity(this, TrainGroupActivity.class);
		} else {
			// Server groups start after the three fixed rows, so adapter position 5 maps to list
			// index 2. The list is only filled after a successful response.
			IntentUtil.start_activity(this, GroupDetailActivity.class,
					new BasicNameValuePair("groupId", list.get(position - 3).get("flockId").toString()));
		}
	}

	public void Holder() {

		try {
			date = new HashMap<String, Object>();
			date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
			// The reply arrives asynchronously in onAccessComplete, with this activity as the
			// listener.
			NetAccess.requestByGet(this, "http://app-server.example/weixiaobao/flockserver/myFlock", this, date, null, "");
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userDB.close();
	}

	private long firstTime;

	@Override
	public void onBackPressed() {
		// The first press only records the time and shows a hint. A second press within 3000 ms
		// sends the user to the home screen rather than finishing the activity.
		if (System.currentTimeMillis() - firstTime < 3000) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			firstTime = System.currentTimeMillis();
			T.showShort(this, R.string.press_again_backrun);
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
		if (object != null) {
			L.d("json", object.toString());
			try {
				JSONObject jsonObject = new JSONObject(object);
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					// The list instance is reused, so the adapter's reference stays the same
					// across refreshes.
					if (list == null) {
						list = new ArrayList<Map<String, Object>>();
					} else {
						list.clear();
					}
					JSONArray jsonArray = jsonObject.getJSONArray("date");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("flockId", jo.getString("flockId"));
						map.put("flockName", jo.getString("flockName"));
						map.put("flockPic", jo.getString("flockPic"));
						list.add(map);
						// The cache key is the group id with the chat-type suffix appended. Other
						// chat code can then look the group up by the same jid.
						String jid = jo.getString("flockId") + ChatTypeConstants.FLOCK;
						String pic = jo.getString("flockPic");
						String name = jo.getString("flockName");
						// values are bound as arguments so quotes in group names cannot break the statement
						String sql_update = "update allgroup" + userid + " set pic=?,name=? where jid=?";
						String sql_into = "insert or ignore into " + "allgroup" + userid + "(jid, pic,name )"
								+ " VALUES(?,?,?)";
						// Runs the update first, then insert-or-ignore, which together work as an
						// upsert. Rows that already exist get the new picture and name, and the
						// isclose column stays untouched. New rows are inserted; the update simply
						// matches nothing for them.
						userDB.execSQL(sql_update, new Object[] { pic, name, jid });
						userDB.execSQL(sql_into, new Object[] { jid, pic, name });
					}
					// Handed to the adapter only after every row has been cached.
					adapter.setList(list);
					classAQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);

				} else {
					// On failure the progress view is hidden and the grid is hidden as well.
					classAQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
					classAQ.id(R.id.gridview)
							.visibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				classAQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
			}
		} else {
			classAQ.id(R.id.classGroup_progress).visibility(View.INVISIBLE);
			classAQ.id(R.id.gridview)
					.visibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
	}
}
