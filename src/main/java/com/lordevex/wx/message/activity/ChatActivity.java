/*
 * Runs the chat screen for the one peer or group whose JID arrives as the intent's data string,
 * lower-cased. Stored messages for that JID load asynchronously from ChatProvider into a
 * ChatAdapter. Outgoing text, voice, images and collected items go through WXService, which is
 * bound while the window has focus and unbound when it loses focus. For CHATTYPE_GANK chats,
 * onCreate creates a per-group member table, and onAccessComplete fills it from the member-list
 * response. Two flags track the face and "more" panels, and onClick, onTouch and onBackPressed
 * keep them in step with the views.
 */
package com.lordevex.wx.message.activity;

import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.geniusgithub.lazyloaddemo.cache.ImageLoader;
import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.lordevex.network.NetWorkHelper;
import com.lordevex.wx.adapter.ChatAdapter;
import com.lordevex.wx.adapter.FaceAdapter;
import com.lordevex.wx.adapter.FacePageAdeapter;
import com.lordevex.wx.attention.activity.GroupMemberActivity;
import com.lordevex.wx.attention.activity.MemberInfoActvity;
import com.lordevex.wx.imageselect.ImageSelectActivity;
import com.lordevex.wx.service.IConnectionStatusCallback;
import com.lordevex.wx.service.MainActivityCallback;
import com.lordevex.wx.service.WXService;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.ImageTool;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PhotoUtils;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.utils.myNetUtil;
import com.selrelio.view.CirclePageIndicator;
import com.selrelio.view.RecordButton;
import com.selrelio.xlistview.MsgListView;
import com.wx.app.BaseLifeActivity;
import com.wx.app.WXApp;
import com.wx.app.WXBroadcastReceiver;
import com.wx.db.ChatProvider;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseLifeActivity implements View.OnTouchListener, View.OnClickListener, MsgListView.IXListViewListener,
		IConnectionStatusCallback,WXBroadcastReceiver.EventHandler, NetAccess.NetAccessListener{
	/**
	 * Extra key built from the fully qualified class name plus ".username".
	 */
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class
			.getName() + ".username";
	/**
	 * Serves both as the query projection and as the column list given to ChatAdapter, so
	 * reordering it affects both. The names must match the provider's columns exactly as spelled
	 * here, including chat_tpye and body_tpye.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "date", "chat_tpye","body_tpye",
			"from_me", "user_id", "jid", 
			"vread","message", "read" };

	private InputMethodManager mInputMethodManager;
	private MsgListView mMsgListView;
	private ChatAdapter chatAdapter;
	private View mNetErrorView;
	private EditText mChatEditText;
	private Button mSendMsgBtn;
	private Button backBtn;
	private String newImgPath;
	/**
	 * The part of the JID before '@', set in initData and again in onResume. It names the group
	 * member table and is sent as flockId. Because it is static, a second instance overwrites it
	 * until the first resumes.
	 */
	public static String preJID;
	private TextView mTitleNameView;
	/**
	 * Filled from the "title" extra in initView and shown in the title bar.
	 */
	public static String titleName = "";
	private String fuserId,path;
	long currenttime;

	private ContentResolver mContentResolver;
	private WindowManager.LayoutParams mWindowNanagerParams;
	private ContentObserver mContactObserver = new ContactObserver();
	MydbHelp MdbHelp;
	/**
	 * Parameters of the member-list request, rebuilt on each call to HolderChatRoomList.
	 */
	private HashMap<String,Object> date;
	// -----------face------------
	private ImageView mFaceSwitchBtn;// 切换键盘表情按钮
	/**
	 * These two flags mirror the visibility of face_ll and LL_more. Every branch that sets one to
	 * true sets the other to false, or finds it already false, so at most one is true.
	 */
	private boolean isface_llShowing= false;
	private boolean isLL_moreShowing = false;
	private LinearLayout mFaceRoot;// 表情布局
	private ViewPager mFaceViewPager;// 表情选择栏
	private List<String> mFaceMapKeys;
	/**
	 * Follows the face pager's indicator and is used to turn a grid position into an index over
	 * all faces.
	 */
	private int mCurrentPage = 0;// 表情当前页

	private AQuery AQ;
	private File tempFile;
	private String mWithJabberID = null;

	private ImageButton rightBtn;
	
	private AQuery aq = new AQuery(this);
	/**
	 * On connect it keeps the service and registers this activity for status callbacks. If the
	 * service is not authenticated, it logs in with the stored "account" and "password"
	 * preferences, which default to empty strings.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((WXService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(ChatActivity.this);
			if (!mXxService.isAuthenticated()) {
				String usr = PreferenceUtils.getPrefString(ChatActivity.this,"account", "");
				String password = PreferenceUtils.getPrefString(ChatActivity.this,
						"password", "");
				mXxService.Login(usr, password);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}

	};
	private WXService mXxService;
	private boolean isChatWindowAdapterHavingbeingSet = false;
	/**
	 * Only a default; initData replaces it with the "chat_type" extra, which also defaults to
	 * CHATTYPE_GANK.
	 */
	private int chattype = ChatTypeConstants.CHATTYPE_GANK;
	private int bodyType = ChatTypeConstants.MESSAGE_TEXT;
	private ImageView mShowVioceBtn;
	private boolean isVoice = false;
	private RecordButton mRecordButton;
	private boolean isDbhaveMemberDate=false;
	/**
	 * Counts member-list retries after null responses. The post-increment test in onAccessComplete
	 * passes at 0 and 1 and fails from 2 on.
	 */
	private int memberRetries = 0;
	/**
	 * initData must run before initView, because initView reads chattype to decide whether
	 * right_btn shows. initFacePage comes after initView, because it uses the pager and face root
	 * that initView looks up. On the group path the member table is created before the request,
	 * since onAccessComplete replaces rows into it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initData();
		initView();
		initFacePage();
		if(chattype==ChatTypeConstants.CHATTYPE_GANK){
			// The table name comes from groupTable, so a preJID of abc gives the quoted identifier
			// "groupabc".
			String sql = "CREATE TABLE IF NOT EXISTS " + groupTable(preJID) + "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "jid TEXT not null , "
			+ "name TEXT not null,"
			+ "pic TEXT, "
			+ "fname TEXT, "
			+ "fuserId TEXT, "
			+ "userType TEXT, "
			+ "groupid INTEGER )";
			MdbHelp = new MydbHelp(this);
			SQLiteDatabase db = MdbHelp.getWritableDatabase();
			db.execSQL(sql);
			db.close();
			MdbHelp.close();
			// The query runs asynchronously, so chatAdapter stays null until onQueryComplete runs.
			setChatWindowAdapter();
			HolderChatRoomList();
		}else {
			setChatWindowAdapter();
			isChatWindowAdapterHavingbeingSet = true;
		}
	}
	/**
	 * Re-derives mWithJabberID and preJID from the intent, which restores the static preJID if
	 * another instance changed it. It also joins the network-change listeners, and onPause removes
	 * it again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mWithJabberID = this.getIntent().getDataString().toLowerCase();
		preJID = mWithJabberID.split("@")[0];
		WXBroadcastReceiver.mListeners.add(this);
	}
	/**
	 * 群聊时请求群成员列表
	 */
	public void HolderChatRoomList() {
		if(chattype==ChatTypeConstants.CHATTYPE_GANK){
			try {
				// Posts only when a network is available: page size 1000 and this group's flockId,
				// tagged "HolderChatRoomList". The reply reaches onAccessComplete. Any exception
				// hides the test_listview view.
				if(NetWorkHelper.isWifiandMobileNet(this)){
					date=new HashMap<String, Object>();
					date.put("pageSize", 1000);
					date.put("flockId", preJID);
					NetAccess.requestByPost(ChatActivity.this, "http://chat.example/app/fuserserver/getPassFUser", ChatActivity.this, date, null, "HolderChatRoomList", false);
				}
			} catch (Exception e) {
				AQ.id(R.id.test_listview).visibility(View.INVISIBLE);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Stops network-change events while paused and closes the helper if one was created.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		WXBroadcastReceiver.mListeners.remove(this);
		if(MdbHelp != null){
			MdbHelp.close();
		}
	}
	/**
	 * Prefixes "group", doubles every embedded double quote and wraps the whole in quotes, so
	 * SQLite reads it as one quoted identifier. For example, a"b becomes "groupa""b".
	 */
	private static String groupTable(String jid) {
		return "\"group" + jid.replace("\"", "\"\"") + "\"";
	}
/**
 * Sets vread to 1 on the provider row with this _id.
 */
private void markVoice(String id){
	ContentValues values = new ContentValues();
	values.put("vread", 1);
	mContentResolver.update(ChatProvider.CONTENT_URI,values, "_id=?",new String[]{id+""});
}
	/**
	 * An IllegalArgumentException from an unbound connection is caught and logged, so an extra
	 * call does not crash.
	 */
	private void unbindXMPPService() {
		try {
			// unbindService does not call onServiceDisconnected: drop the callback here, the next
			// bind registers it again.
			if (mXxService != null) {
				mXxService.unRegisterConnectionStatusCallback();
			}
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	/**
	 * The JID travels as the intent data. BIND_AUTO_CREATE creates the service if it is not
	 * already running.
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, WXService.class);
		mServiceIntent.setData(Uri.parse(mWithJabberID));
		bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only while the window still has focus, since losing focus already unbinds through
	 * onWindowFocusChanged.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (hasWindowFocus()) {
			unbindXMPPService();
		}
		// Every voice id the adapter recorded as listened to is written back as vread=1. The main
		// activity's callback is then told that unread counts changed.
		List<Integer> readVoiceIds = chatAdapter.getHasReadvoiceId();
		for(int id:readVoiceIds){
			markVoice(id+"");
		}
		if (mainActivityCallback != null) {
			mainActivityCallback.unReadChanged();
		}
		chatAdapter.getHasReadvoiceId().clear();
		getContentResolver().unregisterContentObserver(mContactObserver);
	}

	/**
	 * Binding follows focus. Each gain binds again and re-registers the status callback in
	 * onServiceConnected, and each loss unbinds.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			bindXMPPService();
		else
			unbindXMPPService();
	}

	/**
	 * Reads the intent extras. body_type defaults to MESSAGE_TEXT and chat_type to CHATTYPE_GANK.
	 */
	private void initData() {
		AQ = new AQuery(this);
		fuserId=getIntent().getStringExtra("fuserId");
		mContentResolver = getContentResolver();
		bodyType = getIntent().getIntExtra("body_type", ChatTypeConstants.MESSAGE_TEXT);
		chattype = getIntent().getIntExtra("chat_type", ChatTypeConstants.CHATTYPE_GANK);
		mWithJabberID = this.getIntent().getDataString().toLowerCase();
		preJID = mWithJabberID.split("@")[0];
		
		// The keys are copied into a list; getGridView pairs the key at an index with the face
		// map's values-array entry at the same index.
		Set<String> keySet = WXApp.getInstance().getFaceMap().keySet();
		mFaceMapKeys = new ArrayList<String>();
		mFaceMapKeys.addAll(keySet);
        tempFile=new File(FileUtil.getChatSendImg(this));
	}

	
	/**
	 * AsyncQueryHandler runs the jid=? query off the main thread and delivers the cursor to
	 * onQueryComplete on the thread that created the handler.
	 */
	private void setChatWindowAdapter() {
		String selection = "jid=?";
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(
				getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				L.i("query", "onQueryComplete");
				chatAdapter = new ChatAdapter(ChatActivity.this, cursor,
						PROJECTION_FROM,mMsgListView);
				
				mMsgListView.setAdapter(chatAdapter);
				// Selecting the row count scrolls the list to the newest message.
				mMsgListView.setSelection(chatAdapter.getCount());
			}
		};
		queryHandler.startQuery(0, null, ChatProvider.CONTENT_URI, PROJECTION_FROM,
				selection, new String[] { mWithJabberID }, null);
	}

	/**
	 * right_btn is made visible only for CHATTYPE_GANK, but its click listener is set for every
	 * chat type, and onClick picks the target by type.
	 */
	private void initView() {
		aq.id(R.id.LL_more).clicked(this);
		
		aq.id(R.id.btn_showVoice).clicked(this);

		aq.id(R.id.send_exprestion).clicked(this);
		aq.id(R.id.send_image).clicked(this);
		aq.id(R.id.send_image_camera).clicked(this);
		aq.id(R.id.send_collection).clicked(this);
		aq.id(R.id.reback_btn).clicked(this);
		if (chattype == ChatTypeConstants.CHATTYPE_GANK) {
			aq.id(R.id.right_btn).visible();
		}
		rightBtn =  (ImageButton) findViewById(R.id.right_btn);
		rightBtn.setOnClickListener(this);
		mNetErrorView = findViewById(R.id.net_status_bar_top);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mWindowNanagerParams = getWindow().getAttributes();
		mMsgListView = (MsgListView) findViewById(R.id.msg_listView);
		mMsgListView.setOnTouchListener(this);
		mMsgListView.setPullLoadEnable(false);
		mMsgListView.setXListViewListener(this);
		mSendMsgBtn = (Button) findViewById(R.id.send);
		mShowVioceBtn = (ImageView) findViewById(R.id.btn_showVoice);
		mFaceSwitchBtn = (ImageView) findViewById(R.id.btn_sendMore);
		mChatEditText = (EditText) findViewById(R.id.input);
		mFaceRoot = (LinearLayout) findViewById(R.id.face_ll);
		mFaceViewPager = (ViewPager) findViewById(R.id.face_pager);
	
		// 点击edittext，关闭表情面板
		mChatEditText.setOnTouchListener(this);

		mTitleNameView = (TextView) findViewById(R.id.ivTitleName);
		titleName = getIntent().getStringExtra("title");

		mTitleNameView.setText(titleName);
		// 聊天标题的焦点开启！
		mTitleNameView.requestFocus();
		// Keeps the send button enabled only while the input holds at least one character.
		mChatEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mSendMsgBtn.setEnabled(true);
				} else {
					mSendMsgBtn.setEnabled(false);
				}
			}
		});

		mFaceSwitchBtn.setOnClickListener(this);
		mSendMsgBtn.setOnClickListener(this);
		mShowVioceBtn.setOnClickListener(this);
		mRecordButton = (RecordButton) findViewById(R.id.btn_recordVoice);
		// Creates the recording directory before any recording, so the RecordButton has somewhere
		// to save.
		File file = new File(FileUtil.RECORD_ROOT_PATH);
		file.mkdirs();
		// The voice body is "<seconds>@<Base64 of the audio file>"; a 5-second clip gives "5@"
		// followed by the encoding. Nothing is sent while the service is unbound. A null path
		// shows a failure toast instead.
		mRecordButton.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			
			@Override
			public void onFinishedRecord(String audioPath, int voiceTime) {
				L.i("voice", "the voice time："+voiceTime+",save to :"+audioPath);
				if(audioPath != null){
					if(mXxService != null){

						String voiceBase64 = org.jivesoftware.smack.util.Base64.encodeFromFile(audioPath);
						mXxService.sendMessage(mWithJabberID, voiceTime+"@"+voiceBase64,chattype,ChatTypeConstants.MESSAGE_VOICE);
						if (!mXxService.isAuthenticated()) {
							T.showShort(ChatActivity.this, "消息已经保存随后发送");
						}
					}
				}else{
					Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Pull-down only ends the refresh animation; it loads no older messages.
	 */
	@Override
	public void onRefresh() {// 下拉刷新
		L.i("query", "mMsgListView.stopRefresh();");
		mMsgListView.stopRefresh();
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Static, so it outlives any one instance. registerMainActivityCallback sets it, and onDestroy
	 * notifies it.
	 */
	static MainActivityCallback mainActivityCallback;

	public static void registerMainActivityCallback(
			MainActivityCallback mainActivityCallback) {
		ChatActivity.mainActivityCallback = mainActivityCallback;
	}

	@Override
	public void onClick(View v) {
		L.i("onClick", "isLL_moreShowing:"+isLL_moreShowing+",isface_llShowing:"+isface_llShowing);
		switch (v.getId()) {
		// Marks every message with this JID as read (read=1) through the provider URI, then
		// finishes. onBackPressed ends the same way.
		case R.id.reback_btn:
			Uri rowuri = Uri.parse("content://com.wx.provider.Chats/"
					+ ChatProvider.TABLE_NAME);
			ContentValues values1 = new ContentValues();
			values1.put("read", 1);
			getContentResolver().update(rowuri, values1, "jid=?",new String[] { mWithJabberID });
			finish();
			break;
		// Each branch tests chattype on its own. For CHATTYPE_SOLO and CHATTYPE_ONZT the extra is
		// the JID before '@', so abc@host gives abc.
		case R.id.right_btn:
			if(chattype == ChatTypeConstants.CHATTYPE_GANK){
				IntentUtil.start_activity(this, GroupMemberActivity.class, new BasicNameValuePair(
						"jid", preJID),new BasicNameValuePair("flockid", mWithJabberID));
			}
			if(chattype == ChatTypeConstants.CHATTYPE_SOLO){//单聊查看资料
				IntentUtil.start_activity(this, MemberInfoActvity.class, 
						new BasicNameValuePair(
						"jid", mWithJabberID),
						new BasicNameValuePair("phoneNo", mWithJabberID.substring(0, mWithJabberID.indexOf("@"))),
						new BasicNameValuePair("fuserId", fuserId));
			}
			if(chattype == ChatTypeConstants.CHATTYPE_SCHOOL){
				Intent i = new Intent();
				i.putExtra("isComeFromChat", true);
				i.setClass(this, SchoolDetailInfoActivity.class);
				startActivity(i);
			}
			if(chattype == ChatTypeConstants.CHATTYPE_ONZT){
				Intent i = new Intent();
				i.putExtra("onzt", mWithJabberID.substring(0, mWithJabberID.indexOf("@")));
				i.setClass(this, SchoolDetailInfoActivity.class);
				startActivity(i);
			}
			break;
		case R.id.btn_showVoice:
			if (isVoice) {
				aq.id(R.id.input).visible();
				mChatEditText.requestFocus();
				mInputMethodManager.showSoftInput(mChatEditText, 0);
				aq.id(R.id.btn_recordVoice).gone();
				aq.id(R.id.btn_showVoice).image(R.drawable.chat_voice_selector);
				aq.id(R.id.send).visible();
				isVoice=false;
			}else {
				mInputMethodManager.hideSoftInputFromWindow(
						mChatEditText.getWindowToken(), 0); 
				// The sleep runs on the UI thread and blocks it for 80 ms.
				try {
					Thread.sleep(80);//隐藏键盘时设置延时！
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				aq.id(R.id.input).gone();
				aq.id(R.id.send).gone();
				aq.id(R.id.btn_recordVoice).visible();
				aq.id(R.id.btn_showVoice).image(R.drawable.aio_keyboard);
				isVoice = true;
			}
			// Both panels are closed whichever way voice mode was toggled.
			if(isLL_moreShowing || isface_llShowing){
				aq.id(R.id.LL_more).gone();
				aq.id(R.id.face_ll).gone();
				isface_llShowing = false ;
				isLL_moreShowing = false ;
			}
			break;
		// Hides the keyboard first. If the face panel is open, it switches to the more panel and
		// stops there.
		case R.id.btn_sendMore:
		mInputMethodManager.hideSoftInputFromWindow(
				mChatEditText.getWindowToken(), 0);
			if(isface_llShowing){// 如果表情被开启的话，就要隐藏掉，同时把更多那个显示出来！
				aq.id(R.id.face_ll).gone();
				aq.id(R.id.LL_more).visible();
				isface_llShowing = false ;
				isLL_moreShowing = true ;
				break;
			}
			// Pressing again while the more panel is open leaves it open; the panel is hidden from
			// onTouch or onBackPressed instead.
			if (!isLL_moreShowing) {
				aq.id(R.id.LL_more).visible();
				isLL_moreShowing = true ;
			} 
			// Opening the more panel also leaves voice mode and brings the text input back.
			if (isVoice){
				aq.id(R.id.input).visible();
				aq.id(R.id.btn_recordVoice).gone();
				aq.id(R.id.btn_showVoice).image(R.drawable.chat_voice_selector);
				aq.id(R.id.send).visible();
				isVoice = false;
			}
			break;
		case R.id.send:
			sendMessageIfNotNull();
			break;
		// Opens the face panel in place of the more panel.
		case R.id.send_exprestion:
			aq.id(R.id.LL_more).gone();
			aq.id(R.id.face_ll).visible();
			isface_llShowing = true ;
			isLL_moreShowing = false ;
			break;
		// The returned path is kept in newImgPath and read back under REQUEST_TAKE_PICTURE in
		// onActivityResult.
		case R.id.send_image_camera://拍照
			newImgPath=PhotoUtils.takePicture(this);
			break;
		// path is set here and later reused as the prefix of the temporary file in sendLocalImage.
		// The picker's result arrives under request code 3.
		case R.id.send_image://图片
			path = FileUtil.CHAT_IMG_ROOT_PATH;
			File file = new File(path);
			file.mkdirs();
			startActivityForResult(new Intent(this,ImageSelectActivity.class),3);
			break;
		// The result's "message" extra is sent as MESSAGE_JSON under request code 4.
		case R.id.send_collection:
			startActivityForResult(new Intent(this, MyCollection.class), 4);
			break;

		default:
			break;

		}
	}
	/**
	 * Each selected image is handled in turn. The current time is stored under "chat_image", and a
	 * reduced copy is written to path+"temp". The body sent is "<original path>@@<Base64 of the
	 * temp file>", and the temp file is then deleted. Two selected images therefore give two
	 * messages, which reuse the same temp file name one after the other.
	 */
	private void sendLocalImage(ArrayList<String> lists){
			for(int i=0;i<lists.size();i++){
				String phonePath=lists.get(i);
				long currenttime= System.currentTimeMillis();
				L.i("img", "start img time："+currenttime);
				PreferenceUtils.setSettingLong(this, "chat_image", currenttime);
				if(mXxService != null){
					Bitmap bm = ImageTool.getSmallBitmap(phonePath);
					try {
						ImageTool.saveFile(bm, path+"temp");
					} catch (IOException e) {
						e.printStackTrace();
					}
					mXxService.sendMessage(mWithJabberID, phonePath+"@@"+Base64.encodeFromFile(path+"temp"),chattype, ChatTypeConstants.MESSAGE_IMG);
					File f = new File(path+"temp");
					if(f.exists()){
						f.delete();
						L.e("file", "delete success!");
					}
					if (!mXxService.isAuthenticated()) {
						T.showShort(ChatActivity.this, "消息已经保存随后发送");
					}
				}
				// path is reset on every pass, so each image writes its temp file under
				// CHAT_IMG_ROOT_PATH.
				path = FileUtil.CHAT_IMG_ROOT_PATH;
				mChatEditText.setText(null);
				mSendMsgBtn.setEnabled(false);
			}
		
	}
	
	/**
	 * Dispatches on the request code. Cases 1, REQUEST_TAKE_PICTURE and 3 send images, and case 4
	 * sends a collected item.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1://发送本地图片
            Log.i("test", "11111");
            if (resultCode == RESULT_OK) {
                // Resolves the content URI to a file path through the MediaStore DATA column of
                // the first cursor row.
                Uri uri = data.getData();       
                Log.e("uri", uri.toString());                             
                String[] proj = { MediaStore.Images.Media.DATA };     
                @SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(uri, proj, null, null, null);      
                int actual_image_column_index = cursor       
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);      
                //将光标移至开头                     
                cursor.moveToFirst();       
                //根据索引值获取图片路径                     
                String img_path = cursor.getString(actual_image_column_index);    
                try {
					Bitmap bm = ImageLoader.decodeFile(new File(img_path));
					ImageTool.saveFile(bm, path);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
                
                // From here it matches sendLocalImage: a reduced temp copy is Base64-encoded, sent
                // and then deleted.
                if(mXxService != null){
					Bitmap bm = ImageTool.getSmallBitmap(img_path);
					try {
						ImageTool.saveFile(bm, path+"temp");
					} catch (IOException e) {
						e.printStackTrace();
					}
					mXxService.sendMessage(mWithJabberID, img_path+"@@"+Base64.encodeFromFile(path+"temp"),chattype, ChatTypeConstants.MESSAGE_IMG);
					File f = new File(path+"temp");
					if(f.exists()){
						f.delete();
						L.e("file", "delete success!");
					}
					if (!mXxService.isAuthenticated()) {
						T.showShort(ChatActivity.this, "消息已经保存随后发送");
					}
				}
    			mChatEditText.setText(null);
    			mSendMsgBtn.setEnabled(false);
            }  
			break;
		case PhotoUtils.REQUEST_TAKE_PICTURE://发送现场拍的照片
			Log.i("test", "222222");
			if (resultCode == RESULT_OK) {  
			
				try {
					// The camera image is encoded straight from the bitmap, with no temp file. Any
					// exception is logged, and the input is cleared either way.
					Bitmap b = ImageTool.getimage(newImgPath);
					if(mXxService != null){
						PreferenceUtils.setSettingLong(this, "chat_image", System.currentTimeMillis());
						mXxService.sendMessage(mWithJabberID, newImgPath+"@@"+ImageTool.bitmapToBase64(b),chattype, ChatTypeConstants.MESSAGE_IMG);
						if (!mXxService.isAuthenticated()) {
							T.showShort(ChatActivity.this, "消息已经保存随后发送");
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}  
				mChatEditText.setText(null);
    			mSendMsgBtn.setEnabled(false);
    			Log.i("test", "send!");
			}else {
				Log.i("test", "data==null");
			}
			break;
		case 3:
			if(data!=null){
				final ArrayList<String> lists= (ArrayList<String>) data.getSerializableExtra("list");
				// Sending runs 100 ms later on this thread's looper, after onActivityResult has
				// returned.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						sendLocalImage(lists);
					}
				}, 100);
				Log.e("path", "list:"+lists.size());
			}
			break;
		// Needs both a result intent and a bound service; otherwise the item is dropped.
		case 4://发送收藏的课程
			if(data!=null&&mXxService != null){
				mXxService.sendMessage(mWithJabberID, data.getStringExtra("message"),chattype, ChatTypeConstants.MESSAGE_JSON);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Text of 600 or more characters is refused with a toast and stays in the input. Lengths 1 to
	 * 599 are sent with the body type from the intent. For example, 600 characters are refused and
	 * 599 are sent.
	 */
	private void sendMessageIfNotNull() {
		if (mChatEditText.getText().length() >=600) {
		   T.showShort(this, "单次发送字数不得超过600字");
		}else if (mChatEditText.getText().length() >= 1) {
			if(mXxService != null){
				mXxService.sendMessage(mWithJabberID,
						mChatEditText.getText().toString(),chattype, bodyType);
				if (!mXxService.isAuthenticated()) {
					T.showShort(this, "消息已经保存随后发送");
				}
			}
			mChatEditText.setText(null);
			mSendMsgBtn.setEnabled(false);
		}
	}

	/**
	 * Touching the list also hides the keyboard; touching the input only closes the panels.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.msg_listView:// 点击消息框，面板隐藏
			mInputMethodManager.hideSoftInputFromWindow(
					mChatEditText.getWindowToken(), 0);
			mFaceRoot.setVisibility(View.GONE);
			aq.id(R.id.LL_more).gone();
			isface_llShowing = false;
			isLL_moreShowing = false;
			break;
		case R.id.input:
			mFaceRoot.setVisibility(View.GONE);
			aq.id(R.id.LL_more).gone();
			isface_llShowing = false;
			isLL_moreShowing = false;
			break;
		}
		// Returning false leaves the touch unconsumed, so the list still scrolls and the input
		// still takes focus.
		return false;
	}
	
	/**
	 * Builds six face pages, one GridView per page index, behind a circle indicator. The face
	 * panel starts hidden.
	 */
	private void initFacePage() {
		List<View> lv = new ArrayList<View>();
		for (int i = 0; i < 6; i++) {
			lv.add(getGridView(i));
		}
		FacePageAdeapter adapter = new FacePageAdeapter(lv);
		mFaceViewPager.setAdapter(adapter);
		mFaceViewPager.setCurrentItem(mCurrentPage);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(mFaceViewPager);
		adapter.notifyDataSetChanged();
		mFaceRoot.setVisibility(View.GONE);
		// mCurrentPage must follow the indicator, since a face's global index is computed from it.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * 生成GridView
	 */
	private GridView getGridView(int i) {
		// Seven columns per page. Each FaceAdapter is given its page index.
		GridView gv = new GridView(this);
		gv.setNumColumns(7);
		// 透明的选择器，屏蔽点击效果
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(1);
		gv.setVerticalSpacing(1);
		gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceAdapter(this, i));
		// Consumes ACTION_MOVE so the grid itself does not scroll; other actions pass through.
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == WXApp.NUM) {// 点击删除操作(是删除图文并混排最后一个字符，而不是表情)
					int selection = mChatEditText.getSelectionStart();// 获取光标位置
					String text = mChatEditText.getText().toString();
					// text.substring(selection - 1) runs to the end of the text. It equals "]"
					// only when the cursor is at the end and the text ends with ']'. Only in that
					// case is the span from the last '[' removed. For example, "hi[x]" with the
					// cursor at 5 deletes positions 2 to 5 and leaves "hi".
					if (selection > 0) {
						String text2 = text.substring(selection - 1);
						if ("]".equals(text2)) { // 表情文字的末尾为"]",即删除表情文字
							int start = text.lastIndexOf("["); // 获取最后一个"["
							int end = selection;
							if (start >= 0) {
								mChatEditText.getText().delete(start, end);// 删除表情文字
								return;
							}
						}
						mChatEditText.getText()
								.delete(selection - 1, selection); // 删除末尾字符
					}
				} else { // 点击文字或图片时
					// With NUM cells per page, page 2, position 3 gives index 2*NUM+3 into both
					// the values array and mFaceMapKeys.
					int count = mCurrentPage * WXApp.NUM + position; // 计算在所有表情中的位置
					// 获取表情图片
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
							(Integer) WXApp.getInstance().getFaceMap().values().toArray()[count]);
					// Scales the face to 40 by 40 pixels. An 80 by 60 bitmap gets a width scale of
					// 0.5 and a height scale of about 0.667.
					if (bitmap != null) {
						int rawHeigh = bitmap.getHeight();
						int rawWidth = bitmap.getWidth();
						int newHeight = 40;
						int newWidth = 40;
						// 计算缩放因子
						float heightScale = ((float) newHeight) / rawHeigh;
						float widthScale = ((float) newWidth) / rawWidth;
						// 新建立矩阵
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);
						// 设置图片缩放后的图片
						Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
								rawWidth, rawHeigh, matrix, true);
						ImageSpan imageSpan = new ImageSpan(ChatActivity.this,newBitmap);
						// The span covers the key from its '[' through its ']'. The text stays the
						// key, so the sent message carries the key. The result is appended at the
						// end, not at the cursor.
						String emojiStr = mFaceMapKeys.get(count);
						SpannableString spannableString = new SpannableString(emojiStr);
						// 用ImageSpan对象替换掉你原来输入的那个字符
						spannableString.setSpan(imageSpan, 
								emojiStr.indexOf('['),
								emojiStr.indexOf(']') + 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mChatEditText.append(spannableString);
					} else {
						// 将图片转变成文本
						String ori = mChatEditText.getText().toString();
						int index = mChatEditText.getSelectionStart();
						StringBuilder stringBuilder = new StringBuilder(ori);
						// If the bitmap cannot be decoded, the key is inserted as plain text at
						// the cursor, and the cursor moves past it.
						stringBuilder.insert(index, mFaceMapKeys.get(count));
						mChatEditText.setText(stringBuilder.toString());
						mChatEditText.setSelection(index+mFaceMapKeys.get(count).length());
					}
				}
			}

		});
		return gv;
	}
	
	/**
	 * Returns a listener that blocks drag gestures inside a face grid.
	 */
	private View.OnTouchListener forbidenScroll() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * The first press closes the more panel. A press with the face panel open returns to the more
	 * panel, so leaving from the face panel takes three presses. Only with both panels closed are
	 * messages marked read and the activity finished.
	 */
	@Override
	
	public void onBackPressed() {
		if(isLL_moreShowing){
			aq.id(R.id.LL_more).gone();
			isLL_moreShowing = false ;
			isface_llShowing = false ;
			L.i("onClick", "the moreShowing is being gong! 1");
			return;
		}
		if(isface_llShowing){
			aq.id(R.id.LL_more).visible();
			aq.id(R.id.face_ll).gone();
			isLL_moreShowing = true ;
			isface_llShowing = false ;
			L.i("onClick", "the moreShowing is being gong! 2");
			return;
		}
		Uri rowuri = Uri.parse("content://com.wx.provider.Chats/"
				+ ChatProvider.TABLE_NAME);
		ContentValues values1 = new ContentValues();
		values1.put("read", 1);
		getContentResolver().update(rowuri, values1, "jid=?",
				new String[] { mWithJabberID });
		finish();
		L.i("onClick", "the moreShowing is being gong! 3");
		return;
	}
	/**
	 * Its Handler binds to the looper of the thread that builds the activity. onChange only logs
	 * the selfChange flag.
	 */
	private class ContactObserver extends ContentObserver {
		public ContactObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			L.d("ContactObserver.onChange: " + selfChange);
		}
	}
	
	
	/**
	 * Connection status changes are accepted and ignored.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		
	}
	@Override
	public void onNetChange() {
		// The error bar shows only when the state is 0. Otherwise the bar hides and the service,
		// once connected, logs in again if needed.
		if (myNetUtil.getNetworkState(this) == myNetUtil.NONE) {
			T.showShort(this, R.string.net_error_tip);
			mNetErrorView.setVisibility(View.VISIBLE);
		} else {
			mNetErrorView.setVisibility(View.GONE);
			if (mXxService != null && !mXxService.isAuthenticated()) {
				String usr = PreferenceUtils.getPrefString(this, "account", "");
				String password = PreferenceUtils.getPrefString(this, "password", "");
				mXxService.Login(usr, password);
			}
		}
	}
	/**
	 * Handles any NetAccess reply to this listener; the flag is not checked.
	 */
	@Override
	public void onAccessComplete(String url, String object, AjaxStatus status,
			String flag) {
		if(object!=null){
			try {
				//Json的解析类
				JSONObject jsonObject = new JSONObject(object);
				// Expects {"success":true,"date":[...]}, where each element has phoneNo,
				// userFName, fuserId, userType and userPic.
				if(jsonObject.getBoolean("success")){
					JSONArray jsonArray=jsonObject.getJSONArray("date");
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jo =jsonArray.getJSONObject(i);
						ContentValues values = new ContentValues();
						// Member JIDs are built as phoneNo + "@" + ChatTypeConstants.SOLO.
						String jid= jo.getString("phoneNo")+"@"+ChatTypeConstants.SOLO;
						String userFName=jo.getString("userFName");
						// _id is the array position plus one, so replace overwrites rows by
						// position. A later, shorter list leaves the earlier rows at higher ids in
						// place. SQLite column names are case-insensitive, so "usertype" matches
						// the userType column.
						values.put("_id", i+1);
						values.put("fuserId", jo.getString("fuserId"));
						values.put("usertype", jo.getString("userType"));
						values.put("name", userFName);
						values.put("jid", jid);
						values.put("pic", jo.getString("userPic"));
						// The database is opened and closed once per member. A JSONException stops
						// the loop, but rows already written stay.
						MdbHelp = new MydbHelp(this);
						SQLiteDatabase db = MdbHelp.getWritableDatabase();
						db.replace(groupTable(preJID), null, values);
						db.close();
						MdbHelp.close();
						// Refreshes the chat list after each member row, so the adapter can read
						// the new data.
						chatAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				Log.e("JSON", e.getMessage());
			}
		}else if(memberRetries++ < 2){
			// A null response body sends the member request again, at most twice.
			HolderChatRoomList();
		}
		
	}
}
