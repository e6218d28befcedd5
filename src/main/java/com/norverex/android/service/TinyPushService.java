/*
 * Keeps a push connection to the server alive inside a foreground service. Static helpers send
 * start and stop intents and keep a service state, the credentials and the last notified "missed"
 * count in preferences under TAG. onStart turns intents into ServiceCommands on the inherited
 * handler, and processHandlerMessage runs them one at a time: connect, LOGIN, ping, PAUSE,
 * RECONNECT and STOP. AlarmManager intents drive heartbeats and the session timeout, and
 * connectivity broadcasts queue PAUSE or RECONNECT. AdaptivePingManager sets the ping interval and
 * counts reconnect attempts and unacknowledged pings.
 */
package com.norverex.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources.NotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.norverex.android.R;
import com.norverex.android.error.ErrorReporter;
import com.norverex.android.notification.NotificationHandler;
import com.norverex.android.notification.Notifier;
import com.norverex.android.util.Generic;
import com.norverex.android.util.PasswordCrypto;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.constants.OnlineConstants.OnlineStatus;
import com.melmelia.norverex.integration.jswitch.packet.Packet;

import java.io.UnsupportedEncodingException;

import junit.framework.Assert;

public class TinyPushService extends AbsForegroundService {

	public static final String TAG = TinyPushService.class.getSimpleName();

	/**
	 * Added to a ping interval both when scheduling the heartbeat after a ping and when judging a
	 * ping expired; a 60 s ping gives an 80 s heartbeat.
	 */
	private static final int NETWORK_TOLORANCE_SECS = 20;

	/**
	 * Passed to loginSync as its wait limit for a login reply.
	 */
	private static final int WAIT_SECS_FOR_LOGIN = 20;

	private static final String ACTION_PREFIX = "com.norverex.android.service.intent.action.";
	private static final String ACTION_START = ACTION_PREFIX + "TINYPUSH_START";
	private static final String ACTION_STOP = ACTION_PREFIX + "TINYPUSH_STOP";
	private static final String ACTION_HEARTBEAT = ACTION_PREFIX + "TINYPUSH_HEARTBEAT";
	private static final String ACTION_SESSION_TIMEOUT = ACTION_PREFIX + "TINYPUSH_SESSION_TIMEOUT";

	/**
	 * These three are registered under the same strings used as intent actions, so onStart can map
	 * an incoming action straight to a command with ServiceCommand.get(action).
	 */
	public static final ServiceCommand CMD_START = ServiceCommand.register(ACTION_START);
	public static final ServiceCommand CMD_STOP = ServiceCommand.register(ACTION_STOP);
	public static final ServiceCommand CMD_HEARTBEAT = ServiceCommand.register(ACTION_HEARTBEAT);
	
	/**
	 * These commands are queued only by this class's own code through sendCommand, not by the
	 * static intent helpers.
	 */
	public static final ServiceCommand CMD_PAUSE = ServiceCommand.register("PAUSE");
	public static final ServiceCommand CMD_RECONNECT = ServiceCommand.register("RECONNECT");
	public static final ServiceCommand CMD_LOGIN = ServiceCommand.register("LOGIN");
	
	// this will be sent from AlarmManager to indicate the session has expired.
	public static final ServiceCommand CMD_SESSION_EXPIRED = ServiceCommand.register(ACTION_SESSION_TIMEOUT);

	/**
	 * Keys for the extras that actionStart, actionStop and scheduleWakeupAction put on the intents
	 * they send.
	 */
	private static final String INTENT_EXTRA_ONLINE_STATUS = "OnlineStatus";
	private static final String INTENT_EXTRA_SESSEION_TIMEOUT = "SessionTimeout";
	private static final String INTENT_EXTRA_CALLER = "Caller";
	private static final String INTENT_EXTRA_RESOURCE_ID = "ResourceId";
	
	// service states, persisted in the preferences
	private static final int SERVICE_STATE_STOPPED = 0;
	/**
	 * START_REQUESTED is written before the service exists and onCreate promotes it to STARTED;
	 * finding STARTED in onCreate means the process was recreated, so START is queued again.
	 * Absent means STOPPED.
	 */
	private static final int SERVICE_STATE_START_REQUESTED = 1;
	private static final int SERVICE_STATE_STARTED = 2;
	private static final String PREF_KEY_SERVICE_STATUS = "serviceStatus";
	/**
	 * Highest "missed" header value already shown as a notification; onCreate resets it to 0 on a
	 * fresh start.
	 */
	private static final String PREF_KEY_MISSED = "missed";
	private static final String PREF_KEY_USERNAME = "username";
	/**
	 * Holds the output of PasswordCrypto.encrypt; it is decrypted again when LOGIN runs.
	 */
	private static final String PREF_KEY_PASSWORD = "password";
	
