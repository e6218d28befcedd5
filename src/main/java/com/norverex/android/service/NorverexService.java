/*
 * Runs as a foreground service that hands bound clients the shared controllers, mirrors the
 * account's online status into the service notification, and tears the environment down after the
 * UI stays hidden. Visibility changes arrive as handler messages. A hidden UI starts a chain of
 * delayed BACKGROUND_TIMEOUT messages whose arg1 counts how many have passed, and the
 * environment's exit mode decides when the chain ends in destroyEnvironment and stopSelf. onCreate
 * registers login and status listeners on the account controller, and onDestroy removes them.
 * signIn, signOut and setEnableTinyPushOnIdle set the exit mode that the timeout chain later
 * reads.
 */
package com.norverex.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.SignInData;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.Generic;
import com.norverex.android.util.PasswordCrypto;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.AvatarController;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.HttpProxyController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.MyLoginListener;
import com.melmelia.norverex.controller.MyOnlineStatusListener;
import com.melmelia.norverex.controller.NewAccountController;
import com.melmelia.norverex.controller.NorverexControllers;

/**
 * Foreground service that gives access to the controllers, keeps the status
 * notification up to date and shuts the environment down once the UI has
 * stayed in the background long enough.
 */

public class NorverexService extends AbsForegroundService{

    private static final String ACTION_PREFIX = "com.norverex.android.service.intent.action.";
    public static final String ACTION_UI_VISIVILITY_CHANGED = ACTION_PREFIX + "UI_VISIBILITY_CHANGED" ;
    private static final ServiceCommand CMD_UI_VISIBILITY_CHANGED = ServiceCommand.register(ACTION_UI_VISIVILITY_CHANGED);

    /**
     * BACKGROUND_TIMEOUT is only posted by processHandlerMessage itself, and the arg1 of its
     * message holds how many timeouts have already passed while the UI was hidden.
     */
    private static final ServiceCommand CMD_BACKGROUND_TIMEOUT = ServiceCommand.register("BACKGROUND_TIMEOUT");
    /**
     * Retry limit and delay for the background chain. They are not final because onCreate lowers
     * them to 1 and 5000 ms in debug builds, and being static that change applies to every
     * instance.
     */
    private static long BACKGROUND_TIMEOUT_MAX_COUNT = 3;
    private static long BACKGROUND_TIMEOUT_MILLIS = 10000; // 10 seconds

    /**
     * Set just before the environment is destroyed, so status callbacks that arrive during
     * teardown no longer touch the notification.
     */
    private boolean mIsFinishing = false;
    private MyAccountController mMyAccountController;
    /**
     * Both login outcomes clear the environment's state. A ghosted session instead destroys the
     * environment and broadcasts an intent with the SESSION_GHOSTED action.
     */
    private MyLoginListener mMyLoginListener = new MyLoginListener() {

        public void loginSuccess() {
            NorverexEnvironment env = NorverexApplication.getInstance(NorverexService.this).getEnvironment();
            if(env != null) {
                env.clearState();
            }
        }

        public void loginFailed(String anErrMsg) {
            NorverexEnvironment env = NorverexApplication.getInstance(NorverexService.this).getEnvironment();
            if(env != null) {
                env.clearState();
            }
        }

        public void loggedOut() {
        	 
        }
        
        public void ghosted() {
        	NorverexEnvironment env = NorverexApplication.getInstance(NorverexService.this).getEnvironment();
    		if(env != null) {
    			// connection is closed for GHOST. Need to clear state for next login.
    			NorverexApplication.getInstance(NorverexService.this).destroyEnvironment();
    		}
    		// Sent even when there was no environment to destroy.
    		NorverexService.this.sendBroadcast(new Intent(ACTION_PREFIX + "SESSION_GHOSTED"));
      }
        
        public void connectionLost() {
        	
        }
    };
    
    /**
     * Every online status change rebuilds the notification icon and ticker text.
     */
    private MyOnlineStatusListener mMyOnlineStatusListener = new MyOnlineStatusListener() {
		public void myOnlineStatusChanged(OnlineConstants.OnlineStatus anStatus) {
            updateServiceNotification();
		}
    };

    public NorverexService() {
    }

    public AvatarController getAvatarController() {
        return NorverexControllers.getAvatarController();
    }

    public BridgeController getBridgeController() {
        return NorverexControllers.getBridgeController();
    }

    public ContactListController getContactListController() {
        return NorverexControllers.getContactListController();
    }

    public GroupController getGroupController() {
        return NorverexControllers.getGroupController();
    }

    public MessageController getMessageController() {
        return NorverexControllers.getMessageController();
    }

    public MyAccountController getMyAccountController() {
        return NorverexControllers.getMyAccountController();
    }

    public NewAccountController getNewAccountController() {
        return NorverexControllers.getNewAccountController();
    }

