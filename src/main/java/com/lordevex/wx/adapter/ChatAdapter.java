/*
 * Binds chat-history rows from a cursor to left (received) or right (sent) bubble views. Each row
 * is drawn as plain text, a system time note, a voice clip, an image, HTML or a JSON article card,
 * chosen by its stored body type. getView copies each row's columns into instance fields and
 * resolves the sender's name and picture from a per-group member table or from the launching
 * Intent. It then shows and wires the matching sub-views. Voice clips are downloaded by VoiceAT
 * when missing and played through one MediaPlayer whose state (mp, isPlaying, oldPath, isdowning)
 * every row's click listener shares.
 */
package com.lordevex.wx.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.geniusgithub.lazyloaddemo.cache.ImageLoader;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.attention.activity.MemberInfoActvity;
import com.lordevex.wx.message.activity.ChatActivity;
import com.lordevex.wx.message.activity.WebActivity;
import com.lordevex.wx.study.activity.Pxk_DetailActivity;
import com.lordevex.wx.utils.DialogUtil;
import com.lordevex.wx.utils.FileUtil;
import com.lordevex.wx.utils.IntentUtil;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.utils.TimeUtil;
import com.lordevex.wx.utils.XMPPHelper;
import com.lordevex.wx.view.RoundAngleImageView;
import com.selrelio.quickaction.ActionItem;
import com.selrelio.quickaction.QuickAction;
import com.selrelio.view.ImageBrowserActivity;
import com.selrelio.xlistview.MsgListView;
import com.wx.db.ChatProvider;
import com.wx.db.MydbHelp;
import com.wx.smack.ChatTypeConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 聊天记录适配器
 */
public class ChatAdapter extends SimpleCursorAdapter {

	private Activity mContext;
	private LayoutInflater mInflater;
	private ContentResolver mContentResolver;
	private static final int DELAY_NEWMSG = 1000;
	/**
	 * One player shared by all voice rows; it is replaced both in row click handlers and in
	 * VoiceAT.onPostExecute, so only the latest clip is reachable for stopping.
	 */
	private MediaPlayer mp;
	/**
	 * Path of the last clip started; a tap whose path equals it while isPlaying is true only stops
	 * playback instead of restarting the same clip.
	 */
	private String oldPath = "我失控";
	private boolean isPlaying = false;
	/**
	 * Set before a VoiceAT download starts and cleared after the copy finishes or playback fails,
	 * so at most one download runs; a tap on another missing clip meanwhile takes the play branch
	 * instead.
	 */
	private boolean isdowning = false;
	/**
	 * Row _id values of received voice clips tapped while this adapter lives; they hide the unread
	 * dot even though the row's vread column is unchanged.
	 */
	private List<Integer>hasReadvoiceId;
	/**
	 * Progress bars of tapped clips; every tap hides all of them so only the newest clip shows a
	 * spinner, and the list is emptied when a tap stops the clip already playing.
	 */
	private List<ProgressBar> voicebpList;
	/**
	 * Parsed HTML keyed by the raw message text, so identical messages share one parse and
	 * redrawing a row does not parse again.
	 */
	private Map<String, Spanned> htmlSpans = new HashMap<String, Spanned>();
	MydbHelp dbhelp;
	SQLiteDatabase menbersdb;
	/**
	 * Per-row values that each getView call overwrites from the cursor; listeners capture final
	 * copies because these fields change as other rows are drawn.
	 */
	String userName = "";
	String jid = "";
	String fuserid="";
	String userpic="";
	long dateMilliseconds = 0;
	int _id = 0;
	String message = null;
	int come = 0;// 判断是否是自己发的
	private String userid;
	boolean from_me = false;
	int delivery_status = 0;
	int bodyType = 0;
	private JSONObject root;
	private JSONArray data;
	private JSONObject item;
	private String mTitle;
	private String mpic;
	MsgListView mMsgListView;
	AQuery aq;
	private ImageLoader imageLoader;
	private Map<String, Object> user;
	private List<Map<String, Object>> userlist;
	private ImageOptions options;
	private int voiceReadStatus;
	private String vioceTime;
	/**
	 * Re-read from the Activity's Intent on every getView, defaulting to CHATTYPE_GANK.
	 */
	int chatType = ChatTypeConstants.CHATTYPE_GANK;
	public void setHasReadvoiceId(List<Integer> hasReadvoiceId) {
		this.hasReadvoiceId = hasReadvoiceId;
	}

