/*
 * Lists recent chats from RecentChatAdapter in a swipe list and opens ChatActivity when a row is
 * tapped. WXService is started once in onCreate, bound in each onResume and unbound in onPause; on
 * connection this activity registers as the status callback and logs in with the saved account and
 * password if the service is not authenticated. While resumed it is also a WXBroadcastReceiver
 * listener, so network changes show or hide the error bar. init creates the per-user
 * allgroup<userId> table that the row click scans to find a one-to-one chat partner's fuserId.
 */
package com.lordevex.wx.main.activiy;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.RecentChatAdapter;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.service.IConnectionStatusCallback;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.LogUtil;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.utils.XMPPHelper;
import com.lordevex.wx.utils.myNetUtil;
import com.selrelio.swipelistview.BaseSwipeListViewListener;
import com.selrelio.swipelistview.SwipeListView;
import com.wx.app.WXBroadcastReceiver;
import com.wx.db.ChatProvider;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.util.HashMap;

/**聊天信息展示页面
 * 
 */
public class MessageActivity extends BaseActivity 
implements View.OnClickListener,WXBroadcastReceiver.EventHandler, IConnectionStatusCallback, NetAccess.NetAccessListener {  
    private ContentResolver mContentResolver;

    private SwipeListView mSwipeListView;
    private RecentChatAdapter mRecentChatAdapter;
    /**
     * Set in onServiceConnected; onPause and onNetChange check it for null because the binding may
     * not have completed yet.
     */
    private WXService mXxService;
    private Handler mainHandler = new Handler();
    AQuery AQ ;
    private SQLiteDatabase schoolDB,userDB;
    private String userid;
    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXxService = ((WXService.XXBinder) service).getService();
            mXxService.registerConnectionStatusCallback(MessageActivity.this);
            // Both credentials fall back to empty strings when nothing is saved.
            if (!mXxService.isAuthenticated()) {
                String usr = PreferenceUtils.getPrefString(MessageActivity.this,"account", "");
                String password = PreferenceUtils.getPrefString(MessageActivity.this, "password","");
                mXxService.Login(usr, password);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process dies unexpectedly, not on
            // unbindService, so onPause removes the status callback itself before it unbinds.
            mXxService.unRegisterConnectionStatusCallback();
            mXxService = null;
        }

    };
    private int count = 0;
    private FrameLayout fl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WXService.class);
		// Starting the service before binding keeps it running after onPause unbinds it.
		startService(intent);
        setContentView(R.layout.activity_recnetchat);
        mContentResolver = getContentResolver();
        mRecentChatAdapter = new RecentChatAdapter(this);
        // The adapter is queried before init attaches it, so the list has rows on first layout.
        mRecentChatAdapter.requery();
        init();

        
    }
    private HashMap<String, Object> date;
    /**
     * Posts the saved userId to the group-list endpoint, only when WiFi or mobile data is
     * available; the reply reaches onAccessComplete with the flag Group.
     */
    public void Holder(){
		try {
			if(NetWorkHelper.isWifiandMobileNet(this)){
				date = new HashMap<String, Object>();
				date.put("userId", PreferenceUtils.getPrefString(this, "userId", ""));
				NetAccess.requestByPost(this, "http://server.example/app/flockserver/myFlock", this, date, null, "Group", false);
			}
		} catch (Exception e) {
			LogUtil.showMessage(this, "访问网络失败");
			e.printStackTrace();
		}
	}
    private void unbindXMPPService() {
        try {
            // unbindService throws IllegalArgumentException when no binding exists, and catching
            // it lets onPause finish in that case.
            unbindService(mServiceConnection);
            L.i(LoginActivity.class, "[SERVICE] Unbind");
        } catch (IllegalArgumentException e) {
            L.e(LoginActivity.class, "Service wasn't bound!");
        }
    }

    private void bindXMPPService() {
        L.i(LoginActivity.class, "[SERVICE] Unbind");
        // The two flags are distinct bits, so adding them gives the same value as OR-ing them.
        bindService(new Intent(this, WXService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE + Context.BIND_DEBUG_UNBIND);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatProvider.setTable(PreferenceUtils.getPrefString(this,"phoneNo", ""),this);
        bindXMPPService();
        // Added here and removed in onPause, so onNetChange is called only while this screen is
        // resumed.
        WXBroadcastReceiver.mListeners.add(this);
        // Sets the bar for the current state, because onNetChange fires only when the network
        // changes.
        if (myNetUtil.getNetworkState(this) == myNetUtil.NONE)
            mNetErrorView.setVisibility(View.VISIBLE);
        else
            mNetErrorView.setVisibility(View.GONE);
        count = 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // schoolDB is the same database object as userDB
        userDB.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mXxService != null) {
            mXxService.unRegisterConnectionStatusCallback();
        }
        unbindXMPPService();
        WXBroadcastReceiver.mListeners.remove(this);
    }

    private View mNetErrorView;

    private void init() {
        AQ = new AQuery(this);
        userid = PreferenceUtils.getPrefString(this, "userId", "");
        MydbHelp mdb = new MydbHelp(this);
        userDB = mdb.getWritableDatabase();
        // The table name ends with the saved userId, one table per user; jid is the primary key,
        // so a group can have only one row.
        String sql = "CREATE TABLE IF NOT EXISTS allgroup" 
                + userid +" (jid TEXT PRIMARY KEY, "
                + "name TEXT,pic TEXT, isclose INTEGER )";
        userDB.execSQL(sql);
        schoolDB = mdb.getWritableDatabase();
        mNetErrorView = findViewById(R.id.net_status_bar_top);
        mSwipeListView = (SwipeListView) findViewById(R.id.recent_listview);
        mSwipeListView.setEmptyView(findViewById(R.id.recent_empty));
        mSwipeListView.setAdapter(mRecentChatAdapter);
        mSwipeListView.setSwipeCloseAllItemsWhenMoveList(true);
        mSwipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
        mSwipeListView.setSwipeListViewListener(mSwipeListViewListener);
        fl = (FrameLayout) findViewById(R.id.fl);
        fl.setOnClickListener(this);;
    }

    BaseSwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener() {
        @Override
        public void onClickFrontView(int position) {
            // For a one-to-one chat (chat_tpye 1), fuserId is found by scanning every group listed in
            // allgroup<userId> and querying that group's own table for this jid; the first match
            // wins. If nothing matches or a lookup fails, fuserId stays empty.
            Cursor clickCursor = mRecentChatAdapter.getCursor();
            // The adapter's cursor rows follow the list order, so the clicked position selects the
            // matching row.
            clickCursor.moveToPosition(position);
            final String jid = clickCursor.getString(clickCursor
                    .getColumnIndex("jid"));
            int chatType = clickCursor.getInt(clickCursor
                    .getColumnIndex("chat_tpye"));
            int bodyTyoe = clickCursor.getInt(clickCursor
                    .getColumnIndex("body_tpye"));
            String fuserid = "";
            if(chatType == ChatTypeConstants.CHATTYPE_SOLO){
            	try {
            		MydbHelp dbhelp = new MydbHelp(MessageActivity.this);
					SQLiteDatabase db=dbhelp.getWritableDatabase();
					String[] columns1={"jid"};
					Cursor dcursor1=db.query("allgroup"+userid, columns1, null, null, null, null,null);	            	
					boolean isOk = true;
					while (dcursor1.moveToNext() && isOk) {
						String fuid = dcursor1.getString(0);
						// The part before '@' names the group's own table; for example, the jid
						// abc@host gives the table groupabc.
						String[] tmps = fuid.split("@");
						String uid = tmps[0];
						String selection="jid = ?";
						String[] columns={"jid","name","pic","fuserId"};
						Cursor dcursor = null;
						try {
							// A group whose table does not exist throws here and is skipped, so
							// the scan goes on to the next group.
							dcursor = db.query("group"+uid, columns, selection, new String[]{jid}, null, null,null);
						} catch (Exception e) {e.printStackTrace();
							continue;
						}	            	
						if(dcursor.moveToFirst()){		        	
							dcursor.getString(1);
							dcursor.getString(2);
							fuserid = dcursor.getString(3);
							isOk = false;
						}
						dcursor.close();
					}
					dcursor1.close();
					// This click opens its own connection, so it closes that one and leaves userDB
					// open.
					db.close();
					dbhelp.close();
            	} catch (Exception e) {
					e.printStackTrace();
				}
            }
            L.d("test", "jid="+jid);
            // The full jid becomes the intent's data, and the name without the server goes in the
            // username extra.
            Uri userNameUri = Uri.parse(jid);
            Intent toChatIntent = new Intent(MessageActivity.this, ChatActivity.class);
            toChatIntent.putExtra("chat_type", chatType);
            L.i("startChatACtivity with chatype->:"+chatType);
            toChatIntent.setData(userNameUri);
            toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
                    XMPPHelper.splitJidAndServer(jid));
            toChatIntent.putExtra("title", mRecentChatAdapter.getTitle(position));
            toChatIntent.putExtra("pic", mRecentChatAdapter.getPic(position));
            toChatIntent.putExtra("onzt", jid);
            // Empty for group chats, and for solo chats whose jid was found in no group table.
            toChatIntent.putExtra("fuserId", fuserid);
            startActivity(toChatIntent);
        }

        @Override
        public void onClickBackView(int position) {
            // A tap on the revealed back view only closes the swiped rows and does not open the
            // chat.
            mSwipeListView.closeOpenedItems();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl :
            	L.i("onClick");
            	mSwipeListView.closeOpenedItems();
                break;
        }
        // Runs for every click, so swiped rows close whichever view was tapped.
        mSwipeListView.closeOpenedItems();
    }
    
    /**
     * 点击返回事件，双击后退返回桌面
     */
    private long firstTime;
    @Override
    public void onBackPressed() {
        // Same two-press rule as the profile screen: two presses less than 3000 ms apart open the
        // home screen, and the first press shows a hint.
        if (System.currentTimeMillis() - firstTime < 3000)
        {Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            
        }
        else{
            firstTime = System.currentTimeMillis();
            T.showShort(this, R.string.press_again_backrun);
        }      
    }

    @Override
    public void onNetChange() {
        // A loss of network shows a toast and the error bar; when the network returns, only the
        // bar is hidden.
        if (myNetUtil.getNetworkState(this) == myNetUtil.NONE) {
            T.showShort(this, R.string.net_error_tip);
            mNetErrorView.setVisibility(View.VISIBLE);
        } else {
            mNetErrorView.setVisibility(View.GONE);
            if (mXxService != null) {
                mXxService.isAuthenticated();
            }
        }
    }

    @Override
    public void connectionStatusChanged(int connectedState, String reason) {
        switch (connectedState) {
            default :
                break;
        }
    }

	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status, String flag) {
	}
}