    public HttpProxyController getHttpProxyController() {
        return NorverexControllers.getHttpProxyController();
    }

    /**
     * Sends the service an intent carrying the given action through startService, without binding.
     */
    public static void start(Context aContext, String anAction) {
        Intent intent = new Intent(aContext, NorverexService.class);
        intent.setAction(anAction);
        aContext.startService(intent);
    }

    /**
     * Static shortcuts that read the MyAccountController singleton directly, so they need no bound
     * service instance.
     */
    public static boolean isOnline() {
        return MyAccountController.getInstance().isOnline();
    }

    public static OnlineConstants.OnlineStatus getOnlineStatus() {
        return MyAccountController.getInstance().getOnlineStatus();
    }



    @Override
    protected void processHandlerMessage(ServiceHandler handler, Message msg) {
        // Any other obj yields a null command, which matches neither branch and is only logged.
        ServiceCommand cmd = msg.obj instanceof ServiceCommand ? (ServiceCommand) msg.obj : null;
        Log.d(TAG, "processCommand - " + cmd);

        if (CMD_UI_VISIBILITY_CHANGED.equals(cmd)) {
            // Showing any activity cancels a pending timeout. Hiding all of them starts a new
            // chain after 500 ms, with a count of 0 in arg1.
            if (NorverexApplication.hasVisibleActivities()) {
                // remove existing message
                handler.removeMessages(0, CMD_BACKGROUND_TIMEOUT);
            }
            else {
                // post timeout message
                handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0, CMD_BACKGROUND_TIMEOUT), 500);
            }
        }
        else if (CMD_BACKGROUND_TIMEOUT.equals(cmd)) {
            // If another timeout is still queued, this one does nothing and leaves the queued one
            // to run, so only one chain advances.
            if (handler.hasCommands(CMD_BACKGROUND_TIMEOUT)) {
                Log.w(TAG, "has another " + cmd);
            }
            else {
                // Worked example for a release build with EXIT_ON_BACKGROUND and the account
                // online. Timeouts run with counts 0, 1, 2 and 3 at about 0.5, 10.5, 20.5 and 30.5
                // seconds after hiding, and the fourth destroys the environment. A debug build
                // destroys it at count 1, about 5.5 seconds after hiding.
                if (!NorverexApplication.hasVisibleActivities()) {
                    Log.d(TAG, "still not visible - count:" + msg.arg1);
                    NorverexApplication app = NorverexApplication.getInstance(this);
                    NorverexEnvironment env = app.getEnvironment();
                    // With no environment nothing is rescheduled, so the chain ends here.
                    if(env != null) {
                        int exitCode = env.getExitable();
                        // A forced exit, which signOut sets when the session is not saved, or an
                        // offline account ends the service at once, whatever the count.
                        if (exitCode == NorverexEnvironment.EXIT_FORCE || OnlineConstants.STATUS_OFFLINE.equals(mMyAccountController.getOnlineStatus())) {
                            Log.d(TAG, "destory env#1 - exitCode:" + exitCode+", online:"+mMyAccountController.getOnlineStatus());
                            mIsFinishing = true;
                            app.destroyEnvironment();

                            stopSelf();
                        }
                        else if (exitCode == NorverexEnvironment.EXIT_ON_BACKGROUND && msg.arg1 >= BACKGROUND_TIMEOUT_MAX_COUNT) {
                            // Reached only with EXIT_ON_BACKGROUND once the count reaches the
                            // limit. With EXIT_DISABLE, or below the limit, the else branch
                            // reposts the timeout with count+1 after BACKGROUND_TIMEOUT_MILLIS,
                            // for as long as the UI stays hidden.
                            Log.d(TAG, "destory env#2 - max count");
                            mIsFinishing = true;
                            app.destroyEnvironment();

                            stopSelf();
                        }
                        else {
                            // reschedule background timeout with an increased count
                            handler.sendMessageDelayed(handler.obtainMessage(0, msg.arg1+1, 0, CMD_BACKGROUND_TIMEOUT), BACKGROUND_TIMEOUT_MILLIS);
                        }
                    }
                }
                else {
                    // The UI became visible again between posting and handling, so the chain stops
                    // here.
                    Log.d(TAG, "visible - remove cmd_background_timeout");

                    // remove existing message
                    handler.removeMessages(0, CMD_BACKGROUND_TIMEOUT);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Enters the foreground first. The notification's icon and text are set afterwards by
        // updateServiceNotification, once the account controller is known.
        startForegroundCompat(null);

        mIsFinishing = false;

        if (NorverexApplication.DEBUG_BUILD) {
            BACKGROUND_TIMEOUT_MAX_COUNT = 1;
            BACKGROUND_TIMEOUT_MILLIS = 5000;
        }

        // This reference is used later by onDestroy, signIn and the timeout logic, all of which
        // assume onCreate has run.
        mMyAccountController = getMyAccountController();
        mMyAccountController.addOnlineStatusListener(mMyOnlineStatusListener);
        mMyAccountController.addLoginListener(mMyLoginListener);

        updateServiceNotification();
    }

    @Override
    public void onDestroy() {
        // Removes the listeners that onCreate added, so the controller stops calling into a
        // destroyed service.
        mMyAccountController.removeOnlineStatusListener(mMyOnlineStatusListener);
        mMyAccountController.removeLoginListener(mMyLoginListener);

        super.onDestroy();
    }

    @Override
    public void onStart(Intent anIntent, int aStartId) {
        super.onStart(anIntent, aStartId);
    }

    /**
     * Returns true only when a sign-in request is actually issued. For that the account must be
     * neither online nor connecting, and both username and password must be non-null. The
     * environment is switched to exit-on-background and made persistent before that check, even
     * when no sign-in follows.
     */
    public boolean signIn(SignInData anCredentials) {
        NorverexEnvironment environment = NorverexApplication.getInstance(this).getEnvironment();
        if (environment != null) {
            environment.setExitable(NorverexEnvironment.EXIT_ON_BACKGROUND);
            environment.setPersistent(true);
        }

        boolean signingIn = false;
        if (!mMyAccountController.isOnline() && !OnlineConstants.STATUS_CONNECTING.equals(mMyAccountController.getOnlineStatus()) 
        		&& anCredentials.username != null && anCredentials.password != null) {
            signingIn = true;

            // compare with the saved sign in credentials
            NorverexSettings settings = ((NorverexApplication) getApplication()).getSettings();
            String savedUsername = settings.getString("username", null);
            String encryptedPassword = settings.getString("password", null);
            String username = anCredentials.username;
            String password = PasswordCrypto.encrypt(anCredentials.password);

            // A mismatch with the stored username (compared ignoring case) or the stored encrypted
            // password is only logged, and sign-in still uses the supplied credentials.
            if (!username.equalsIgnoreCase(savedUsername) || !password.equals(encryptedPassword)) {
                Log.w(TAG, "signIn credentials are not equals with saved one");
            }

            mMyAccountController.signIn(anCredentials.username, anCredentials.password, anCredentials.onlineStatus);
        }
        return signingIn;
    }

    /**
     * Without saveSession the environment is marked for forced exit and made non-persistent, so
     * the next background timeout destroys it at once instead of counting.
     */
    public void signOut(boolean saveSession) {
        NorverexEnvironment environment = NorverexApplication.getInstance(this).getEnvironment();
        if (!saveSession && environment != null) {
            environment.setExitable(NorverexEnvironment.EXIT_FORCE);
            environment.setPersistent(false);
        }
        if (mMyAccountController != null)
            mMyAccountController.signOut();
    }

    /**
     * Switches between exiting once the background timeout limit is reached and never exiting in
     * the background. Persistence is left as it is, and nothing happens when there is no
     * environment.
     */
    public void setEnableTinyPushOnIdle(boolean enable) {
        NorverexEnvironment environment = NorverexApplication.getInstance(this).getEnvironment();
        if (environment != null) {
            environment.setExitable(enable ? NorverexEnvironment.EXIT_ON_BACKGROUND : NorverexEnvironment.EXIT_DISABLE);
        }
    }

    /**
     * IBinder implementation
     */
    public class LocalBinder extends Binder {

        /**
         * Gives clients bound in the same process the service instance, so they can call its
         * methods directly.
         */
        public NorverexService getService() {
            return NorverexService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind - " + intent);
        return mBinder;
    }

    /**
     * The online status picks the icon and text. Connecting shows the reconnecting icon with text
     * taken from the connection status. Offline shows the unavailable icon, and any other status
     * shows the connected icon; both of these take their text from the online state.
     */
    private void updateServiceNotification() {
        if (mIsFinishing) {
            Log.w(TAG, "skip update notification - isFinishing");
            return;
        }
        OnlineConstants.OnlineStatus on_line = mMyAccountController.getOnlineStatus();
        int iconId;
        int tickerId;
        int connectionStatus = mMyAccountController.getConnectionStatus();
        if (OnlineConstants.STATUS_CONNECTING.equals(on_line)) {
            iconId = R.drawable.stat_reconnecting;
            tickerId = Generic.connectionStatusToStrId(connectionStatus);

        }
        else {
            if (OnlineConstants.STATUS_OFFLINE.equals(on_line)) {
                iconId = R.drawable.stat_unavailable;
            }
            else {
                iconId = R.drawable.stat_connected;
            }
            tickerId = Generic.onlineStateToStrId(on_line);
        }

        updateServiceNotification(iconId, getString(tickerId), true);
    }
}