	public List<Integer> getHasReadvoiceId() {
		return hasReadvoiceId;
	}
	private String murl;
	/**
	 * getView is overridden, so the layout id 0 and null target ids given to the superclass are
	 * not used for binding; mContext keeps the Activity for starting activities and reading its
	 * Intent.
	 */
	public ChatAdapter(Activity context, Cursor cursor, String[] from,
			MsgListView mLv) {
		super(context.getApplicationContext(), 0, cursor, from, null);
		mContext = context;
		mMsgListView = mLv;
		aq = new AQuery(mContext);
		mInflater = LayoutInflater.from(context);
		mContentResolver = context.getContentResolver();
		imageLoader = new ImageLoader(mContext);
		hasReadvoiceId=new ArrayList<Integer>();
		voicebpList=new ArrayList<ProgressBar>();
		// Options for received avatars: a default drawable shown while loading and on failure,
		// with corners rounded to 24.
		options = new ImageOptions();
		options.fallback = R.drawable.default_load;
		options.preset= BitmapFactory.decodeResource(
				mContext.getResources(),
				R.drawable.default_load);
    	options.round=24;
		
	}
	
	
	
	

	@Override
	/**
	 * 获取View的主方法
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// If moveToPosition fails, every field keeps the previous row's values and that row is
		// drawn again.
		Cursor cursor = getCursor();
		if (cursor.moveToPosition(position)) {
			L.d("cursor","通过 position 获取 对应的每条结果集:"+position);
			dateMilliseconds = cursor.getLong(cursor
					.getColumnIndex("date"));
			_id = cursor.getInt(cursor
					.getColumnIndex("_id"));
			jid = cursor.getString(cursor
					.getColumnIndex("jid"));
			message = cursor.getString(cursor
					.getColumnIndex("message"));
			come = cursor.getInt(cursor
					.getColumnIndex("from_me"));
			// Only a from_me value of exactly 1 counts as sent by this user.
			from_me = (come == 1);
			userid = cursor.getString(cursor
					.getColumnIndex("user_id"));
			delivery_status = cursor.getInt(cursor
					.getColumnIndex("read"));
			bodyType=cursor
					.getInt(cursor
							.getColumnIndex("body_tpye"));
			voiceReadStatus=cursor.getInt(
							cursor.getColumnIndex("vread"));
			
		}
		
		chatType=mContext.getIntent().getIntExtra("chat_type", ChatTypeConstants.CHATTYPE_GANK);
		L.i(chatType+"");
		
		// In group chats a received row's sender is looked up in the table "group" +
		// ChatActivity.preJID, keyed by user_id + "@" + SOLO; e.g. user_id 123 gives jid "123@" +
		// SOLO and, if no member matches, the name "123" with empty picture and fuserid.
		if (!from_me&&chatType==ChatTypeConstants.CHATTYPE_GANK) {
			dbhelp = new MydbHelp(mContext);
			menbersdb = dbhelp.getWritableDatabase();
			this.jid = userid+"@"+ChatTypeConstants.SOLO;
			String detailSelection = "jid = ?";
			String[] columns = { "jid", "name", "pic","fuserId" };
			Cursor dcursor = menbersdb.query("group" + ChatActivity.preJID,
					columns, detailSelection, new String[] { jid }, null, null, null);
			if (dcursor.moveToFirst()) {
				jid = dcursor.getString(0);
				userName = dcursor.getString(1);
				userpic = dcursor.getString(2);
				fuserid=dcursor.getString(3);
				L.i("db", jid+" : "+userName +" : "+position);
			}else{
				userName =jid.split("@")[0];
				userpic = "";
				fuserid = "";
			}
			// The member database is opened and closed once per received row, so no handle
			// outlives a getView call.
			dcursor.close();
			menbersdb.close();
			dbhelp.close();
		}

		// In solo, ONZT and SCHOOL chats every received row shows the title and picture passed in
		// the Intent.
		if (!from_me &&(chatType==ChatTypeConstants.CHATTYPE_SOLO
				|| chatType==ChatTypeConstants.CHATTYPE_ONZT
				|| chatType==ChatTypeConstants.CHATTYPE_SCHOOL)) {
			userName = mContext.getIntent().getStringExtra("title");
			userpic=mContext.getIntent().getStringExtra("pic");
			
		}

		ViewHolder viewHolder = null;
		// Trick is to use a different view type for each author type
		if (convertView != null && (convertView.getTag(2130837847 + come) != null)) {
			viewHolder = (ViewHolder) convertView.getTag(2130837847 + come);
		} else {
			if (come == 1) {// from me
				convertView = mInflater.inflate(R.layout.chat_item_right,
						parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_left, null);
			}
			viewHolder = buildHolder(convertView);
			// The holder is stored under the constant plus come (0 or 1), so the lookup above only
			// reuses a view built for the same side; a received-row view has no holder under the
			// sent key and is replaced by a freshly inflated one.
			convertView.setTag(2130837847 + come, viewHolder);
			convertView.setTag(R.string.app_name, 2130837847 + come);

		}
		// Recycled views keep the previous row's visibility, so the bubble, voice frame, picture
		// and card parts are reset before this row's type shows what it needs.
		viewHolder.linearLayout.setVisibility(View.VISIBLE);
		viewHolder.avatar.setVisibility(View.GONE);

		int screenW = DialogUtil.getScreenWidth(mContext);
		int screenH = DialogUtil.getScreenHeight(mContext);

		// Bubble text is capped at 65% of the screen width, e.g. 702 px on a 1080 px screen.
		viewHolder.content.setMaxWidth((int) (screenW * 0.65));
		viewHolder.content.setText(XMPPHelper.convertNormalStringToSpannableString(mContext,message,false));
		// The _id tag lets the background HTML parse check that this view still shows the same
		// message before writing into it.
		viewHolder.content.setTag(_id);
		String date = TimeUtil.getChatTime(dateMilliseconds);
		viewHolder.time.setText(date);
		viewHolder.voiceFrame.setVisibility(View.GONE);
		viewHolder.cIv.setVisibility(View.GONE);
		viewHolder.voiceTime.setVisibility(View.GONE);
		if (!from_me) {
			viewHolder.ivUnread.setVisibility(View.GONE);
			viewHolder.mLv.setVisibility(View.GONE);
			viewHolder.l_json.setVisibility(View.GONE);
		}
		// Final copies of the sender fields for the avatar and long-press listeners, since the
		// instance fields change with the next row.
		String nameValue = userName;
		String jidValue = jid;
		String fuserIdValue 	=fuserid;
		long dateValue = dateMilliseconds;
		String pic=userpic;
		// System messages drop bubble, name and avatar and show their text in the time view at 16
		// sp.
		if (this.bodyType == ChatTypeConstants.MESSAGE_SYSMSG) {// time_msg
			viewHolder.linearLayout.setVisibility(View.GONE);
			viewHolder.NikeName.setVisibility(View.GONE);
			viewHolder.avatar.setVisibility(View.GONE);
			viewHolder.time.setText(message);
			viewHolder.time.setTextSize(16);
		} else {
			// 5: json article message
			if (!(from_me || bodyType==ChatTypeConstants.MESSAGE_JSON)) {
				viewHolder.NikeName.setText(userName);
				//更改用户头像的地方
				L.i("pic",pic);
				// A picture string longer than 10 characters is loaded as an image address with
				// the rounded options; anything shorter shows the default icon.
				if(pic.length()>10){
					viewHolder.aq.id(R.id.icon).image(userpic+"",options);
				}else{
					viewHolder.avatar.setImageResource(R.drawable.icon_dafaul);
				}
				viewHolder.cIv.setVisibility(View.GONE);

			}
			
			// Received JSON articles appear as a bare card without bubble, name or avatar.
			if (!from_me && bodyType==ChatTypeConstants.MESSAGE_JSON) {
				viewHolder.linearLayout.setVisibility(View.GONE);
				viewHolder.NikeName.setVisibility(View.GONE);
				viewHolder.avatar.setVisibility(View.GONE);
			}
		
			final Integer id = _id;
			if (bodyType == ChatTypeConstants.MESSAGE_VOICE) {// voice message
				final ViewHolder holder=viewHolder;
				// A voice body has the form "<seconds>@<address>": the part before the first "@"
				// is the duration and the part after the last "@" is the download address, so
				// "12@<address>" shows 12″; the local copy is RECORD_ROOT_PATH/<date>.amr.
				final String vioceTime= this.message.split("@")[0];
				viewHolder.pb.setVisibility(View.GONE);
				// The unread dot shows only for received clips whose vread is 0 and that were not
				// tapped since the adapter was created.
				if (!from_me&&voiceReadStatus == 0&&!hasReadvoiceId.contains(id)) {
					viewHolder.ivUnread.setVisibility(View.VISIBLE);
				}

				viewHolder.voiceTime.setVisibility(View.VISIBLE);
				viewHolder.voiceTime.setText(vioceTime + "″");
				final ViewHolder VoiceVH=viewHolder;
				if (!from_me) {
					viewHolder.voiceFrame
							.setBackgroundResource(R.drawable.chatfrom_voice_playing);
				} else {
					viewHolder.voiceFrame
							.setBackgroundResource(R.drawable.chatto_voice_playing);
				}
				viewHolder.voiceFrame.setVisibility(View.VISIBLE);

				String path = FileUtil.RECORD_ROOT_PATH + "/"
						+ dateMilliseconds + ".amr";
				final String netPath=message.substring(message.lastIndexOf("@")+1);
				final boolean mfrom_me=from_me;
				viewHolder.content.setText("");
				viewHolder.relativeLayout
						.setOnClickListener(new android.view.View.OnClickListener() {

							public void onClick(View v) {
								voicebpList.add(holder.pb);
								for (ProgressBar pb : voicebpList) {
									pb.setVisibility(View.GONE);
								}
								if(!mfrom_me){
									hasReadvoiceId.add(id);
									holder.ivUnread
									.setVisibility(View.GONE);
								}
								// A tap while a clip plays stops and releases it; if the tapped
								// clip is that same one the tap only stops it and returns,
								// otherwise playback continues below with the new clip.
								if (isPlaying) {// 有正在播放
									L.d("voice3", "isPlaying:" + isPlaying);
									isPlaying = false;
									if (mp != null && mp.isPlaying()) {
										mp.stop();
										mp.release();
									}
									if (oldPath.equals(path)) {// 是同一个就暂停，否则播放另一段语音
										L.d("voice3", "oldPath:" + oldPath);
										L.d("voice3", "path:" + path);
										voicebpList.removeAll(voicebpList);
										return;
									}
								}
								// 没有下载即下载
								if (!new File(path).exists() && !isdowning) {
									isdowning = true;
									L.d("voice", "voice is downloading");
									new VoiceAT().execute(netPath, path,VoiceVH,vioceTime);
								} else {
									L.d("voice2",
											"i wanted opend the path:" + path);
									// Plays the local file synchronously with prepare, keeping the
									// spinner visible until the completion listener hides it and
									// resets isPlaying.
									mp = new MediaPlayer();
									oldPath = path;
									try {
										holder.pb.setVisibility(View.VISIBLE);
										mp.setDataSource(path);
										mp.prepare();
										mp.start();
										isPlaying = true;
										mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

											@Override
											public void onCompletion(
													MediaPlayer mp) {
												holder.pb
														.setVisibility(View.GONE);
												mp.stop();
												mp.release();
												holder.voiceTime.setText(vioceTime + "″");
												isPlaying = false;
												L.d("voice3", "voice is paly completion");
											}
										});
									} catch (Exception e) {
										holder.pb.setVisibility(View.GONE);
										isPlaying = false;
										e.printStackTrace();
									}
								}

							}
						});

			}
			
			if(bodyType==ChatTypeConstants.MESSAGE_JSON){
				// A JSON body holds an array "date" whose element 0 is the headline (title,
				// titlePic, detailUrl); isUrlLink on the root chooses between opening detailUrl in
				// WebActivity and opening Pxk_DetailActivity with trainCId.
				root = JSON.parseObject(message);
				JSONArray data = root.getJSONArray("date");
				item = data.getJSONObject(0);
				mTitle = item.getString("title");
				mpic = item.getString("titlePic");
				viewHolder.mBigTitle.setText(mTitle);
				// The card is at least 36% of the screen height.
				viewHolder.l_json.setMinimumHeight((int) (screenH*0.36));
				imageLoader.DisplayImage(mpic+"", viewHolder.mBigPic, false);
				final JSONArray data1 =data;
				// The inner list shows the elements after the headline, e.g. four articles give
				// three inner rows.
				final int size = data1.size()-1;
				if(root.getBoolean("isUrlLink")){
					final String murl = item.getString("detailUrl");
					viewHolder.mBigPic.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if(murl!=null){
								IntentUtil.start_activity(mContext, WebActivity.class, new BasicNameValuePair("loadUrl", murl),new BasicNameValuePair("title","信息详情"));
							}
							
						}
					});
				}else{
					final String trainCId = root.getString("trainCId");
					viewHolder.mBigPic.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							IntentUtil.start_activity(mContext, Pxk_DetailActivity.class, new BasicNameValuePair("trainCId", trainCId));
						}
					});
				}
				// Each inner row inflates a new view and reads array element itemPosition + 1,
				// skipping the headline; if that element cannot be read the row returns null.
				viewHolder.mLv.setAdapter(new BaseAdapter() {
					LayoutInflater mInflater = LayoutInflater.from(mContext);
					ImageView iv;
					TextView tv;
					@Override
					public int getCount() {
						return size;
					}

					@Override
					public Object getItem(int position) {
						return null;
					}

					@Override
					public long getItemId(int position) {
						return 0;
					}

					@Override
					public View getView(int itemPosition, View convertView,
							ViewGroup parent) {
						if(position!=size)
						{
							L.i("mjson",
									"position" + position + " size: " + size);
							L.i("mjson",
									"position" + position + " message: " + message);
						}
						View view = mInflater.inflate(R.layout.item_lv_normal, null);
						iv =(ImageView) view.findViewById(R.id.img);
						tv =(TextView) view.findViewById(R.id.name);
						try{
							item = data1.getJSONObject(itemPosition + 1);
						}catch(Exception e){
							L.e("mjson", "position" + position + "\n" + message
									+ "\n");
							e.printStackTrace();
							return null;
						}
						mTitle = item.getString("title");
						final String itemTitle = mTitle;
						mpic = item.getString("titlePic");
						final String murl = item.getString("detailUrl");
						L.i("mjson", "The murl:"+murl);
						imageLoader.DisplayImage(mpic+"", iv, false);
						tv.setText(mTitle);
						
						view.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(murl!=null){
									IntentUtil.start_activity(mContext, WebActivity.class, new BasicNameValuePair("loadUrl", murl),new BasicNameValuePair("title",itemTitle));
								}
							}
						});
						return view;
					}
				});
				viewHolder.mLv.setVisibility(View.VISIBLE);
				viewHolder.l_json.setVisibility(View.VISIBLE);
			}
			
			// A cached span is reused directly; otherwise the HTML is parsed in the background.
			if(bodyType==ChatTypeConstants.MESSAGE_HTML && htmlSpans.containsKey(message)){// html message drawn before
				viewHolder.content.setText(htmlSpans.get(message));
			}else if(bodyType==ChatTypeConstants.MESSAGE_HTML){// html message
				final ViewHolder holder = viewHolder;
				final String html = message;
					AsyncTask<String, String, ViewHolder> at=new AsyncTask<String, String, ChatAdapter.ViewHolder>() {
					Spanned sp=null;
					@Override
					protected ViewHolder doInBackground(String... params) {
						// Each embedded image is fetched from its source address on the background
						// thread and scaled to 150 by 150; a failed fetch yields no drawable for
						// that image.
						sp = Html.fromHtml(params[0], new Html.ImageGetter() {
							public Drawable getDrawable(String source) {
								Drawable drawable = null;
								L.i("source", source);
								try {
									URL url = new URL(source);
									InputStream is = (InputStream)url.getContent();
									drawable = Drawable.createFromStream(is, "src");
									drawable.setBounds(0, 0, 150, 150);   
									is.close();
								} catch (Exception e) {
									e.printStackTrace();
									drawable = null;
								}
								return drawable;
							}
						}, null);
						return null;
					}
					@Override
					protected void onPostExecute(ViewHolder result) {
						// The result is cached even when the row has moved on, so the next bind of
						// that message uses the cache.
						htmlSpans.put(html, sp);
						// the row may show another message by now
						if (id.equals(holder.content.getTag())) {
							holder.content.setText(sp);
						}
					}
				};
				at.execute(message);
			}
			
			if (this.bodyType == ChatTypeConstants.MESSAGE_IMG) {// image message
				viewHolder.voiceFrame.setVisibility(View.VISIBLE);
				viewHolder.content.setText(" ");
				// For image rows the message body is the picture path: a local file for sent rows
				// and a download address for received ones.
				String path=this.message;
				ImageView civ = viewHolder.cIv;
				String realpath = FileUtil.CHAT_IMG_ROOT_PATH + "/"+ dateMilliseconds;
				L.i("img", path);
				if (from_me) {
					viewHolder.voiceFrame.setVisibility(View.GONE);
					viewHolder.cIv.setVisibility(View.VISIBLE);
					try {
						// Sent images are decoded from the local file; a null bitmap shows the
						// loading drawable.
						Bitmap bm = ImageLoader.decodeFile(new File(path));
						if (bm != null) {
							viewHolder.cIv.setImageBitmap(bm);
						} else {

							viewHolder.cIv.setImageResource(R.drawable.loading_f);
						}
					} catch (Exception e) {
					}
					viewHolder.relativeLayout
							.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(mContext,
											ImageBrowserActivity.class);
									intent.putExtra("image_type",
											"image_photo");
									intent.putExtra("path", path);
									mContext.startActivity(intent);
									mContext.overridePendingTransition(
											R.anim.zoom_enter, 0);
								}
							});
				} else {
					// Received images use a new ImageLoader that also replaces the adapter-wide
					// field later used for the sender's own avatar.
					imageLoader = new ImageLoader(mContext);
					viewHolder.cIv.setVisibility(View.VISIBLE);
					viewHolder.cIv.setImageResource(R.drawable.default_load);
					imageLoader.DisplayImage(path, civ, false);
					viewHolder.voiceFrame.setVisibility(View.GONE);
					viewHolder.relativeLayout
							.setOnClickListener(new android.view.View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(mContext,ImageBrowserActivity.class);
									intent.putExtra("image_type",
											"image_photo");
									boolean isNeedDownload = false;
									String picName=path.substring(path.lastIndexOf("/")+1);
									// The cached copy is named after the last path segment with
									// ".jpg" removed, e.g. ".../abc.jpg" maps to Cache/abc; if it
									// exists the browser opens it without a download.
									String locatPath = FileUtil.Cache + File.separator+ picName.split(".jpg")[0];
									if (!new File(locatPath).exists()) {
										isNeedDownload = true;
										intent.putExtra("path",path);
									}else{
										intent.putExtra("path",locatPath);
									}
									intent.putExtra("isNeedDownload",isNeedDownload);
									intent.putExtra("showDownload", true);
									mContext.startActivity(intent);
									mContext.overridePendingTransition(
											R.anim.zoom_enter, 0);
								}
							});

				}

			}
			boolean hasTouxiang = PreferenceUtils.getPrefBoolean(mContext,
					"hasTouxiang", false);
			// Sent rows show the default icon first, then load the picture stored under the
			// userPic preference.
			if (from_me) {
				viewHolder.avatar.setVisibility(View.VISIBLE);
				viewHolder.avatar.setImageResource(R.drawable.icon_dafaul);
				//本人头像的更换(本人)
				imageLoader.DisplayImage(""+PreferenceUtils.getPrefString(mContext,"userPic",null), viewHolder.avatar, false);
			}
			if (from_me) {
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
					}
				});
				}

			// Received text, voice, image and HTML rows show name and avatar; in group chats a tap
			// opens the member's info page with phoneNo taken as the jid part before "@".
			if (!from_me&&bodyType!=ChatTypeConstants.MESSAGE_JSON&&bodyType!=ChatTypeConstants.MESSAGE_SYSMSG) {
				L.i("from_me","from_me:"+from_me+"position:"+position);
				viewHolder.NikeName.setVisibility(View.VISIBLE);
				viewHolder.avatar.setVisibility(View.VISIBLE);
				viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(chatType==ChatTypeConstants.CHATTYPE_GANK){
							L.i("db", jid+" : "+userName +" : "+position+"->>onClick");
						//进入个人信息页面
						IntentUtil.start_activity(mContext, MemberInfoActvity.class,
								new BasicNameValuePair("userName", nameValue),
								new BasicNameValuePair("jid", jidValue),
								new BasicNameValuePair("phoneNo",
										jidValue.substring(0,
												jidValue.indexOf("@"))),
								new BasicNameValuePair("groupName",
										ChatActivity.titleName),
										new BasicNameValuePair("fuserId",
												fuserIdValue));
										}
									}
				});
			}
			final int bodyType2=bodyType;
			final ViewHolder holder=viewHolder;
			// Long-press offers copy and delete for text-like rows but only delete for images and
			// voice, whose content view holds no real text.
			viewHolder.relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
					
					public boolean onLongClick(View v) {
						dbhelp =new MydbHelp(mContext);
						QuickAction quickAction = new QuickAction(mContext,
								LinearLayout.HORIZONTAL);
						if(bodyType2!=ChatTypeConstants.MESSAGE_IMG&&bodyType2!=ChatTypeConstants.MESSAGE_VOICE){
							quickAction.addActionItem(new ActionItem(0, "复制"));
							quickAction.addActionItem(new ActionItem(1, "删除"));
						}else{
							quickAction.addActionItem(new ActionItem(1, "删除"));
						}
						 quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@SuppressLint("NewApi")
							public void onItemClick(QuickAction source, int pos, int actionId) {
								String str = holder.content.getText().toString();
								
								switch (actionId) {
								case 0: // Copy
									ClipboardManager clip = (ClipboardManager) mContext
											.getSystemService("clipboard"); // 获取剪贴板管理器
									// 把文本数据存入剪贴板
									clip.setText(str);
									break;
								case 1: // Delete
									// Delete removes this row from the chat provider by its _id.
									Uri rowuri = Uri.parse("content://com.wx.provider.Chats/"
												+ ChatProvider.TABLE_NAME);
									ContentValues values = new ContentValues();
									values.put("read",1);
									mContext.getContentResolver().delete(rowuri,"_id=?",new String[] {""+id});
									break;
								case 2: // Add favorite
									SQLiteDatabase collectdb=dbhelp.getWritableDatabase();
									ContentValues initialValues = new ContentValues();
						            initialValues.put("name", nameValue);
						            initialValues.put("message", holder.content.getText().toString());
						            initialValues.put("data", dateValue);
						            initialValues.put("pic", pic);
						            String userphone=PreferenceUtils.getPrefString(mContext,"account","");
						            //判断是否添加收藏成功
						            if(collectdb.insert("collect"+userphone, null, initialValues)!=1){
						            		T.show(mContext, "收藏成功", Toast.LENGTH_SHORT);
						            }
						            collectdb.close();
						            dbhelp.close();
									break;
								default:
									break;
								}
							}
						});
						quickAction.show(v);
						quickAction.setAnimStyle(3);
						return true;
					}
				});
		
		
		}
		
		return convertView;
	}
	public Map<String, Object> getUser() {
		
		return user;
	}

	/**
	 * Maps a list index to the child view among those currently on screen; an index above the
	 * first visible row returns at once.
	 */
	public void updateView(int itemIndex) {
		View v = null;
		int visiblePosition = mMsgListView.getFirstVisiblePosition();
		if(itemIndex-visiblePosition>=0)
			v = mMsgListView.getChildAt(itemIndex - visiblePosition);
		else return;
	}