	/**
	 * Checks if the Tinypush service is enabled according to the package manager.
	 * Enabled here means whether the service is in PackageManager.COMPONENT_ENABLED_STATE_DEFAULT or PackageManager.COMPONENT_ENABLED_STATE_ENABLED
	 */
	public static boolean isPackageEnabled(Context context){
		// Only the explicit DISABLED setting counts as off, so DEFAULT and ENABLED both return
		// true.
		PackageManager pm = context.getPackageManager();
		return !(PackageManager.COMPONENT_ENABLED_STATE_DISABLED == pm.getComponentEnabledSetting(new ComponentName(context, TinyPushService.class)));
	}
	
	/**
	 * Checks if the package is enabled by package manager(Ref to isPackageEnabled), and also evaluates the user's preferred state for PUSH notifications.
	 * The service must be both enabled according to package manager, and also enabled(started) by the user for PUSH notifications.
	 */
	public static boolean isEnabled(Context context){
		boolean result = false;
		
		// Ensure it's enabled on the package manager
		if(isPackageEnabled(context)){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// An absent preference counts as enabled.
			result = prefs.getBoolean("pushNotificationsPref", true);
		}
		
		return result;
	}

	private static void actionStart(final Context ctx, final int onlineStatus, final int sessionTimeoutSecs) {
		final Intent i = new Intent(ctx, TinyPushService.class);
		i.setAction(ACTION_START);
		i.putExtra(INTENT_EXTRA_ONLINE_STATUS, onlineStatus);
		// The timeout extra is added only when positive, so onStart schedules a session alarm only
		// in that case.
		if (sessionTimeoutSecs > 0) {
			i.putExtra(INTENT_EXTRA_SESSEION_TIMEOUT, sessionTimeoutSecs);
		}
		i.putExtra(INTENT_EXTRA_CALLER, "MainApp");
		ctx.startService(i);
	}

	private static void actionStop(final Context ctx, final int stringId) {
		final Intent i = new Intent(ctx, TinyPushService.class);
		i.setAction(ACTION_STOP);
		// With no resource id, onStart reads 0 and the STOP handler posts no alert notification.
		if (stringId > 0) {
			i.putExtra(INTENT_EXTRA_RESOURCE_ID, stringId);
		}
		ctx.startService(i);
	}
	
	public static boolean isStarted(final Context ctx) {
		// START_REQUESTED counts as started, so commands are accepted between the request and
		// onCreate.
		return (getServiceState(ctx) != SERVICE_STATE_STOPPED);
	}
	
