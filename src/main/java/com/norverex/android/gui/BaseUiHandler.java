/*
 * Ties an Activity to the background service and its login session, and moves the user to another
 * screen when the Activity's allowed states don't match the session's online status. The Activity
 * forwards its start, stop, resume and pause callbacks to the onParent methods. On resume the
 * handler either uses a service that is already bound or polls for one through its own message
 * queue. Once bound, it listens for login events, replays a queued sign-in and checks access
 * again. Login and error callbacks are turned into messages or toasts, so their handling runs on
 * this Handler's looper, and the dialogs it tracks are closed when the Activity stops.
 */
package com.norverex.android.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import com.norverex.android.common.SignInData;
import com.norverex.android.gui.activity.FirstRunActivity;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.NorverexActivityInterface;
import com.norverex.android.service.NorverexService;
import com.norverex.android.storage.NorverexSettings;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.constants.OnlineConstants.OnlineStatus;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.ErrorMessageController;
import com.melmelia.norverex.controller.ErrorMessageListener;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.MyLoginListener;

@SuppressWarnings("deprecation")
public class BaseUiHandler extends Handler implements MyLoginListener, ErrorMessageListener {
    private static final String TAG = BaseUiHandler.class.getSimpleName();

    /**
     * Message codes dispatched in handleMessage; they only need to differ from one another.
     */
    private static final int MSG_WHAT_SHOW_TOAST_MESSAGE = 105;
    private static final int MSG_WHAT_SERVICE_BIND = 400;
    private static final int MSG_WHAT_ON_SESSION_CONNECTED = 500;
    private static final int MSG_WHAT_ON_SESSION_DISCONNECTED = 501;

    private Activity mActivity;
    private MyAccountController mMyAccountController;
    private NorverexService mService;
    private ProgressDialog mPdlg;
    private NorverexSettings mSettings;
    /**
     * Sign-in data passed to signIn before the service was bound; onServiceConnected uses it once
     * and then clears it.
     */
    private SignInData mPendingSignInRequest;
    /**
     * Changed only inside handleMessage, so repeated login-success or logout callbacks fire
     * onSessionConnected or onSessionDisconnected once per real transition.
     */
    private boolean mIsSessionConnected;
    /**
     * Only one custom dialog is tracked; showCustomDialogue dismisses it before showing the next.
     */
    private Dialog mShowingDialogue;

    /**
     * Registered in onParentStart and unregistered in onParentStop, so it only receives while the
     * Activity is started; a ghosted session opens the login screen with auto sign-in prevented
     * and finishes this Activity.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if ("com.norverex.android.service.intent.action.SESSION_GHOSTED".equals(intent.getAction())) {
                LoginActivity.start(mActivity, true);
                mActivity.finish();
            }
        }
    };

    public BaseUiHandler(Activity activity) {
        mActivity = activity;
        mPdlg = null;

        mSettings = ((NorverexApplication) activity.getApplication()).getSettings();
        // Uses the service's static status, so an Activity opened in the wrong state is redirected
        // before any service binding.
        checkActivityAccessibility(NorverexService.getOnlineStatus(), false);
    }

    public void dismissCustomDialogue() {
        if (mShowingDialogue != null) {
            if (mShowingDialogue.isShowing())
                mShowingDialogue.dismiss();
            mShowingDialogue = null;
        }
    }

    /**
     * removeDialog throws IllegalArgumentException for an id that was never shown; the exception
     * is logged, so callers can remove dialogs unconditionally.
     */
    public void removeActivityDialog(int aDialogId) {
        try {
            mActivity.removeDialog(aDialogId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "removeActivityDialog", e);
        }
    }

    public void showCustomDialogue(Dialog aDialogue) {
        dismissCustomDialogue();

        if (aDialogue != null) {
            aDialogue.show();
            mShowingDialogue = aDialogue;
        }
    }

    /**
     * Access flag bit 2 allows the Activity while offline and bit 4 allows it while online;
     * Activities without the interface are never redirected, and a connecting status changes
     * nothing. Example: flags 4 while offline gives 4 & 2 = 0, so the user is sent to login or
     * first-run, unless the saved auto sign-in data is marked as a reconnect.
     */
    private void checkActivityAccessibility(OnlineStatus onlineStatus, boolean preventAutoSignIn) {
        Log.v(TAG, "checkActivityAccessibility - os:" + onlineStatus + ", preventAutoSignIn:"
                + preventAutoSignIn);

        if (mActivity instanceof NorverexActivityInterface) {
            int accessFlags = ((NorverexActivityInterface) mActivity)
                    .getNorverexActivityAccessFlags();

            if (OnlineConstants.STATUS_CONNECTING.equals(onlineStatus)) {
                return;
            }

            if (OnlineConstants.STATUS_OFFLINE.equals(onlineStatus)) {
                if ((accessFlags & 2) <= 0) {
                    // session is offline
                    SignInData signInData = mSettings.getAutoSignInData();
                    if (signInData != null && signInData.isReconnect) {
                        return; // do nothing while a reconnect is in progress
                    }
                    switchToDefaultOfflineActivity(preventAutoSignIn);
                }
            } else if ((accessFlags & 4) <= 0) {
                // session is online, but this Activity doesn't allow that
                switchToDefaultOnlineActivity();
            }
        }
    }