	/**
	 * The runnable runs on the looper of the thread that calls this method, after delay
	 * milliseconds.
	 */
	private void markAsReadDelayed(final int id, int delay) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				markAsRead(id);
			}
		}, delay);
	}

	/**
	 * Marks one message as read by updating read to 1 on the provider URI ending in the row id.
	 */
	private void markAsRead(int id) {
		Uri rowuri = Uri.parse("content://com.wx.provider.Chats/"
				+ ChatProvider.TABLE_NAME + "/" + id);
		L.d("markAsRead: " + rowuri);
		ContentValues values = new ContentValues();
		values.put("read",
				1);
		mContext.getContentResolver().update(rowuri, values, null, null);
	}

	/**
	 * Looks up every sub-view once per inflated row, so rebinding a recycled view needs no further
	 * lookups; the AQuery is rooted at the row so id(R.id.icon) finds this row's avatar.
	 */
	private ViewHolder buildHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.aq=new AQuery(convertView);
		holder.ivUnread= (ImageView) convertView.findViewById(R.id.unReadVoice);
		holder.relativeLayout = (RelativeLayout) convertView
				.findViewById(R.id.relativeLayout1);
		holder.mLv=(ListView) convertView.findViewById(R.id.mLv);
		holder.cIv = (ImageView) convertView.findViewById(R.id.imageView);
		holder.bar = (ProgressBar) convertView.findViewById(R.id.progress);
		holder.mBigPic = (ImageView) convertView.findViewById(R.id.mBigPic);
		holder.mBigTitle = (TextView) convertView.findViewById(R.id.mBigTitle);
		holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
		holder.l_json = (RelativeLayout) convertView.findViewById(R.id.ll_jsonView);
		holder.voiceTime = (TextView) convertView.findViewById(R.id.voiceTime);
		holder.pb = (ProgressBar) convertView.findViewById(R.id.progressbar_voice);
		holder.voiceFrame = (FrameLayout) convertView.findViewById(R.id.voiceImg);
		holder.NikeName = (TextView) convertView.findViewById(R.id.NikeName);
		holder.content = (TextView) convertView.findViewById(R.id.chatText);
		holder.time = (TextView) convertView.findViewById(R.id.datetime);
		holder.avatar = (RoundAngleImageView) convertView.findViewById(R.id.icon);
		return holder;
	}

	private static class ViewHolder {
		ImageView ivUnread;
		RoundAngleImageView avatar;
		TextView NikeName;
		TextView content;
		TextView time;
		TextView voiceTime;
		FrameLayout voiceFrame;
		ImageView cIv;
		ProgressBar bar;
		ImageView mBigPic;
		TextView mBigTitle;
		ListView mLv;
		RelativeLayout l_json;
		RelativeLayout relativeLayout;
		ProgressBar pb;
		AQuery aq;
		LinearLayout linearLayout;
	}
	/**
	 * Downloads a voice clip and plays it when done; execute takes address, local path, ViewHolder
	 * and duration text in that order.
	 */
	class VoiceAT extends AsyncTask<Object, Integer, String> {
		String localPath;
		ViewHolder viewHolder;
		String vioceTime;
		
		
		@Override
		protected String doInBackground(Object... params) {
			L.i("AT", "doInBackground(Params... params) called");
			viewHolder = (ViewHolder) params[2];
			vioceTime = (String) params[3];
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet((String) params[0]);
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					// Progress is count / total × 100, e.g. 512 of 2048 bytes gives 25%; no
					// progress is published when the length is unknown (zero or negative).
					long total = entity.getContentLength();
					FileUtil.createDirFile(FileUtil.RECORD_ROOT_PATH);
					String voicePath = (String) params[1];
					FileUtil.createNewFile(voicePath);
					localPath = voicePath;
					FileOutputStream fos = new FileOutputStream(
							(String) params[1]);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						fos.write(buf, 0, ch);
						count += ch;
						if (total > 0) {
							publishProgress((int) ((count / (float) total) * 100));
						}
					}
					// Cleared only after the whole body has been copied, so a second tap during
					// the copy cannot start another download.
					isdowning = false;
					fos.flush();
					fos.close();
					return localPath;
				}

			} catch (Exception e) {
				L.e("AT", e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			viewHolder.voiceTime.setText(vioceTime + "″");
				try {
					viewHolder.pb.setVisibility(View.VISIBLE);
					File file =new File(localPath);
					L.d("voice2",
							"i wanted opend the path:" + localPath);
					FileInputStream fis=new FileInputStream(file);
					mp = new MediaPlayer();
	
					mp.setDataSource(fis.getFD());
	
					mp.prepare();
					mp.start();
					isPlaying = true;
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							viewHolder.pb.setVisibility(View.GONE);
							mp.stop();
							mp.release();
							isPlaying = false;
						}
					});
					fis.close();
				} catch (Exception e) {
					viewHolder.pb.setVisibility(View.GONE);
					isPlaying = false;
					isdowning = false;
					e.printStackTrace();
				}
			
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			viewHolder.voiceTime.setText(values[0] + "%");
		}
	}
}
