/*
 * Runs the chat connection as a bound and started Android service. Login creates a SmackImpl on a
 * background thread, and that thread posts its outcomes to mMainHandler, which updates
 * mConnectedState and reports to the registered IConnectionStatusCallback. connectionFailed either
 * stops reconnecting or schedules a RECONNECT_ALARM with a doubling delay, and
 * ReconnectAlarmReceiver or onNetChange then calls Login again with the stored credentials.
 * Incoming messages trigger a list refresh, a throttled sound and a notification, while
 * monitorStatus moves the service into or out of the foreground depending on whether this package
 * owns the top task. onCreate registers the listeners and the alarm receiver that onDestroy
 * removes before logging out.
 */
package com.lordevex.wx.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lordevex.copycatwx.R;
import com.lordevex.wx.adapter.RecentChatAdapter;
import com.lordevex.wx.main.activiy.BaseActivity;
import com.lordevex.wx.main.activiy.Exit;
import com.lordevex.wx.main.activiy.MainActivity;
import com.lordevex.wx.utils.L;
import com.lordevex.wx.utils.PreferenceUtils;
import com.lordevex.wx.utils.T;
import com.lordevex.wx.utils.TimeUtil;
import com.lordevex.wx.utils.myNetUtil;
import com.wx.app.WXBroadcastReceiver;
import com.wx.db.ChatProvider;
import com.wx.db.MydbHelp;
import com.wx.exception.WXException;
import com.wx.smack.ChatTypeConstants;
import com.wx.smack.SmackImpl;

import java.util.HashSet;
import java.util.List;

/**
 * Joins the static listener lists in onCreate to receive onNetChange from the broadcast receiver
 * and activityOnResume/activityOnPause from activities.
 */