    private void switchToDefaultOnlineActivity() {
        Log.d(TAG, "switchToDefaultOnlineActivity");
        // Skipped when already on the main screen, so it cannot restart itself in a loop.
        if (!(mActivity instanceof MainActivity)) {
            mActivity.startActivity(new Intent(mActivity, MainActivity.class));
            mActivity.finish();
        }
    }

    private void switchToDefaultOfflineActivity(boolean preventAutoSignIn) {
        Log.d(TAG, "switchToDefaultOfflineActivity - preventAutoSignIn:" + preventAutoSignIn);

        // A saved username leads to the login screen and no username leads to first-run setup;
        // preventAutoSignIn only reaches the login screen.
        if (mSettings.getString("username", null) != null) {
            if (!(mActivity instanceof LoginActivity)) {
                LoginActivity.start(mActivity, preventAutoSignIn);
                mActivity.finish();
            }
        } else {
            if (!(mActivity instanceof FirstRunActivity)) {
                Intent i = new Intent(mActivity, FirstRunActivity.class);
                mActivity.startActivity(i);
                mActivity.finish();
            }
        }
    }

    public boolean isServiceConnected() {
        return mService != null;
    }

    public boolean isSessionConnected() {
        return mIsSessionConnected;
    }

    protected void onServiceConnected(NorverexService service) {
        mService = service;

        if (mService != null) {
            mMyAccountController = mService.getMyAccountController();
            // Registers for login events that drive the session-connected message; onParentPause
            // removes the listener again.
            if (mMyAccountController != null) {
                mMyAccountController.addLoginListener(this);
            }

            // An activity without the interface is never redirected, so it counts as allowed both
            // offline and online.
            int accessFlags = (mActivity instanceof NorverexActivityInterface)
                    ? ((NorverexActivityInterface) mActivity).getNorverexActivityAccessFlags() : 2 | 4;
            OnlineStatus onlineStatus = mMyAccountController.getOnlineStatus();

            if (OnlineConstants.STATUS_OFFLINE.equals(onlineStatus)) {
                SignInData signInData = mPendingSignInRequest;
                // A queued explicit request wins; saved auto sign-in data is used only when
                // nothing is queued and the Activity is not allowed offline.
                if (mPendingSignInRequest == null
                        && (accessFlags & 2) <= 0) {
                    signInData = mSettings.getAutoSignInData();
                }
                // Cleared before processing, so a queued request is used at most once.
                mPendingSignInRequest = null;
                if (signInData != null) {
                    processSignInRequest(service, signInData);
                }
            }

            // Checks again with the status read above, before any sign-in started here took
            // effect.
            checkActivityAccessibility(onlineStatus, false);
        }
    }

    protected void onServiceDisconnected() {
        mIsSessionConnected = false;
    }

    protected void onSessionConnected() {
        Log.d(TAG, "onSessionConnected - this:" + mActivity);
        // Passes true so that, if the status read here is already offline, the login screen opens
        // without signing straight back in.
        checkActivityAccessibility(NorverexService.getOnlineStatus(), true);
    }

    protected void onSessionDisconnected() {
        Log.w(TAG, "onSessionDisconnected - this:" + mActivity);
    }

    public void signIn(SignInData signInData) {
        Log.v(TAG, "doSignInRequest - signInData:" + signInData);

        if (mService != null) {
            processSignInRequest(mService, signInData);
        } else {
            // A later call made before binding replaces an earlier queued request.
            mPendingSignInRequest = signInData;
        }
    }

    public void signOut(boolean saveSession) {
        Log.d(TAG, "signOut - saveSession: " + saveSession);

        if (mService != null) {
            mService.signOut(saveSession);
        }

        // Runs even when no service is bound; true keeps the login screen from signing straight
        // back in.
        checkActivityAccessibility(OnlineConstants.STATUS_OFFLINE, true);
    }

    /**
     * Starts a sign-in only while the service reports offline and the data is non-null. Any
     * showing progress dialog is closed first so only one is open, and a new one appears only if
     * the service accepts the request.
     */
    private void processSignInRequest(NorverexService service, SignInData signInData) {
        Log.d(TAG, "processSignInRequest - " + signInData);

        OnlineStatus onlineStatus = NorverexService.getOnlineStatus();

        if (OnlineConstants.STATUS_OFFLINE.equals(onlineStatus) && signInData != null) {
            if (mPdlg != null && mPdlg.isShowing()) {
                mPdlg.dismiss();
            }

            if (mService.signIn(signInData)) {
                mPdlg = ConnectionProgressDialog.build(mActivity);
                mPdlg.show();
            }
        }
    }

