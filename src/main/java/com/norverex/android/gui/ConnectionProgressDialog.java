/*
 * Modal progress dialog for a running sign-in. While it is visible, it keeps the screen on with a
 * wake lock and updates its message from the account controller's online-status changes. It closes
 * itself on any login outcome. Listeners and the wake lock are tied to onStart and onStop, so it
 * reacts only while shown. Build it with build, which sets the Activity that status updates rely
 * on.
 */
package com.norverex.android.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;

import com.norverex.android.R;
import com.norverex.android.util.Generic;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.MyLoginListener;
import com.melmelia.norverex.controller.MyOnlineStatusListener;

import junit.framework.Assert;

public class ConnectionProgressDialog extends ProgressDialog implements MyOnlineStatusListener,
        MyLoginListener {
    private final String TAG = ConnectionProgressDialog.class.getSimpleName();

    private Activity mActivity;
    private android.os.PowerManager.WakeLock mWakeLock;
    /**
     * Optional hook run on every stop, after the listeners are removed.
     */
    private Runnable mOnStopCallack;

    protected ConnectionProgressDialog(Context aContext) {
        super(aContext);
        // Status updates need an Activity for runOnUiThread and isFinishing.
        Assert.assertTrue(aContext instanceof Activity);

        PowerManager pm = (PowerManager) aContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        // Not reference counted, so the single release in onStop ends it however many times
        // onStart acquired it.
        mWakeLock.setReferenceCounted(false);
    }

    public static ConnectionProgressDialog build(Activity activity) {
        ConnectionProgressDialog dialog = new ConnectionProgressDialog(activity);
        dialog.mActivity = activity;

        dialog.setTitle(R.string.connection_state_connecting);
        dialog.setMessage(activity.getString(R.string.connection_state_logging_in));

        dialog.setButton(activity.getString(R.string.cancel),
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel signs out through the controller singleton, then closes the
                        // dialog.
                        MyAccountController.getInstance().signOut();
                        dialog.dismiss();
                    }

                });

        // The back key cannot close it; only the cancel button or a login event does.
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        return dialog;
    }

    public void setOnStopCallback(Runnable callback) {
        mOnStopCallack = callback;
    }

    @Override
    public void onStart() {
        mWakeLock.acquire();

        super.onStart();
        MyAccountController controller = MyAccountController.getInstance();
        // The controller may already be gone by the time this runs.
        if (controller != null) {
            controller.addOnlineStatusListener(this);
            controller.addLoginListener(this);
            // Applies the current status at once, so the message is correct from the start.
            myOnlineStatusChanged(controller.getOnlineStatus());
        } else {
            // With no controller, no event could ever close the dialog, so it closes itself.
            dismiss();
        }
    }

    @Override
    public void onStop() {
        MyAccountController controller = MyAccountController.getInstance();
        if (controller != null) {
            controller.removeOnlineStatusListener(this);
            controller.removeLoginListener(this);
        }

        super.onStop();

        if (mOnStopCallack != null) {
            mOnStopCallack.run();
        }

        mWakeLock.release();
    }

    @Override
    public void myOnlineStatusChanged(final OnlineConstants.OnlineStatus status) {
        Log.d(TAG, "myOnlineStatusChanged:" + status.toString());

        Runnable uiUpdate = new Runnable() {

            @Override
            public void run() {
                // The update runs later on the UI thread, so it is skipped if the Activity is
                // finishing or the dialog is no longer showing by then.
                if (!mActivity.isFinishing() && isShowing())
                {
                    try // access to other service may not be available
                    {
                        MyAccountController controller = MyAccountController.getInstance();
                        int handshakeStatus = controller.getConnectionStatus();

                        // Maps the controller's connection status code to the string resource for
                        // the message.
                        int resStr = Generic.connectionStatusToStrId(handshakeStatus);

                        setMessage(getContext().getString(resStr));
                        Log.d(TAG,
                                "online:" + String.valueOf(status) + ", status:"
                                        + mActivity.getString(resStr));

                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                    }
                }
            }
        };
        mActivity.runOnUiThread(uiUpdate);
    }

    @Override
    public void loginSuccess() {
        Log.d(TAG, "loginSuccess - this:" + this);
        dismiss();
    }

    @Override
    public void loggedOut() {
        Log.d(TAG, "loggedOut");
        dismiss();
    }

    @Override
    public void loginFailed(String message) {
        Log.d(TAG, "loginFailed:" + message);
        dismiss();
    }

    @Override
    public void ghosted() {
        Log.d(TAG, "ghosted");
        dismiss();
    }

    @Override
    public void connectionLost() {
        Log.d(TAG, "connectionLost");
        dismiss();
    }
}