	private static void setServiceState(final Context ctx, final int state) {
		// Mode 0 (private) on the file named TAG, the same file onCreate opens as mPrefs, so
		// state, missed count and credentials share it.
		final SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);
		// commit writes synchronously, so the state is stored before the caller goes on to send
		// its intent.
		prefs.edit().putInt(PREF_KEY_SERVICE_STATUS, state).commit();
	}
	
	private static int getServiceState(final Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences(TAG, 0);
		return prefs.getInt(PREF_KEY_SERVICE_STATUS, SERVICE_STATE_STOPPED);
	}

	public static void startTinyPushService(final Context ctx, final OnlineStatus onlineStatus, final int sessionTimeoutSecs) {
		Log.d(TAG, "startTinyPushService - os:" + onlineStatus + ", sessionTimeoutSecs:" + sessionTimeoutSecs);
		// Only a stopped service moves to START_REQUESTED; a running one stays STARTED, so a
		// repeated start does not make onCreate reset the missed count.
		if (!isStarted(ctx)) {
			setServiceState(ctx, SERVICE_STATE_START_REQUESTED);
		}
		actionStart(ctx, onlineStatus.getServerValue(), sessionTimeoutSecs);
	}

	public static void stopTinyPushService(final Context ctx) {
		Log.d(TAG, "stopTinyPushService");
		actionStop(ctx, -1);
	}
	
	public static void stopTinyPushService(final Context ctx, final int stringId) {
		Log.d(TAG, "stopTinyPushService - notification stringId:" + stringId);
		actionStop(ctx, stringId);
	}
	
	public static void setLoginInfo(final Context context, final String username, final String password) {
		final SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
		final Editor edit = prefs.edit();
		edit.putString(PREF_KEY_USERNAME, username);
		// An empty password leaves the previously stored one in place, while the username is
		// always overwritten.
		if (!TextUtils.isEmpty(password)) {
			final String encrypted = PasswordCrypto.encrypt(password);
			edit.putString(PREF_KEY_PASSWORD, encrypted);
		}
		edit.commit();	
	}
	
	private NotificationHandler mNotificationHandler;
	private TinyPushConnectionController mConnection;
	/**
	 * One instance for the service's lifetime; its counters persist across reconnects and are
	 * reset after a successful login or after giving up.
	 */
	private AdaptivePingManager mPingManager = new AdaptivePingManager();
	/**
	 * Set from the START intent and used for the connected notification text after login.
	 */
	private OnlineStatus mOnlineStatus = null;
	private SharedPreferences mPrefs;

	/**
	 * Hooks the controller's ping, message and ack callbacks into the ping manager, the heartbeat
	 * alarm and notifications.
	 */
	private class TinyPushConnectionController extends TinyPushController {

		@Override
		protected void sendPing(final int intervalSec) {
			try {
				// The ping is counted before it is sent, so the fourth unacknowledged one throws
				// and is never sent.
				mPingManager.onPingSent(intervalSec, System.currentTimeMillis());
				super.sendPing(intervalSec);
				// If no ack arrives, this alarm fires a HEARTBEAT after the interval plus
				// tolerance, and getPingInterval then finds the ping expired.
				scheduleHeartbeat(intervalSec + NETWORK_TOLORANCE_SECS, "sendPing");
			} catch (AdaptivePingManager.TooManyNotAckedPingsException e) {
				Log.w(TAG, e.toString());
				updateServiceNotification(R.drawable.stat_unavailable, getString(R.string.not_connected), false);
				mPingManager.reset();
				// Too many lost pings: close the connection and back off for the long interval. The
				// next HEARTBEAT finds it logged out and reconnects.
				close();
				scheduleHeartbeat(mPingManager.getLongReconnectInterval(), "reconnect");
			}
		}

		@Override
		protected void onMesg(Packet p) {
			super.onMesg(p);
			
			// Only a count above the stored one notifies. After onCreate stores 0, a packet with
			// missed 0 is skipped and missed 1 notifies; repeated packets with the same count are
			// skipped.
			int missed = p.getHeaderInt("missed");
			if (missed > mPrefs.getInt(PREF_KEY_MISSED, -1)) {
				mPrefs.edit().putInt(PREF_KEY_MISSED, missed).commit();
				
				String message = null;
				try {
					// If decoding fails, message stays null and the notification is still posted.
					message = new String(p.getBody().toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "onMesg", e);
				}
				Notifier.notifyTinyPushIncomingMessage(mNotificationHandler, missed, message);
			} else {
				Log.w(TAG, "already handled missed count: " + missed);
			}
		}
		
		@Override
		protected void onPingAcked(Packet p) {
			super.onPingAcked(p);
			
			// Clears the unacknowledged count; the queued HEARTBEAT then sends the next ping with
			// a newly computed interval.
			mPingManager.onPingAcked();
			if ( null != mServiceHandler ) {
				mServiceHandler.sendCommand(CMD_HEARTBEAT);
			}
		}
	}

	/**
	 * Tracks the adaptive ping interval, a one-shot fast-ping mode, reconnect attempts and
	 * unacknowledged pings for the service.
	 */
	private static class AdaptivePingManager {

		private static final int MAX_RECONNECT_COUNT = 10;
		private static final int MIN_RECONNECT_INTERVAL_SECS = 10;
		private static final int MAX_RECONNECT_INTERVAL_SECS = 5 * 60; // 5 mins
		
		private static final int LONG_TERM_RECONNECT_INTERVAL_SECS = 20 * 60; // 20 mins
		
		private static final int FAST_PING_INTERVAL_SECS = 5;
		private static final int MIN_PING_INTERVAL_SECS = 30;
		private static final int MAX_PING_INTERVAL_SECS = 20 * 60;
		
		private static final int INITIAL_PING_INTERVAL_SECS = 60;
		
		private long mLastPingSentTime;
		private int mLastPingSentInterval = INITIAL_PING_INTERVAL_SECS;
		
		private static final int MAX_UNACKED_PING_COUNT = 4;
		
		private int mPingInterval = INITIAL_PING_INTERVAL_SECS;
		
		private boolean mFastPingMode = false;
		
		private int mReconnectCount = 0;
		
		private int mPingSentCount = 0;
		
		public static class TooManyNotAckedPingsException extends Exception {
			private static final long serialVersionUID = 1L;
		}
		
		/**
		 * Returns true for counts 1 to 9 and false on the 10th call, so a cycle makes nine connect
		 * attempts before the long backoff.
		 */
		public synchronized boolean tickReconnectCounter() {
			mReconnectCount ++;
			return (mReconnectCount < MAX_RECONNECT_COUNT);
		}
		public synchronized int getReconnectCount(){
			return mReconnectCount;
		}
		public int getReconnectInterval() {
			// Count times 10 s, clamped to 10..300 s: count 1 gives 10, count 4 gives 40, count 9
			// gives 90.
			return Math.max(MIN_RECONNECT_INTERVAL_SECS, Math.min((mReconnectCount* MIN_RECONNECT_INTERVAL_SECS), MAX_RECONNECT_INTERVAL_SECS));
		}
		
		public int getLongReconnectInterval(){
			return LONG_TERM_RECONNECT_INTERVAL_SECS;			
		}
		
		/**
		 * Records the interval and time even when it throws. With three pings unacknowledged, the
		 * fourth call resets the count and throws.
		 */
		public synchronized void onPingSent(final int intervalSec, final long sentMillis) throws TooManyNotAckedPingsException {
			mLastPingSentInterval = intervalSec;
			mLastPingSentTime = sentMillis;
			
			mPingSentCount++;
			Log.d(TAG, "onPingSent - unAckedPingCount:" + mPingSentCount );
			
			if( mPingSentCount >= MAX_UNACKED_PING_COUNT){
				mPingSentCount = 0;
				throw new TooManyNotAckedPingsException();			
			}
		}
		
		public synchronized void onPingAcked() {
			mPingSentCount = 0;
		}
		
		/**
		 * Leaves the unacknowledged count and the last ping time untouched.
		 */
		public synchronized void reset() {
			mPingInterval = INITIAL_PING_INTERVAL_SECS;
			mFastPingMode = false;
			mReconnectCount = 0;
		}
		
		private synchronized boolean isPingExpired() {
			final long now = System.currentTimeMillis();
			// True when more than interval plus 20 s has passed since the last send; a 60 s ping
			// expires after 80 s.
			return (now - mLastPingSentTime > (mLastPingSentInterval + NETWORK_TOLORANCE_SECS) * 1000);
		}
		
		/**
		 * Computes the next interval from the previous ping. Before any ping mLastPingSentTime is
		 * 0, so the expired branch runs: the stored 60 becomes 30 and 5 is returned.
		 */
		private synchronized int getPingInterval() {
			int pi = mPingInterval;
			
			// if currently in fast ping mode and response received from server,
			// do regular ping
			if (mFastPingMode) {
				mFastPingMode = false;
				
				Log.w(TAG, "after fastPingInterval:" + pi);
			} else if (isPingExpired()) {
				// Halves the stored interval with a 30 s floor, then sends a single 5 s ping to
				// probe the link.
				int decreasedPi = (int) (pi * 0.5);
				mPingInterval = Math.max(decreasedPi , MIN_PING_INTERVAL_SECS);
				pi = FAST_PING_INTERVAL_SECS;
				mFastPingMode = true;
				Log.w(TAG, "PI decreased to " + mPingInterval + ", do short ping once:" + pi);
			} else {
				// Growth doubles below 600 s and adds 60 s from 600 s, capped at 1200: 30, 60,
				// 120, 240, 480, 960, 1020 and so on up to 1200.
				if(pi >= (MAX_PING_INTERVAL_SECS / 2) )
					pi += 60;
				else
					pi *= 2;
				
				pi = Math.min(pi, MAX_PING_INTERVAL_SECS);
				mPingInterval = pi;
				Log.d(TAG, "PI increased to " + pi);
			}
			return pi;
		}
	}

	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		// CONNECTIVITY_ACTION is a sticky broadcast, so the first intent after registering reports
		// the current state rather than a change and is skipped.
		boolean mIsFirstIntent = true;
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			
			final boolean connected = (netInfo != null && netInfo.isConnected());
			if(mIsFirstIntent) {
				mIsFirstIntent = false;
			}else{				
				Log.w(TAG, " *** Connectivity changed - connected:" + connected + " ***");
				
				if (TinyPushService.isStarted(context) ) {
					if( null != mServiceHandler ) {
						// A connected network closes and restarts the connection; a lost network
						// pauses it.
						mServiceHandler.sendCommand((connected)? CMD_RECONNECT : CMD_PAUSE);
					}				
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		startForegroundCompat(this.getString(R.string.connection_state_connecting));

		mNotificationHandler = new NotificationHandler(this);
		mPrefs = getSharedPreferences(TAG, 0);

		// Clears any heartbeat alarm left by an earlier instance before commands start running.
		cancelHeartbeat();
		
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Created before the state switch so that a queued START finds mConnection set.
		mConnection = new TinyPushConnectionController();
		
		switch(getServiceState(this)) {
		case SERVICE_STATE_START_REQUESTED:
			Log.d(TAG, "onCreate");
			// Fresh start: resetting the count means the first message notifies only if its missed
			// header is at least 1.
			mPrefs.edit().putInt(PREF_KEY_MISSED, 0).commit();
			setServiceState(this, SERVICE_STATE_STARTED);
			break;
		case SERVICE_STATE_STARTED:
			Log.w(TAG, "onCreate - service might be killed abnormally. starting service automatically");
			// START_REQUESTED needs no command here because the start intent that follows carries
			// START.
			mServiceHandler.sendCommand(CMD_START);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {

		Log.d(TAG, "Service::onDestroy");

		// Alarms are cancelled so no heartbeat or session intent arrives after the service is
		// gone.
		cancelHeartbeat();
		cancelSessionTimeoutAlarm();

		unregisterReceiver(mConnectivityChanged);

		mConnection.close();
		
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		Log.d(TAG, "Service.onStart - caller:" + intent.getStringExtra(INTENT_EXTRA_CALLER)
				+ ", intent:" + intent.getAction());
		
		// Held while commands are pending; processHandlerMessage releases it once the queue is
		// empty.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}

		Assert.assertNotNull(mServiceHandler);

		String action = intent.getAction();
		int arg1 = -1;
		int arg2 = -1;
		// The session alarm becomes a STOP intent carrying the alert resource id for error code
		// 28.
		if (ACTION_SESSION_TIMEOUT.equals(action)) {
			stopTinyPushService(this, ErrorReporter.getErrorMessageId(this, 28));
		} else {
			if (ACTION_START.equals(action)) {
				if (intent.hasExtra(INTENT_EXTRA_SESSEION_TIMEOUT)) {
					scheduleSessionTimeoutAlarm(intent.getIntExtra(INTENT_EXTRA_SESSEION_TIMEOUT, 10));
				}
				if (intent.hasExtra(INTENT_EXTRA_ONLINE_STATUS)) {
					// Without the extra the status stays as before; the default inside is
					// STATUS_ONLINE's server value.
					mOnlineStatus = OnlineConstants.get(intent.getIntExtra(INTENT_EXTRA_ONLINE_STATUS,
							OnlineConstants.STATUS_ONLINE.getServerValue()));
				}
			} else if (ACTION_STOP.equals(action)) {
				// 0 when absent, which means no alert notification on stop.
				arg1 = intent.getIntExtra(INTENT_EXTRA_RESOURCE_ID, 0);
			}

			// arg1 carries the resource id for STOP and -1 otherwise; arg2 is always -1.
			mServiceHandler.sendCommand(ServiceCommand.get(action), arg1, arg2);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void processHandlerMessage(ServiceHandler handler, Message msg) {
		Log.d(TAG, " ***** processMessage:" + msg + " *****");
		// Commands run only while the stored state is not STOPPED; otherwise the service stops
		// itself.
		if (isStarted(this) && mConnection != null) {
			
			ServiceCommand cmd = null;
			if ( msg.obj instanceof ServiceCommand) {
				cmd = (ServiceCommand) msg.obj;
			}

			// STOP takes priority even when it is only queued behind the current command.
			if (CMD_STOP.equals(cmd) || handler.hasCommands(CMD_STOP)) {
				
				// Clears queued handler messages with what 0 before stopping.
				mServiceHandler.removeMessages(0);
				setServiceState(this, SERVICE_STATE_STOPPED);
				
				if (msg.arg1 > 0) {
					
					String alertMessage = null;
					
					try {
						// A missing resource id throws here, and then no alert is posted.
						alertMessage = this.getString(msg.arg1);
					} catch (NotFoundException e) {
						Log.w(TAG, "ResourceNotFound:" + e);
					}
					
					if (!TextUtils.isEmpty(alertMessage)) {
						NotificationHandler.NotificationData notiInfo = new NotificationHandler.NotificationData();
						notiInfo.icon = R.drawable.stat_unavailable;
						notiInfo.title = this.getString(R.string.app_name);
						notiInfo.body = alertMessage;
						notiInfo.ticker = alertMessage;
						notiInfo.autoCancel = true;
	
						mNotificationHandler.addNotification(notiInfo);
					}
				}
				
				// onDestroy then cancels both alarms and closes the connection.
				this.stopSelf();
				return;
				
			} else if (handler.hasCommands(cmd)) {
				Log.d(TAG, "skipped " + cmd + ", same command is in the queue");
				return;
			} else if (CMD_START.equals(cmd) || CMD_HEARTBEAT.equals(cmd)) {
				// A pending PAUSE or RECONNECT takes precedence over connecting or pinging.
				if (handler.hasCommands(CMD_PAUSE)) {
					Log.d(TAG, "skipped "+ cmd +", PAUSE is in the queue");
					return;
				} else if (handler.hasCommands(CMD_RECONNECT)) {
					Log.d(TAG, "skipped "+ cmd +", RECONNECT is in the queue");
					return;
				}

				if (!isNetworkAvailable()) {
					Log.w(TAG, "Network is unavailable - do PAUSE action");
					handler.sendCommand(CMD_PAUSE);
					return;
				} else if (mConnection.isLoggedIn()) {
					// Logged in: a START or HEARTBEAT just sends the next ping.
					mConnection.sendPing(mPingManager.getPingInterval());
				} else if (mPingManager.tickReconnectCounter()) {

					final int reconnectCount = mPingManager.getReconnectCount();
					// From the second attempt on, the notification shows progress such as
					// "(2/10)".
					if( reconnectCount > 1){

						updateServiceNotification(
								R.drawable.stat_reconnecting, 
								getString(R.string.connection_state_reestablishing) + " ("+ reconnectCount + "/" + AdaptivePingManager.MAX_RECONNECT_COUNT + ")", 
								true);
					}

					final String server = getString(R.string.default_push_server);
					final String port = getString(R.string.default_push_port);

					// An old socket is closed first; isConnected is then read again once connect
					// returns.
					if (mConnection.isConnected()) {
						mConnection.close();
					}
					mConnection.connect(server, port);


					if (mConnection.isConnected()) {
						handler.sendCommand(CMD_LOGIN);
					} else {
						// Connect failed: retry after count times 10 s, e.g. 30 s on the third
						// attempt.
						scheduleHeartbeat(mPingManager.getReconnectInterval(), "reconnect");					
					}
				} else {
					// Tenth attempt: the counter is reset and the next cycle starts after 20
					// minutes.
					Log.w(TAG, "failed to connect to the server - exceeded max reconnection");

					updateServiceNotification(R.drawable.stat_unavailable , getString(R.string.not_connected), false);
					mPingManager.reset();
					scheduleHeartbeat(mPingManager.getLongReconnectInterval(), "reconnect");
				}
			} else if (CMD_PAUSE.equals(cmd)) {
				// When PAUSE and RECONNECT are both queued, the earlier one is skipped, so the
				// later connectivity event wins.
				if (!handler.hasCommands(CMD_RECONNECT)) {

					cancelHeartbeat();
					mConnection.close();
					// With the heartbeat cancelled, nothing reconnects until a RECONNECT, START or
					// other heartbeat arrives.
					updateServiceNotification(R.drawable.stat_unavailable , getString(R.string.not_connected), true);
				} else {
					Log.d(TAG, "skipped PAUSE, RECONNECT is in the queue");
				}
			} else if (CMD_RECONNECT.equals(cmd)) {
				if (!handler.hasCommands(CMD_PAUSE)) {

					cancelHeartbeat();
					mConnection.close();
					// The queued START goes through the connect branch because the connection was
					// just closed.
					handler.sendCommand(CMD_START);
				} else {
					Log.d(TAG, "skipped RECONNECT, PAUSE is in the queue");
				}
			} else if (CMD_LOGIN.equals(cmd)) {
				if (handler.hasCommands(CMD_PAUSE)) {
					Log.d(TAG, "skipped LOGIN, PAUSE is in the queue");
					return;
				} else if (handler.hasCommands(CMD_RECONNECT)) {
					Log.d(TAG, "skipped LOGIN, RECONNECT is in the queue");
					return;
				}

				final String username = mPrefs.getString(PREF_KEY_USERNAME, null);
				final String passwordEncrypted = mPrefs.getString(PREF_KEY_PASSWORD, null);

				String password = null;
				if (!TextUtils.isEmpty(passwordEncrypted)) {
					password = PasswordCrypto.decrypt(passwordEncrypted);
				}

				// A missing credential stops the service with no alert notification.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					Log.w(TAG, "check the username/passoword are not empty");
					stopTinyPushService(this);
				} else if (mConnection.isConnected()) {
					// Blocks for up to WAIT_SECS_FOR_LOGIN waiting for the login result.
					final int errorCode = mConnection.loginSync(username, password, WAIT_SECS_FOR_LOGIN);

					// 0 means success: counters reset, connected status shown and the first ping
					// sent.
					if ( errorCode == 0 ) {
						mPingManager.reset();
						updateServiceNotification(R.drawable.stat_connected , getString(Generic.onlineStateToStrId(mOnlineStatus)), true);
						mConnection.sendPing(mPingManager.getPingInterval());
					} else if (errorCode < 0) {									
						// negative codes: retry the login later
						scheduleHeartbeat(mPingManager.getReconnectInterval(), "reconnect");
					} else {
						// Positive codes stop the service and show the mapped error message.
						stopTinyPushService(this, ErrorReporter.getErrorMessageId(this, errorCode));
					}
				}
			}

			// Releases the wake lock only when no handler message remains queued.
			if (!handler.hasMessages(0) && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		} else {
			stopSelf();
		}
	}

	private void scheduleWakeupAction(String action, int delaySecs, String caller) {
		Intent i = new Intent();
		i.setClass(this, TinyPushService.class);
		i.setAction(action);
		i.putExtra(INTENT_EXTRA_CALLER, caller);
		long now = System.currentTimeMillis();
		long wakeupTime = now + delaySecs * 1000;

		Log.d(TAG, "scheduleWakeupAction:" + Generic.formatDebugTime(wakeupTime, now));

		// Intents that differ only in extras match the same PendingIntent, so each action has a
		// single alarm, which the cancel and set replace.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		mgr.cancel(pi);
		// RTC_WAKEUP wakes the device at the wall-clock time.
		mgr.set(AlarmManager.RTC_WAKEUP, wakeupTime, pi);
	}

	private void cancelWakeupAction(String action) {
		// Built without extras, this intent still matches the PendingIntent made in
		// scheduleWakeupAction.
		Intent i = new Intent();
		i.setClass(this, TinyPushService.class);
		i.setAction(action);

		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		mgr.cancel(pi);
	}

	private void scheduleSessionTimeoutAlarm(int sessionTimeoutSecs) {
		scheduleWakeupAction(ACTION_SESSION_TIMEOUT, sessionTimeoutSecs, null);
	}

	private void cancelSessionTimeoutAlarm() {
		cancelWakeupAction(ACTION_SESSION_TIMEOUT);
	}

	private void scheduleHeartbeat(int heartbeatSecs, String caller) {
		scheduleWakeupAction(ACTION_HEARTBEAT, heartbeatSecs, caller);
	}

	private void cancelHeartbeat() {
		cancelWakeupAction(ACTION_HEARTBEAT);
	}

	private boolean isNetworkAvailable() {
		NetworkInfo activeNetworkInfo = mConnMan.getActiveNetworkInfo();
		// No active network counts as unavailable.
		return activeNetworkInfo == null ? false : activeNetworkInfo.isConnected();
	}
}