    public NorverexService getNorverexService() {
        return mService;
    }

    public void onParentStart() {
        Log.v(TAG, "onParentStart - " + mActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.norverex.android.service.intent.action.SESSION_GHOSTED");
        mActivity.registerReceiver(mReceiver, intentFilter);
    }

    public void onParentStop() {
        Log.v(TAG, "onParentStop - " + mActivity);

        if (mPdlg != null && mPdlg.isShowing()) {
            mPdlg.dismiss();
            mPdlg = null;
        }

        dismissCustomDialogue();

        // Pairs with the registration in onParentStart; both must stay balanced.
        mActivity.unregisterReceiver(mReceiver);
    }

    public void onParentResume() {
        Log.v(TAG, "onParentResume - " + mActivity);
        // Stays registered from resume until onParentPause.
        ErrorMessageController.registerListener(this);

        NorverexService service = NorverexApplication.getBoundService();
        if (service == null) {
            // The hasMessages check keeps a second resume from starting another polling chain
            // while one is pending.
            if (!hasMessages(MSG_WHAT_SERVICE_BIND)) {
                sendEmptyMessage(MSG_WHAT_SERVICE_BIND);
            }
        } else {
            onServiceConnected(service);
        }
    }

    public void onParentPause() {
        Log.v(TAG, "onParentPause - " + mActivity);
        if (mMyAccountController != null) {
            mMyAccountController.removeLoginListener(this);
        }
        ErrorMessageController.unregisterListener(this);
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(TAG, "handleMessage - " + msg);
        switch (msg.what) {
            case MSG_WHAT_SERVICE_BIND: {
                NorverexService service = NorverexApplication.getBoundService();
                if (service == null) {
                    // arg1 counts attempts from 0 and each retry comes 200 ms later with arg1 + 1,
                    // so the warning first logs at arg1 = 11, about 2.2 s in; polling goes on
                    // until the service appears.
                    if (msg.arg1 > 10) {
                        Log.w(TAG, "service binding is too late - try count: " + msg.arg1);
                    }
                    sendMessageDelayed(obtainMessage(msg.what, msg.arg1 + 1, 0), 200);
                } else {
                    onServiceConnected(service);
                }
                break;
            }

            case MSG_WHAT_ON_SESSION_CONNECTED:
                if (!mIsSessionConnected) {
                    mIsSessionConnected = true;
                    onSessionConnected();
                }
                break;

            case MSG_WHAT_ON_SESSION_DISCONNECTED:
                if (mIsSessionConnected) {
                    mIsSessionConnected = false;
                    onSessionDisconnected();
                }
                break;

            case MSG_WHAT_SHOW_TOAST_MESSAGE:
                Log.v(TAG, "SHOW_TOAST_MESSAGE fired");
                // Runs on this Handler's thread, which lets showToast be called from any thread.
                Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    public void showToast(String message) {
        sendMessage(obtainMessage(MSG_WHAT_SHOW_TOAST_MESSAGE, message));
    }

    // ---------------------------------------------------------
    // MyLoginListener
    // ---------------------------------------------------------
    @Override
    public void connectionLost() {
        // Doesnt do anything.
    }

    @Override
    public void ghosted() {
        showToast(mActivity.getString(R.string.ghosted));
        // A ghosted session shows a notice and is then handled like a logout.
        sendEmptyMessage(MSG_WHAT_ON_SESSION_DISCONNECTED);
    }

    @Override
    public void loggedOut() {
        sendEmptyMessage(MSG_WHAT_ON_SESSION_DISCONNECTED);
    }

    @Override
    public void loginFailed(String message) {
        showToast(message);
    }

    @Override
    public void loginSuccess() {
        sendEmptyMessage(MSG_WHAT_ON_SESSION_CONNECTED);
    }

    // ---------------------------------------------------------
    // ErrorMessageListener
    // ---------------------------------------------------------
    private void onConnectionError(String message) {
        showToast(message);
    }

    @Override
    public void errorOccured(NorverexError error) {
        // Only core errors are shown, as generic unable-to-connect text; other types are ignored.
        if (error.getType() == NorverexError.TYPE_CORE_ERROR) {
            onConnectionError(mActivity.getString(R.string.unable_to_connect));
        }
    }

    @Override
    public void errorOccured(Throwable t) {
        // A null throwable shows nothing.
        if (t != null) {
            onConnectionError(t.getMessage());
        }
    }

    @Override
    public void errorOccured(String serverSideMessage) {
        onConnectionError(serverSideMessage);
    }

}
