/*
 * The detail page for one course. onCreate sends two cached GET requests for the trainCId taken
 * from the Intent: "detail" for the course fields and "pl" for its comments. onAccessComplete
 * branches on the flag. Detail fills the title, school, start time, picture, head count,
 * description and two rating bars; pl fills the comment list; collect shows a toast. The join and
 * audition buttons open PxkMSActivity with a which extra, while the collect button sends its
 * request from here.
 */
package com.lordevex.wx.study.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.PxkPlAdapter;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class Pxk_DetailActivity extends BaseLifeActivity implements
		View.OnClickListener, NetAccess.NetAccessListener {
	private String trainCid = "1";
	private AQuery aq;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result_detail);
		aq = new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.search_result_detail_signup).clicked(this);//参加
		aq.id(R.id.search_result_detail_signup2).clicked(this);//试听
		aq.id(R.id.search_result_detail_signup3).clicked(this);//收藏
		// This same trainCid is used by both requests below and by every button.
		trainCid = getIntent().getStringExtra("trainCId");
		userId = PreferenceUtils.getPrefString(this, "userId", "");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("trainCId", trainCid);
		// Both replies come back to one listener in no fixed order, so the flag string is what
		// tells them apart.
		NetAccess.requestByGetCache(this,
				"http://server.example/weixiaobao/traincserver/selectTrainC",
				this, params, "detail");
		Map<String, Object> params2 = new HashMap<String, Object>();
		params2.put("trainCId", trainCid);
		NetAccess.requestByGetCache(this,
				"http://server.example/weixiaobao/traincpserver/getTrainCP",
				this, params2, "pl");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The Intent is built before the switch so both sign-up cases share its extras; for the
		// back and collect buttons it is simply not used.
		Intent i = new Intent(this, PxkMSActivity.class);
		i.putExtra("userId", userId);
		i.putExtra("trainCId", trainCid);
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.search_result_detail_signup:
			// In PxkMSActivity, 0 selects the join request and 1 selects the audition request.
			i.putExtra("which", 0);
			startActivity(i);
			break;
		case R.id.search_result_detail_signup2:
			i.putExtra("which", 1);
			startActivity(i);
			break;
		case R.id.search_result_detail_signup3:
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userId", userId);
			params.put("trainCId", trainCid);
			NetAccess.requestByGet(this,
					"http://server.example/weixiaobao/traincserver/collectTrainC",
					this, params, null, "collect");
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		
		if (object == null) {
			// Every request, whatever its flag, shows the same timeout toast when no body arrives.
			T.show(this, "网络请求超时", Toast.LENGTH_SHORT);
			return;
		}
		JSONObject json = JSON.parseObject(object);
		if (json.getBooleanValue("success")) {
			if (flag.equals("detail")) {
			
				// The detail reply holds a single object under "date".
				JSONObject data = json.getJSONObject("date");
				
				aq.id(R.id.search_result_detail_title).text(
						data.getString("trainCName"));
				aq.id(R.id.search_result_detail_title1).text(
						data.getString("trainCName"));
				aq.id(R.id.schoolNmae_title).text(
						"开课学校：" + data.getString("onztName"));
				aq.id(R.id.courses_startTime).text(
						"开课时间：" + data.getString("date"));
				aq.id(R.id.courserpic).image(
						data.getString("trainCPic"),
						ImageTool.getRoundIO(this));
				// For example, peopNum "12" and maxPeopNum "30" display as "人数：12/30".
				aq.id(R.id.course_Num).text(
						"人数："
								+ data.getString("peopNum")
								+ "/"
								+ data.getString("maxPeopNum"));
				aq.id(R.id.trainCAbout)
						.text(data.getString("trainCAbout"));
				// getIntValue reads the rating as an int, so any fraction is dropped, and a
				// missing field gives 0 in fastjson.
				aq.id(R.id.coursesRank_Indicator)
						.getRatingBar()
						.setRating(
								data.getIntValue("rate"));
				aq.id(R.id.schoolRank_Indicator)
						.getRatingBar()
						.setRating(
								data.getIntValue("grade"));

			}
			if (flag.equals("join")) {
				T.showShort(this, "已报名参加");
			}
			if (flag.equals("listen")) {
				T.showShort(this, "已报名试听");
			}
			if (flag.equals("collect")) {
				T.showShort(this, "已加入收藏");
			}
			if (flag.equals("pl")) {
				PxkPlAdapter adapter = new PxkPlAdapter(this);
				// The comments reply holds an array under "date", which goes to the adapter
				// unchanged.
				JSONArray array = json.getJSONArray("date");
				adapter.setData(array);
				aq.id(R.id.test_listview).adapter(adapter);
				ScrollView scrollView=(ScrollView) findViewById(R.id.scrollView);
				// Once the comment list is filled, the page is scrolled to near its top.
				scrollView.scrollTo(10, 10);
			}

		} else {
			// A failed comment load shows nothing; every other failure shows the server's message.
			if (!flag.equals("pl"))
				T.showShort(this, json.getString("message"));
		}
	}
}
