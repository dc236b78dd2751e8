/*
 * Shows one course's details and its comment list, and opens the comment screen. onCreate reads
 * trainCId from the launching intent and requests the details with the stored access token.
 * onResume runs after onCreate and again on each return, such as from the comment screen, and
 * reloads the comments. Both replies reach onAccessComplete, which routes them by flag.
 */
package com.lordevex.wx.study.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.wx.adapter.PxkPlAdapter;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.Utility;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MyCoursesDetail extends BaseLifeActivity implements View.OnClickListener,NetAccess.NetAccessListener{
	private AQuery aq;
	/**
	 * The default is overwritten in onCreate by the intent extra, which is null if the extra is
	 * absent.
	 */
	private String trainCId="1";
	private String aToken;
	private String userId;
	private Map<String, Object> params;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycourse_detail);
		aq=new AQuery(this);
		aq.id(R.id.reback_btn).clicked(this);
		aq.id(R.id.btn_pl).clicked(this);
		trainCId=getIntent().getStringExtra("trainCId");
		// Both stored values fall back to an empty string.
		aToken = PreferenceUtils.getPrefString(this, "accessToken", "");
		userId = PreferenceUtils.getPrefString(this, "userId", ""); 
		params = new HashMap<String, Object>();
		params.put("accessToken", aToken);
		params.put("trainCId", trainCId);
		NetAccess.requestByGet(this, "http://study.example/weixiaobao/traincserver/selectTrainC", this, params,null,"detail");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh map for the comment request, which carries only trainCId and no token.
		params = new HashMap<String, Object>();
		params.put("trainCId", trainCId);
		NetAccess.requestByGet(this, "http://study.example/weixiaobao/traincpserver/getTrainCP", this, params,null,"pl");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;
		case R.id.btn_pl:
			// Passes the course id on so that the comment screen can post against it.
			IntentUtil.start_activity(this,MyCoursesPL.class, new BasicNameValuePair[]{new BasicNameValuePair("trainCId", trainCId)});
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		// An unparsable or unsuccessful reply leaves the views unchanged apart from the final
		// scroll.
		JSONObject json=JSON.parseObject(object);
		if(json!=null && json.getBooleanValue("success")){
			if(flag.equals("detail")){
				JSONObject data=json.getJSONObject("date");
				aq.id(R.id.courserpic).image(data.getString("trainCPic"),ImageTool.getRoundIO(this));
				aq.id(R.id.search_result_detail_title).text(data.getString("trainCName"));
				aq.id(R.id.search_result_detail_title1).text(data.getString("trainCName"));
				aq.id(R.id.schoolNmae_title).text("开课学校："+data.getString("onztName"));
				aq.id(R.id.courses_startTime).text("开课时间：" + data.getString("date"));
				aq.id(R.id.course_Num).text("人数：" + data.getString("maxPeopNum"));
				aq.id(R.id.trainCAbout).text(data.getString("trainCAbout"));
				// getIntValue gives 0 when the field is missing, so the rating bar then shows
				// zero.
				aq.id(R.id.coursesRank_Indicator).getRatingBar().setRating(data.getIntValue("rate"));//评分
				aq.id(R.id.schoolRank_Indicator).getRatingBar().setRating(data.getIntValue("grade"));//评分
			}
			if(flag.equals("pl")){
				PxkPlAdapter adapter=new PxkPlAdapter(this);
				adapter.setData(json.getJSONArray("date"));
				aq.id(R.id.test_listview).adapter(adapter);
				// The list is sized to all its rows so that it lays out fully inside the scroll
				// view.
				Utility.setListViewHeightBasedOnChildren(aq.id(R.id.test_listview).getListView());
				((ScrollView) findViewById(R.id.scrollView)).scrollTo(10, 10);
			}
		}
		((ScrollView) findViewById(R.id.scrollView)).scrollTo(10, 10);
	}
}
