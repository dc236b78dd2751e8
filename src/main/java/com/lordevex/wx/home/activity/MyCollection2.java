/*
 * Shows the user's collected courses in a list backed by StudyAdapter. The list is fetched once on
 * create and again after each successful removal. Tapping a row opens the course detail.
 * Long-pressing a row opens a BlackDialog whose cancel and del buttons call back into onClick. The
 * data array and the trainCId field tie list positions and the chosen row to those later
 * callbacks. onAccessComplete tells removal replies, flagged "cancel", from list replies.
 */
package com.lordevex.wx.home.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetAccess.NetAccessListener;
import com.lordevex.wx.adapter.StudyAdapter;
import com.lordevex.wx.study.activity.Pxk_DetailActivity;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.view.BlackDialog;
import com.wx.app.BaseLifeActivity;

import java.util.HashMap;
import java.util.Map;

public class MyCollection2 extends BaseLifeActivity implements OnClickListener,OnItemClickListener,
        NetAccessListener {
    private Dialog dialog;
    private AQuery query;
    private StudyAdapter adapter;
    /**
     * Holds the "date" array from the last successful list reply. Click positions index into it,
     * so it has to stay in step with what the adapter shows.
     */
    private JSONArray data;
    /**
     * Set on long-press and read when del is clicked, so the delete request targets the row that
     * opened the dialog.
     */
    private String trainCId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_mycourse);
        query=new AQuery(this);
        query.id(R.id.search_result_detail_title).text("我的收藏");
        query.id(R.id.reback_btn).clicked(this);
        init();
    }

    private void init() {
        query=new AQuery(this);
        adapter=new StudyAdapter(this);
        query.id(R.id.test_listview).adapter(adapter).itemClicked(this);
        query.id(R.id.test_listview).getListView().setOnItemLongClickListener(new OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> adapter_v, View view, final int position, long id) {
                AQuery row=new AQuery(view);
                String title=row.id(R.id.study_list_title).getText().toString();
                // The label prefix is removed from the time text, leaving only the value for the
                // dialog.
                String time=row.id(R.id.study_list_couserstime).getText().toString().replace("开课时间：", "");
                String signUp=row.id(R.id.study_list_signup).getText().toString();
                // Passing this activity as the listener routes the dialog's cancel and del clicks
                // to onClick below.
                dialog = BlackDialog.build(MyCollection2.this,title,time,signUp,MyCollection2.this);
                dialog.show();
                // The dialog is shown and trainCId is set in the same UI callback, so del cannot
                // be clicked before the id is set.
                trainCId=data.getJSONObject(position).getString("trainCId");
                return true;
            }
        });
        Map<String, Object> params=new HashMap<String, Object>();
        String aToken=PreferenceUtils.getPrefString(this, "accessToken", "");
        String userId=PreferenceUtils.getPrefString(this, "userId", "");
        params.put("accessToken", aToken);
        params.put("userId", userId);
        // The first load uses the cached post variant with flag "get", so its reply goes to the
        // list branch.
        NetAccess.requestByPostCache(this, "https://api.example/weixiaobao/traincserver/getUSCTTrainC", this, params,"get");
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent=new Intent(this,Pxk_DetailActivity.class);
        intent.putExtra("trainCId", data.getJSONObject(position).getString("trainCId"));
        startActivity(intent);
    }

    public void onAccessComplete(String url, String object, AjaxStatus status,
                                 String flag) {

        if (object == null) {
            T.showShort(this, "访问网络失败");
            return;
        }
        JSONObject json = JSON.parseObject(object);
        // Only "cancel" is handled specially; any other flag is treated as a list reply.
        if(flag.equals("cancel")){
            if(json.getBooleanValue("success")){
                T.showShort(MyCollection2.this, "取消收藏成功");
                dialog.cancel();
                Map<String, Object> params=new HashMap<String, Object>();
                String aToken=PreferenceUtils.getPrefString(MyCollection2.this, "accessToken", "");
                String userId=PreferenceUtils.getPrefString(MyCollection2.this, "userId", "");
                params.put("accessToken", aToken);
                params.put("userId", userId);
                // The reload after a removal uses the plain post rather than the cached one, so
                // the removed course disappears from the list.
                NetAccess.requestByPost(this, "https://api.example/weixiaobao/traincserver/getUSCTTrainC", this, params,null,"get");
            }else{
                T.showShort(MyCollection2.this, json.getString("message"));
            }

        }else{
            if(json.getBooleanValue("success")){
                // The adapter receives the whole reply object, while data keeps just the array
                // used to look up trainCId by position.
                data=json.getJSONArray("date");
                adapter.setData(json);
            }else{
                T.showShort(this, json.getString("message"));
                // A failed list reply clears the adapter with null.
                adapter.setData(null);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reback_btn:
                finish();
                break;
            case R.id.cancel:
                dialog.cancel();
                break;
            case R.id.del:
                Map<String, Object> params=new HashMap<String, Object>();
                String userId=PreferenceUtils.getPrefString(this, "userId", "");
                params.put("userId", userId);
                params.put("trainCId", trainCId);
                // The removal is sent as a GET flagged "cancel", and only the user id and trainCId
                // are sent.
                NetAccess.requestByGet(this, "http://api.example/weixiaobao/traincserver/delCollectTrainC", this, params,null,"cancel");
                break;
            default:
                break;
        }
    }
}
