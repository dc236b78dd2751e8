/*
 * Shows the signed-in user's courses in a list and opens a course's detail screen when a row is
 * tapped. Each onResume posts the stored userId to the course server. onAccessComplete parses the
 * JSON reply into a list of string maps, binds that list to the list view through MyCourseaAdapter
 * and registers the row-click listener. The list field is shared between the callback that fills
 * it and onItemClick, which reads it by position, so rows can only be tapped after a successful
 * load.
 */
package com.lordevex.wx.study.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.MyCourseaAdapter;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCoursesListActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		NetAccess.NetAccessListener {
	private AQuery AQ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_mycourse);
		AQ = new AQuery(this);
		AQ.id(R.id.reback_btn).clicked(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list every time the user comes back
		// to this screen, for example from the detail screen.
		Holder();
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
		// The position indexes list directly, which works because the adapter was built from this
		// same list instance; the String cast holds because every value was stored through
		// getString.
		IntentUtil.start_activity(this, MyCoursesDetail.class,
				new BasicNameValuePair[] { new BasicNameValuePair("trainCId",
						(String) list.get(position).get("trainCId")) });
	}

	/**
	 * 获取当前用户的课程列表
	 */
	Map<String, Object> date;

	public void Holder() {
		date = new HashMap<String, Object>();
		// If no userId has been stored, an empty string is sent in its place.
		date.put("userId",
				PreferenceUtils.getPrefString(this, "userId", ""));

		NetAccess.requestByPost(this,
				"http://server.example/weixiaobao/traincserver/getUSTTTrainC", this, date);

	}

	List<Map<String, Object>> list = null;

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if (object != null) {

			try {
				JSONObject jsonObject = new JSONObject(object);
				if (jsonObject.getBoolean("success")) {
					JSONObject jo;
					JSONArray jsonArray = null;
					// A new list is built on each successful reply, so a reload replaces the rows
					// instead of appending to them.
					list = new ArrayList<Map<String, Object>>();
					// The rows sit under the key "date". If any row lacks one of the fields read
					// below, getString throws, the whole list is dropped and the load-failure
					// toast is shown.
					jsonArray = jsonObject.getJSONArray("date");

					for (int i = 0; i < jsonArray.length(); i++) {
						jo = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("rank", jo.getString("rank"));
						map.put("rate", jo.getString("rate"));
						map.put("grade", jo.getString("grade"));
						map.put("trainCId", jo.getString("trainCId"));
						map.put("date", jo.getString("date"));
						map.put("peopNum", jo.getString("peopNum"));
						map.put("trainCPic", jo.getString("trainCPic"));
						map.put("type", jo.getString("type"));
						map.put("trainCName", jo.getString("trainCName"));
						list.add(map);
					}

					// The click listener is attached only here, once list holds data.
					AQ.id(R.id.test_listview).adapter(
							new MyCourseaAdapter(this, list)).itemClicked(this);

				} else {
					LogUtil.showMessage(this,
							jsonObject.getString("message"));
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
				LogUtil.showMessage(MyCoursesListActivity.this, "数据加载失败");
			}
		} else {
			// A null body means the request itself failed.
			LogUtil.showMessage(this, "访问网络失败");
		}
	}
}