public class WXService extends BaseService implements
        WXBroadcastReceiver.EventHandler, BaseActivity.BackPressHandler {
    
    /**
     * Values held in mConnectedState and passed as the first argument of connectionStatusChanged.
     */
    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = -1;
    public static final int CONNECTING = 1;
    
    /**
     * Reason strings passed to connectionFailed; only LOGOUT is matched exactly, while every other
     * reason goes through the conflict check and the reconnect logic.
     */
    public static final String LOGOUT = "手动退出";
    public static final String PONG_TIMEOUT = "连接超时";
    public static final String NETWORK_ERROR = "网络错误";
    public static final String LOGIN_FAILED = "登录失败";
    public static final String DISCONNECTED_WITHOUT_WARNING = "没有警告的断开连接";
    
    private static final String TAG = "WXService";
    
    /**
     * The same action is used by mAlarmIntent and by the receiver filter in onCreate, so both must
     * stay equal for alarms to arrive.
     */
    private static final String RECONNECT_ALARM = "com.selrelio.xx.RECONNECT_ALARM";
    
    /**
     * Both limits are in seconds; the delay starts at 5 and never exceeds 600.
     */
    private static final int RECONNECT_AFTER = 5;
    private static final int RECONNECT_MAXIMUM = 10 * 60;
    /**
     * Delay for the next reconnect alarm; doubled after each one is set and reset to
     * RECONNECT_AFTER on a successful login.
     */
    private int mReconnectTimeout = RECONNECT_AFTER;
    private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
    private PendingIntent mPAlarmIntent;
    private ActivityManager mActivityManager;
    private String mPackageName;
    /**
     * Volatile because Login and logout read it on the caller's thread while the login thread
     * clears it in its finally block.
     */
    private volatile Thread mConnectingThread;
    private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();
    private SmackImpl mSmackable;
    private IBinder mBinder = new XXBinder();
    
    private Handler mMainHandler = new Handler();
    private IConnectionStatusCallback mConnectionStatusCallback;
    /**
     * Starts as DISCONNECTED so that an alarm arriving before any login is not rejected as already
     * connected.
     */
    private int mConnectedState = DISCONNECTED;
    /**
     * Set on each bind or rebind; when true, a failure is only reported to the callback and no
     * reconnect alarm is scheduled.
     */
    private boolean mIsFirstLoginAction;
    /**
     * Data strings of bound intents; a HashSet, so binding twice with the same partner and
     * unbinding once removes it.
     */
    private HashSet<String> mIsBoundTo = new HashSet<String>();
    Cursor cursor;
    /**
     * Time of the last newMessage run on the main thread, used for the 700 ms sound throttle.
     */
    private long currentTime;
    
    /**
     * Handed to clients by onBind so they can call service methods directly in the same process.
     */
    public class XXBinder extends Binder {
        public WXService getService() {
            
            return WXService.this;
        }
    }
    
    /**
     * Holds one callback only; a new registration replaces the previous one.
     */
    public void registerConnectionStatusCallback(IConnectionStatusCallback cb) {
        mConnectionStatusCallback = cb;
    }
    
    public void unRegisterConnectionStatusCallback() {
        mConnectionStatusCallback = null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        L.i(WXService.class, "[SERVICE] onBind");
        String chatPartner = intent.getDataString();
        if (chatPartner != null) {
            mIsBoundTo.add(chatPartner);
        }
        
        String action = intent.getAction();
        // Only the login action sets the flag; any other bind clears it, so the most recent
        // binding decides.
        if (!TextUtils.isEmpty(action)
                && TextUtils.equals(action, "com.lordevex.wx.action.LOGIN")) {
            mIsFirstLoginAction = true;
        } else {
            mIsFirstLoginAction = false;
        }
        
        return mBinder;
    }
    
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        String chatPartner = intent.getDataString();
        if (chatPartner != null) {
            mIsBoundTo.add(chatPartner);
        }
        
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)
                && TextUtils.equals(action, "com.lordevex.wx.action.LOGIN")) {
            mIsFirstLoginAction = true;
        } else {
            mIsFirstLoginAction = false;
        }
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        String chatPartner = intent.getDataString();
        if (chatPartner != null) {
            mIsBoundTo.remove(chatPartner);
        }
        
        // Returning true makes the system call onRebind instead of onBind for later binds.
        return true;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Static lists outlive the service instance, which is why onDestroy removes it again.
        WXBroadcastReceiver.mListeners.add(this);
        BaseActivity.mListeners.add(this);
        
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mPackageName = getPackageName();
        
        // The same PendingIntent is used both to set and to cancel alarms, so a cancel clears
        // whichever alarm is pending.
        mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Selects the chat table from the stored phoneNo preference on every start command,
        // defaulting to an empty string.
        ChatProvider
                .setTable(PreferenceUtils.getPrefString(this,
                        "phoneNo", ""), this);
        // The intent can be null because START_STICKY restarts deliver no intent.
        if (intent != null && intent.getAction() != null
                && TextUtils.equals(intent.getAction(), "com.selrelio.action.BOOT_COMPLETED")) {
            String account = PreferenceUtils.getPrefString(this, "account", "");
            String password = PreferenceUtils.getPrefString(this, "password", "");
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                Login(account, password);
            }
        }
        // Removing first keeps repeated start commands from queuing several status checks.
        mMainHandler.removeCallbacks(monitorStatus);
        mMainHandler.postDelayed(monitorStatus, 1000);
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        WXBroadcastReceiver.mListeners.remove(this);
        BaseActivity.mListeners.remove(this);
        
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(mPAlarmIntent);
        
        unregisterReceiver(mAlarmReceiver);
        
        // logout ends with connectionFailed(LOGOUT), which also cancels any pending reconnect
        // alarm.
        logout();
    }
    
    /**
     * Returns at once; the result arrives later through postConnecting, postConnectionScuessed or
     * postConnectionFailed on the main thread.
     */
    public void Login(final String account, final String password) {
        // With no network, NETWORK_ERROR reaches connectionFailed, which finds no network and
        // cancels the alarm instead of scheduling one.
        if (myNetUtil.getNetworkState(this) == myNetUtil.NONE) {
            connectionFailed(NETWORK_ERROR);
            return;
        }
        
        // Only one attempt runs at a time; a call made while one is in progress is dropped, not
        // queued.
        if (mConnectingThread != null) {
            L.i("a connection is still goign on!");
            return;
        }
        mConnectingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Posted before the connection object is built, so the callback sees
                    // CONNECTING before any later success or failure.
                    postConnecting();
                    // Each attempt replaces mSmackable with a new instance.
                    mSmackable = new SmackImpl(WXService.this);
                    if (mSmackable.login(account, password)) {
                        postConnectionScuessed();
                    } else {
                        postConnectionFailed(LOGIN_FAILED);
                    }
                } catch (WXException e) {
                    // The combined message goes only to the log; the UI receives the fixed
                    // LOGIN_FAILED reason.
                    String message = e.getLocalizedMessage();
                    if (e.getCause() != null) {
                        message += e.getCause().getLocalizedMessage();
                    }
                    postConnectionFailed(LOGIN_FAILED);
                    L.i(WXService.class, "XMPPException in doConnect():" + message);
                    e.printStackTrace();
                } finally {
                    // The thread field is cleared when the attempt ends, whatever the outcome, so
                    // that a later Login can start; a newer attempt's thread is left in place.
                    synchronized (this) {
                        if (mConnectingThread == this) {
                            mConnectingThread = null;
                        }
                    }
                }
            }
        };
        mConnectingThread.start();
    }
    
    public boolean logout() {
        boolean isLogout = false;
        // Copied to a local because the login thread may clear the field at any moment.
        Thread connecting = mConnectingThread;
        if (connecting != null) {
            synchronized (connecting) {
                try {
                    connecting.interrupt();
                    // Waits at most 50 ms, so the login thread may still be finishing after this
                    // returns.
                    connecting.join(50);
                } catch (InterruptedException e) {
                    L.e(TAG, "doDisconnect: failed catching connecting thread");
                } finally {
                    mConnectingThread = null;
                }
            }
        }
        if (mSmackable != null) {
            isLogout = this.mSmackable.logout();
            this.mSmackable = null;
        }
        // With LOGOUT the state becomes DISCONNECTED and the alarm is cancelled, but the status
        // callback is not invoked.
        connectionFailed(LOGOUT);
        return isLogout;
    }
    
    /**
     * Uses the live connection object when one exists, even if it is not yet authenticated;
     * otherwise the message is stored through the content resolver.
     */
    public void sendMessage(String user, String message, int chattype,
            int bodyType) {
        if (mSmackable != null) {
            mSmackable.sendMessage(user, message, chattype, bodyType);
        } else {// 离线发送
            SmackImpl.sendOfflineMessage(getContentResolver(), user, message,
                    chattype, bodyType);
        }
    }
    
    public boolean isAuthenticated() {
        if (mSmackable != null) {
            return mSmackable.isAuthenticated();
        }
        
        return false;
    }
    
    public void clearNotifications(String Jid) {
        clearNotification(Jid);
    }
    
    /**
     * Posting lets non-main threads report a failure while the state change and callback still run
     * on the main handler.
     */
    public void postConnectionFailed(final String reason) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionFailed(reason);
            }
        });
    }
    
    /**
     * This and the roster methods call mSmackable directly, so they expect a Login to have created
     * it first.
     */
    public void setStatusFromConfig() {
        this.mSmackable.setStatusFromConfig();
    }
    
    /**
     * A WXException is shown as a short toast and logged; it is not passed to the caller.
     */
    public void addRosterItem(String user, String alias, String group) {
        
        try {
            this.mSmackable.addRosterItem(user, alias, group);
        } catch (WXException e) {
            T.showShort(this, e.getMessage());
            L.e("exception in addRosterItem(): " + e.getMessage());
        }
    }
    
    public void addRosterGroup(String group) {
        
        this.mSmackable.addRosterGroup(group);
    }
    
    public void removeRosterItem(String user) {
        try {
            this.mSmackable.removeRosterItem(user);
        } catch (WXException e) {
            T.showShort(this, e.getMessage());
            L.e("exception in removeRosterItem(): " + e.getMessage());
        }
    }
    
    public void moveRosterItemToGroup(String user, String group) {
        try {
            this.mSmackable.moveRosterItemToGroup(user, group);
        } catch (WXException e) {
            T.showShort(this, e.getMessage());
            L.e("exception in moveRosterItemToGroup(): " + e.getMessage());
        }
    }
    
    public void renameRosterItem(String user, String newName) {
        try {
            this.mSmackable.renameRosterItem(user, newName);
            
        } catch (WXException e) {
            T.showShort(this, e.getMessage());
            L.e("exception in renameRosterItem(): " + e.getMessage());
        }
    }
    
    public void renameRosterGroup(String group, String newGroup) {
        
        this.mSmackable.renameRosterGroup(group, newGroup);
    }
    
    /**
     * Every failure path sets DISCONNECTED first, then chooses among stopping, forcing an exit and
     * scheduling a retry.
     */
    private void connectionFailed(String reason) {
        L.i(TAG, "connectionFailed: " + reason);
        mConnectedState = DISCONNECTED;
        if (TextUtils.equals(reason, LOGOUT)) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(mPAlarmIntent);
        } else if (reason.contains("conflict")) {
            L.e("WXService", "来自连接监听,conn非正常关闭");
            L.e("WXService", "非正常关闭异常:" + reason);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(mPAlarmIntent);
            
            mSmackable.logout();// 先把XMPPConnection对象释放
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("conflict", true);
            intent.setClass(getApplicationContext(), Exit.class);
            startActivity(intent);
        } else {
            if (mConnectionStatusCallback != null) {
                mConnectionStatusCallback.connectionStatusChanged(
                        mConnectedState, reason);
                // During a first login the UI handles the failure, so the method returns before
                // the retry logic.
                if (mIsFirstLoginAction) {
                    return;
                }
            }
            // With no network a retry would fail, so the alarm is cancelled and onNetChange starts
            // the next attempt once a network returns.
            if (myNetUtil.getNetworkState(this) == myNetUtil.NONE) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(mPAlarmIntent);
                
            } else {
                String account = PreferenceUtils.getPrefString(this,
                        "account", "");
                String password = PreferenceUtils.getPrefString(this,
                        "password", "");
                if (!TextUtils.isEmpty(account)
                        && !TextUtils.isEmpty(password)) {
                    // The "reconnect" preference defaults to true when it is unset.
                    boolean bReconnect = PreferenceUtils.getPrefBoolean(
                            WXService.this,
                            "reconnect", true);
                    if (bReconnect) {
                        L.d(TAG, "connectionFailed(): registering reconnect in "
                                + mReconnectTimeout + "s");
                        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // Example: the first failure sets the alarm 5 × 1000 ms from now and
                        // raises the delay to 10; later failures wait 10, 20, 40, 80, 160 and 320
                        // s, then 640 is clamped to 600 for every further attempt.
                        alarmMgr.set(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis()
                                        + mReconnectTimeout * 1000,
                                mPAlarmIntent);
                        
                        mReconnectTimeout = mReconnectTimeout * 2;
                        if (mReconnectTimeout > RECONNECT_MAXIMUM) {
                            mReconnectTimeout = RECONNECT_MAXIMUM;
                        }
                    } else {
                        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        alarmMgr.cancel(mPAlarmIntent);
                    }
                } else {
                    L.d(TAG, "account = null || password = null");
                }
            }
        }
    }
    
    private void postConnectionScuessed() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionScuessed();
            }
        });
    }
    
    /**
     * Resetting the delay means the next disconnect retries after 5 s again.
     */
    private void connectionScuessed() {
        mConnectedState = CONNECTED;
        mReconnectTimeout = RECONNECT_AFTER;
        if (mConnectionStatusCallback != null) {
            mConnectionStatusCallback
                    .connectionStatusChanged(mConnectedState, "");
        }
    }
    
    /**
     * Handles RECONNECT_ALARM broadcasts set by connectionFailed and starts a new Login if
     * reconnecting is still wanted.
     */
    private class ReconnectAlarmReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context ctx, Intent i) {
            L.i("Alarm received.");
            if (!PreferenceUtils.getPrefBoolean(WXService.this,
                    "reconnect", true)) {
                return;
            }
            // CONNECTING also aborts here, so an alarm never starts a second attempt alongside one
            // in progress.
            if (mConnectedState != DISCONNECTED) {
                L.d("Reconnect attempt aborted: we are connected again!");
                return;
            }
            String account = PreferenceUtils.getPrefString(WXService.this,
                    "account", "");
            String password = PreferenceUtils.getPrefString(WXService.this,
                    "password", "");
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
                Login(account, password);
            } else {
                L.d("account = null || password = null");
            }
        }
    }
    
    private void postConnecting() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                connecting();
            }
        });
    }
    
    private void connecting() {
        mConnectedState = CONNECTING;
        if (mConnectionStatusCallback != null) {
            mConnectionStatusCallback
                    .connectionStatusChanged(mConnectedState, "");
        }
    }
    
    /**
     * Static and single-valued: one registered callback serves the service, and a later
     * registration replaces it.
     */
    static serviceCallback sc = null;
    
    public static void registerServiceCallback(serviceCallback s) {
        sc = s;
    }
    
    /**
     * Group messages (sender containing "flock") are checked against the per-user "allgroup"
     * table; isclose = 1 drops the message with no refresh, sound or notification, and a missing
     * row lets it through.
     */
    public void newMessage(String from, String message, int bodyType) {
        if (from.contains("flock")) {
            MydbHelp mdb = new MydbHelp(this);
            SQLiteDatabase sqldb = mdb.getWritableDatabase();
            String userid = PreferenceUtils.getPrefString(this,
                    "userId", "");
            cursor = sqldb.query("allgroup" + userid,
                    new String[] { "isclose" },
                    "jid=?", new String[] { from }, null,
                    null, null);
            // Cursor, database and helper are closed on both branches before the method goes on.
            if (cursor.moveToFirst()) {
                int closeStatus = cursor.getInt(0);
                cursor.close();
                sqldb.close();
                mdb.close();
                if (closeStatus == 1) {
                    return;
                }
            } else {
                cursor.close();
                sqldb.close();
                mdb.close();
            }
        }
        // UI work is posted to the main handler, and currentTime is only touched there.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sc != null) {
                    sc.doReflash();
                }
                
                long lastTime = currentTime;
                currentTime = System.currentTimeMillis();
                // currentTime moves on every message, even silent ones; for messages at 0, 500 and
                // 1200 ms, the second is silent (500 < 700) and the third plays (1200 - 500 =
                // 700).
                boolean tooSoon = currentTime - lastTime < 700;
                // Sound plays only when "ringtone" is true or unset and TimeUtil.canDo allows it.
                if (PreferenceUtils.getPrefBoolean(WXService.this,
                        "ringtone", true)
                        && TimeUtil.canDo(WXService.this) && !tooSoon) {
                    
                    // Each sound gets its own player, which releases itself when playback ends.
                    MediaPlayer player = MediaPlayer.create(WXService.this, R.raw.office);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                }
                // 判断内容类型
                String temp;
                // Media body types are replaced by fixed labels in the notification text; any
                // other type shows the message itself.
                if (bodyType == ChatTypeConstants.MESSAGE_JSON) {
                    temp = "[图文消息]";
                } else if (bodyType == ChatTypeConstants.MESSAGE_IMG) {
                    temp = "[图片消息]";
                } else if (bodyType == ChatTypeConstants.MESSAGE_VOICE) {
                    temp = "[声音消息]";
                } else {
                    temp = message;
                }
                if (!isAppOnForeground()) {
                    // Notifies only while the app is in the background; the last argument is true
                    // when no client is bound for this sender.
                    notifyClient(from, "收到新消息", temp,
                            !mIsBoundTo.contains(from));
                }
            }
        });
    }
    
    public void forceExit() {
        mMainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setClass(getApplicationContext(), Exit.class);
                i.putExtra("forceExit", true);
                startActivity(i);
            }
        });
    }
    
    public void breakFlock(final JSONObject root) {
        mMainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Needs "flockId" and "body" in the JSON; the group's recent chat entry is removed
                // under the id plus the FLOCK suffix before Exit is shown.
                String id = root.getString("flockId");
                String body = root.getString("body");
                RecentChatAdapter.removeChatHistory(id + ChatTypeConstants.FLOCK);
                
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("isBreak", true);
                i.putExtra("message",
                        body + "                 ");
                i.setClass(getApplicationContext(), Exit.class);
                startActivity(i);
            }
        });
    }
    
    public void BeOutOfFlock(final JSONObject root) {
        mMainHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Same flow as breakFlock, but Exit receives the BeOutOfFlock extra instead of
                // isBreak.
                String id = root.getString("flockId");
                String body = root.getString("body");
                RecentChatAdapter.removeChatHistory(id + ChatTypeConstants.FLOCK);
                
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("BeOutOfFlock", true);
                i.putExtra("message",
                        body + "                 ");
                i.setClass(getApplicationContext(), Exit.class);
                startActivity(i);
            }
        });
    }
    
    public void rosterChanged() {
        
        // A connection object that exists but is no longer authenticated is treated as a silent
        // drop and goes through the normal reconnect path.
        if (mSmackable != null && mSmackable != null
                && !mSmackable.isAuthenticated()) {
            L.i("rosterChanged(): disconnected without warning");
            connectionFailed(DISCONNECTED_WITHOUT_WARNING);
        }
    }
    
    public void updateServiceNotification(String message) {
        // Runs only while the "foregroundService" preference is true or unset.
        if (PreferenceUtils.getPrefBoolean(this,
                "foregroundService", true)) {
            String title = PreferenceUtils.getPrefString(this,
                    "account", "");
            Notification n = new Notification(R.drawable.login_default_avatar,
                    title, System.currentTimeMillis());
            n.flags = Notification.FLAG_NO_CLEAR
                    | Notification.FLAG_ONGOING_EVENT;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            n.contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The legacy Notification is rebuilt with a builder so that it carries the channel id
            // and the content text.
            n = Notification.Builder.recoverBuilder(this, n).setChannelId(NOTIFICATION_CHANNEL)
                    .setContentTitle(title).setContentText(message).build();
            // The same notification id is reused, so each call updates the one ongoing
            // notification instead of adding another.
            startForeground(SERVICE_NOTIFICATION, n);
        }
    }
    
    public boolean isAppOnForeground() {
        // The app is in the foreground when the top running task belongs to
        // this package
        
        List<ActivityManager.RunningTaskInfo> taskInfos = mActivityManager.getRunningTasks(1);
        return taskInfos.size() > 0
                && TextUtils.equals(getPackageName(), taskInfos.get(0).topActivity.getPackageName());
    }
    
    /**
     * Called by the broadcast receiver when the network changes; a returning network triggers an
     * immediate Login instead of waiting for the backoff alarm.
     */
    @Override
    public void onNetChange() {
        if (myNetUtil.getNetworkState(this) == myNetUtil.NONE) {
            connectionFailed(NETWORK_ERROR);
            return;
        }
        // Login drops the call when an attempt is already running, so repeated network events do
        // not start parallel logins.
        if (!isAuthenticated()) {
            String account = PreferenceUtils.getPrefString(this,
                    "account", "");
            String password = PreferenceUtils.getPrefString(this,
                    "password", "");
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)
                    && PreferenceUtils.getPrefBoolean(WXService.this,
                            "reconnect", true)) {
                Login(account, password);
            }
        }
    }
    
    /**
     * Keeps the service in the foreground with a notification while the app is in the background
     * and removes it when the app is on top.
     */
    Runnable monitorStatus = new Runnable() {
        @Override
        public void run() {
            try {
                L.i("monitorStatus is running... " + mPackageName);
                // Cancels any other queued copy, so a resume check also cancels a pause check that
                // is still waiting.
                mMainHandler.removeCallbacks(monitorStatus);
                if (!isAppOnForeground()) {
                    L.i("app run in background...");
                    updateServiceNotification(getString(R.string.service_in_background));
                } else {
                    stopForeground(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public void activityOnResume() {
        L.i("activity onResume ...");
        // Runs at once, so its removeCallbacks drops a delayed check queued by the previous
        // activity's pause.
        mMainHandler.post(monitorStatus);
    }
    
    @Override
    public void activityOnPause() {
        L.i("activity onPause ...");
        // The one-second delay lets the resume of a following activity of this app run its check
        // first and cancel this one.
        mMainHandler.postDelayed(monitorStatus, 1000);
    }
    
}
