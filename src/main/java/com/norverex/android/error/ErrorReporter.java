/*
 * A lazily created singleton that, while an activity is registered, receives errors from
 * ErrorMessageController and shows each one as a long toast on that activity's UI thread.
 * Registering an activity also registers the reporter as a listener, and unregistering clears the
 * held activity only if it is the same one. For NorverexError, the what code and the value code
 * are each mapped to string resources, with fallback text for codes that have no mapping.
 */
package com.norverex.android.error;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norverex.android.R;
import com.melmelia.norverex.constants.NorverexError;
import com.melmelia.norverex.controller.ErrorMessageController;
import com.melmelia.norverex.controller.ErrorMessageListener;

public class ErrorReporter implements ErrorMessageListener {

    private static Object mInstanceLock = new Object();
    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly constructed
     * instance to another thread.
     */
    private static volatile ErrorReporter mInstance;

    /**
     * Each registerActivity call replaces it, so toasts go to the most recently registered
     * activity.
     */
    private Activity currentActivity = null;
    
    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        if (mInstance == null) {
            synchronized (mInstanceLock) {
                if (mInstance == null) {
                    mInstance = new ErrorReporter();
                }
            }
        }

        return mInstance;
    }

    public void registerActivity(Activity act) {
        ErrorMessageController.registerListener(this);
        
        synchronized (this) {
        	currentActivity = act;
		}
    }

    public void unregisterActivity(Activity act) {
        ErrorMessageController.unregisterListener(this);
        
        synchronized (this) {
        	if (currentActivity == act) currentActivity = null;
		}
    }

    @Override
    public void errorOccured(NorverexError anError) {
    	// Returns early here because getErrorTypeString reads currentActivity without a null
    	// check; the other two overloads rely on the check inside createErrorToast.
    	if (currentActivity == null) return;
    	createErrorToast(getErrorTypeString(anError.getWhat()) + ":\n" + getErrorString(anError.getValue()));
    }

    @Override
    public void errorOccured(Throwable anException) {
    	createErrorToast("Exception:\n" + anException.getMessage());
    }

    @Override
    public void errorOccured(String aServerSideMessage) {
    	createErrorToast("Server message:\n" + aServerSideMessage);
    }

    private void createErrorToast(final String errorMessage){
    	// Reads the field once, so the null check and the runnable use the same activity even if
    	// another thread changes the field.
    	final Activity activity = currentActivity;
    	if(activity != null){
    		activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast errorToast = Toast.makeText(activity, errorMessage , Toast.LENGTH_LONG);
					errorToast.show();
				}

			});
    	}
    }
    
	/**
	 * Codes 0 to 24 map to code_N, 28 and 30 both map to session_expired and 29 maps to ghosted;
	 * any other value, such as 25, leaves -1. The context parameter is not read.
	 */
	public static int getErrorMessageId(final Context context, int value) {
		int id = -1;

		switch (value) {
			case 0:
				id = R.string.code_0;
				break;
			case 1:
				id = R.string.code_1;
				break;
			case 2:
				id = R.string.code_2;
				break;
			case 3:
				id = R.string.code_3;
				break;
			case 4:
				id = R.string.code_4;
				break;
			case 5:
				id = R.string.code_5;
				break;
			case 6:
				id = R.string.code_6;
				break;
			case 7:
				id = R.string.code_7;
				break;
			case 8:
				id = R.string.code_8;
				break;
			case 9:
				id = R.string.code_9;
				break;
			case 10:
				id = R.string.code_10;
				break;
			case 11:
				id = R.string.code_11;
				break;
			case 12:
				id = R.string.code_12;
				break;
			case 13:
				id = R.string.code_13;
				break;
			case 14:
				id = R.string.code_14;
				break;
			case 15:
				id = R.string.code_15;
				break;
			case 16:
				id = R.string.code_16;
				break;
			case 17:
				id = R.string.code_17;
				break;
			case 18:
				id = R.string.code_18;
				break;
			case 19:
				id = R.string.code_19;
				break;
			case 20:
				id = R.string.code_20;
				break;
			case 21:
				id = R.string.code_21;
				break;
			case 22:
				id = R.string.code_22;
				break;
			case 23:
				id = R.string.code_23;
				break;
			case 24:
				id = R.string.code_24;
				break;
			case 28:
				id = R.string.session_expired;
				break;
			case 29:
				id = R.string.ghosted;
				break;
			case 30:
				id = R.string.session_expired;
				break;
		}
		
		return id;
	}
    
    private String getErrorString(int value) {
		final Activity activity = this.currentActivity;
		int id = getErrorMessageId(activity, value);
		
		// The id > 0 test rejects the -1 sentinel: for value 26, getErrorMessageId returns -1 and
		// the result is "UNKNOWN ERROR", which is also returned when there is no activity.
		return id > 0 && activity != null ? activity.getString(id) : "UNKNOWN ERROR";
	}
    
    /**
     * What codes 0 to 22 map to what_N; any other code, such as 23, keeps the fallback text.
     * Mapped codes need a non-null currentActivity, which errorOccured checks before calling here.
     */
    private String getErrorTypeString(int value) {
        String error = "UNKNOWN ERROR TYPE";

        switch(value) {
            case 0:
              error = currentActivity.getString(R.string.what_0);
              break;
            case 1:
              error = currentActivity.getString(R.string.what_1);
              break;
            case 2:
                error = currentActivity.getString(R.string.what_2);
                break;
            case 3:
                error = currentActivity.getString(R.string.what_3);
                break;
            case 4:
                error = currentActivity.getString(R.string.what_4);
                break;
            case 5:
                error = currentActivity.getString(R.string.what_5);
                break;
            case 6:
                error = currentActivity.getString(R.string.what_6);
                break;
            case 7:
                error = currentActivity.getString(R.string.what_7);
                break;
            case 8:
                error = currentActivity.getString(R.string.what_8);
                break;
            case 9:
                error = currentActivity.getString(R.string.what_9);
                break;
            case 10:
                error = currentActivity.getString(R.string.what_10);
                break;
            case 11:
                error = currentActivity.getString(R.string.what_11);
                break;
            case 12:
                error = currentActivity.getString(R.string.what_12);
                break;
            case 13:
                error = currentActivity.getString(R.string.what_13);
                break;
            case 14:
                error = currentActivity.getString(R.string.what_14);
                break;
            case 15:
                error = currentActivity.getString(R.string.what_15);
                break;
            case 16:
                error = currentActivity.getString(R.string.what_16);
                break;
            case 17:
                error = currentActivity.getString(R.string.what_17);
                break;
            case 18:
                error = currentActivity.getString(R.string.what_18);
                break;
            case 19:
                error = currentActivity.getString(R.string.what_19);
                break;
            case 20:
              error = currentActivity.getString(R.string.what_20);
              break;
            case 21:
              error = currentActivity.getString(R.string.what_21);
              break;
            case 22:
              error = currentActivity.getString(R.string.what_22);
              break;
        }
        
      return error;
      
    }
}
