/*
 * Loads and lists training courses for the region and course type passed in the launching Intent,
 * and lets the user pick two sort options. onCreate posts the request, and the reply comes back to
 * onAccessComplete, which gives the parsed JSON to the adapter. Each sort button opens a
 * BlackDialog. The tapped index is stored in selection1 or selection2, and refresh() relabels the
 * buttons and passes the new choice to the adapter. Tapping a row opens Pxk_DetailActivity with
 * that row's trainCId.
 */
package com.lordevex.wx.study.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.adapter.SearchSchoolAdapter;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.view.BlackDialog;
import com.selrelio.xlistview.RefreshableListView;
import com.wx.app.BaseLifeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Courses_search_resultList extends BaseLifeActivity implements OnItemClickListener, OnClickListener,
		NetAccessListener {

	private Map<String, Object> date;
	private RefreshableListView refreshlistview;
	private SearchSchoolAdapter adapter;
	private Handler mHandler;
	private int page = 1;
	private boolean headerRefresh = false;
	private AQuery resultAQ;

    private JSONArray data;
	/*
	 * 排序选择设置
	 */
	private int selection1 = 0;
	/**
	 * selection1 indexes sx_left and selection2 indexes sx. They are only ever set from dialog
	 * positions, so each stays inside its array.
	 */
	private int selection2 = 0;
	private Dialog dialog1;
	private Dialog dialog2;

	private String[] sx_left = { "评分", "评级" };
	/**
	 * Each array serves both as the dialog's choices and as the button labels, so a dialog
	 * position equals the label index.
	 */
	private String[] sx = { "默认", "小学", "初中", "高中", "大学" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_study_searchresult);
		init();

		// 初始化加载数据
		Intent intent = getIntent();
		String provinceId = intent.getStringExtra("provinceId");
		String cityId = intent.getStringExtra("cityId");
		String areaId = intent.getStringExtra("areaId");
		// trainCType falls back to 3 when the caller sets no such extra.
		int trainCType = intent.getIntExtra("trainCType", 3);
		L.i(cityId);
		L.i(provinceId);
		L.i(areaId);
		L.i(trainCType + "");

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("trainCType", trainCType);
		map.put("provinceId", provinceId);
		map.put("cityId", cityId);
		map.put("areaId", areaId);

		// The request is asynchronous; because this activity is the listener, the result arrives
		// in onAccessComplete.
		NetAccess.requestByPost(this,
				"http://school-api.example/weixiaobao/traincserver/getTranCList",
				this, map);

	}

	/**
	 * This must run after setContentView so AQuery can find the view ids. The adapter is attached
	 * while still empty and is filled once the response arrives.
	 */
	private void init() {
		resultAQ = new AQuery(this);
		resultAQ.id(R.id.reback_btn).clicked(this);
		resultAQ.id(R.id.search_group_btn).clicked(this);
		adapter = new SearchSchoolAdapter(this);
		resultAQ.id(R.id.test_listview).adapter(adapter);
		resultAQ.id(R.id.test_listview).itemClicked(this);
		resultAQ.id(R.id.sort1).clicked(this);
		resultAQ.id(R.id.sort2).clicked(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Intent i = new Intent(this ,Pxk_DetailActivity.class );
		// Rows are fastjson objects from the adapter, and the detail screen needs only their
		// trainCId.
		i.putExtra("trainCId", ((JSONObject) adapter.getItem(position)).getString("trainCId"));
		startActivity(i);
	}

	/**
	 * 刷新排序选项及列表
	 */
	private void refresh() {
		resultAQ.id(R.id.sort1).text(sx_left[selection1]);
		// Any exception from labelling sort2 or from the adapter is caught and dropped, so the
		// list keeps its previous state.
		try {

			resultAQ.id(R.id.sort2).text(sx[selection2]);
			adapter.refresh(selection1, sx[selection2]);
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		// Both dialogs are built with this activity as their click listener, so this one id serves
		// the cancel button of either. Each dialog is null until first opened.
		case R.id.cancel:
			if (dialog1 != null) {
				dialog1.cancel();
			}
			if (dialog2 != null) {
				dialog2.cancel();
			}
			break;
		case R.id.sort1:
			// A new dialog is built on every tap. setSelection has to follow build because
			// BlackDialog.adapter is a static field that refers to the most recently built
			// dialog's list.
			dialog1 = BlackDialog.build(this, this, listener1, sx_left);
			BlackDialog.adapter.setSelection(selection1);
			dialog1.show();
			break;
		case R.id.sort2:
			dialog2 = BlackDialog.build(this, this, listener2, sx);
			BlackDialog.adapter.setSelection(selection2);
			dialog2.show();
			break;

		default:
			break;
		}

	}

	/**
	 * dialog1 is non-null here because this listener is only reachable through the dialog built in
	 * onClick. For example, tapping position 1 sets selection1 to 1, and refresh then labels sort1
	 * with sx_left[1].
	 */
	private OnItemClickListener listener1 = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BlackDialog.adapter.setSelection(position);
			selection1 = position;
			dialog1.cancel();
			refresh();
		}

	};

	private OnItemClickListener listener2 = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BlackDialog.adapter.setSelection(position);
			selection2 = position;
			dialog2.cancel();
			refresh();
		}

	};

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// A null body is treated as a timeout.
		if (object == null) {
			T.showShort(this, "网络请求超时");
		} else {
			JSONObject json = JSON.parseObject(object);
			if (json.getBooleanValue("success")) {
				// The adapter receives the whole response object. The "date" array is also kept in
				// data.
				adapter.setData(json);
				
				data = json.getJSONArray("date");
				
				List<String> ls = new ArrayList<String>();
				ls.clear();
				ls.add("默认");
				
				Log.i("test" , "sx.length=" + sx.length);
			} else {
				T.showShort(this, json.getString("message"));
			}
		}
		
	}

}
