/*
 * Lists training institutions and training courses in one list, filled by two independent POST
 * requests. Holder fires both with the same access token and page 1, tagged onzt and course.
 * onAccessComplete uses the tag to replace the matching array and refresh the adapter, so rows
 * fill in as each reply arrives, in either order. Positions below onztList.size() are institutions
 * and the rest are courses offset by that size; getView and onItemClick both follow that split.
 */
package com.lordevex.wx.message.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.attention.activity.TrainCenterInfoActivity;
import com.lordevex.wx.attention.activity.TrainInfoActivity;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 培训搜索结果：培训机构（打开机构资料）和培训课程（打开课程资料）
 */
public class TrainActivity extends BaseLifeActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		NetAccess.NetAccessListener {
	private AQuery trainAQ;
	/**
	 * Title prefix taken from the launching intent and passed on when an institution is opened;
	 * null when the extra is absent.
	 */
	private String from;
	/** 机构在前，课程在后 */
	private JSONArray onztList = new JSONArray();
	/**
	 * Both lists start empty, so the adapter reports 0 rows until a reply arrives.
	 */
	private JSONArray courseList = new JSONArray();
	private TrainAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		init();
		Holder();
	}

	private void init() {
		trainAQ = new AQuery(this);
		trainAQ.id(R.id.reback_btn).clicked(this);
		from = getIntent().getStringExtra("from");
		// Without a from extra, the title the layout provides is kept.
		if (from != null) {
			trainAQ.id(R.id.navigation_title_tv).text(from + "列表");
		}
		adapter = new TrainAdapter();
		trainAQ.id(R.id.train_listview).adapter(adapter);
		trainAQ.id(R.id.train_listview).itemClicked(this);
	}

	/**
	 * 请求培训机构和培训课程
	 */
	public void Holder() {
		try {
			// With no network neither request is sent; the list stays empty and a message is
			// shown.
			if (NetWorkHelper.isWifiandMobileNet(this)) {
				NetAccess.requestByPost(this, "https://server.example/app/onztserver/getOnztList", this, setParams(),
						null, "onzt");
				NetAccess.requestByPost(this, "https://server.example/weixiaobao/traincserver/getTranCList", this, setParams(),
						null, "course");
			} else {
				LogUtil.showMessage(this, "访问网络失败");
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new map on each call, so each request gets its own parameters. pageNo is fixed at
	 * 1, so only the first page of each list is loaded.
	 */
	private Map<String, Object> setParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessToken", PreferenceUtils.getPrefString(this, "accessToken", ""));
		params.put("pageNo", 1);
		return params;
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
		// Example: with 3 institutions and 5 courses, position 2 opens institution 2 through
		// onztId, and position 4 opens course 1 through trainCId.
		if (position < onztList.size()) {
			JSONObject onzt = onztList.getJSONObject(position);
			IntentUtil.start_activity(this, TrainInfoActivity.class,
					new BasicNameValuePair("onzt", onzt.getString("onztId")),
					new BasicNameValuePair("from", from));
		} else {
			JSONObject course = courseList.getJSONObject(position - onztList.size());
			IntentUtil.start_activity(this, TrainCenterInfoActivity.class,
					new BasicNameValuePair("trainId", course.getString("trainCId")));
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body counts as a network failure, and both lists keep their previous contents.
		if (object == null) {
			LogUtil.showMessage(this, "访问网络失败");
			return;
		}
		JSONObject json = JSONObject.parseObject(object);
		if (json.getBooleanValue("success")) {
			JSONArray list = json.getJSONArray("date");
			// Any flag other than onzt is taken as the course reply.
			if (flag.equals("onzt")) {
				onztList = list;
			} else {
				courseList = list;
			}
			// The empty label checks the combined count, so it hides as soon as either list has
			// rows.
			adapter.notifyDataSetChanged();
			if (adapter.getCount() == 0) {
				trainAQ.id(R.id.train_empty_tv).visible();
			} else {
				trainAQ.id(R.id.train_empty_tv).gone();
			}
		} else {
			LogUtil.showMessage(this, json.getString("message"));
		}
	}

	private class TrainAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Institutions first, courses after; the same order that getView and onItemClick index
			// by.
			return onztList.size() + courseList.size();
		}

		@Override
		public Object getItem(int position) {
			// getView and onItemClick read the arrays by position directly and do not go through
			// getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			AQuery rowAQ;
			// Row views are recycled, with their AQuery stored as the tag, so a reused row is
			// rebound rather than re-inflated.
			if (v == null) {
				v = LayoutInflater.from(TrainActivity.this).inflate(R.layout.item_train, null);
				rowAQ = new AQuery(v);
				v.setTag(rowAQ);
			} else {
				rowAQ = (AQuery) v.getTag();
			}
			if (position < onztList.size()) {
				JSONObject onzt = onztList.getJSONObject(position);
				rowAQ.id(R.id.train_item_kind_tv).text("机构");
				rowAQ.id(R.id.train_item_img).image("" + onzt.getString("onztPic"),
						ImageTool.getRoundIO(TrainActivity.this));
				rowAQ.id(R.id.train_item_title_tv).text(onzt.getString("onztName"));
				rowAQ.id(R.id.train_item_info_tv).text(onzt.getString("onztSite"));
			} else {
				JSONObject course = courseList.getJSONObject(position - onztList.size());
				rowAQ.id(R.id.train_item_kind_tv).text("课程");
				rowAQ.id(R.id.train_item_img).image("" + course.getString("trainCPic"),
						ImageTool.getRoundIO(TrainActivity.this));
				rowAQ.id(R.id.train_item_title_tv).text(course.getString("trainCName"));
				// Course rows show the owning institution's name followed by the rating; a rate of
				// 4.5 gives the name, two spaces and 评分：4.5.
				rowAQ.id(R.id.train_item_info_tv).text(
						course.getString("onztName") + "  评分：" + course.getString("rate"));
			}
			return v;
		}
	}
}
