/*
 * Tracks which activities are visible in a static map fed by onActivityCycleChanged, and when the
 * count goes from zero to one it builds the shared NorverexEnvironment, which first binds to
 * NorverexService. Each time the count grows, and again when it drops to zero, the service is
 * started with a UI visibility action. onCreate sets up logging from the package's debuggable flag
 * and creates the settings object. createEnvironment and destroyEnvironment are synchronized on
 * the application instance. The service reference is static and is set or cleared by the
 * connection callbacks.
 */
package com.norverex.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.norverex.android.gui.activity.NorverexActivityInterface;
import com.norverex.android.service.NorverexEnvironment;
import com.norverex.android.service.NorverexService;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.Logger;
import com.melmelia.norverex.Log;

import java.util.HashMap;

/**
 * Application subclass that counts visible activities, creates the shared NorverexEnvironment when
 * the first one appears, and holds the binding to NorverexService.
 */
public class NorverexApplication extends Application {

    /**
     * Set to true in onCreate only when the package is debuggable; nothing here sets it back to
     * false.
     */
    public static boolean DEBUG_BUILD = false;

    /**
     * The order of these codes matters: onActivityCycleChanged treats ACTIVITY_PAUSE (3) and above
     * as hidden and everything below as visible.
     */
    public static final int ACTIVITY_CREATE = 0;
    public static final int ACTIVITY_START = 1;
    public static final int ACTIVITY_RESUME = 2;
    public static final int ACTIVITY_PAUSE = 3;
    public static final int ACTIVITY_STOP = 4;
    public static final int ACTIVITY_DESTROY = 5;

    private static final String TAG = NorverexApplication.class.getSimpleName();

    /**
     * Its size is the number of activities whose last reported status was create, start or resume;
     * the stored value is that last status.
     */
    private static final HashMap<Activity, Integer> mForegroundActivities = new HashMap<Activity, Integer>();
    
    private ApplicationInfo mAppInfo;
    
    private volatile NorverexEnvironment mEnvironment;
    
    private NorverexSettings mSettings;
    
    /**
     * Static, so getBoundService can be called without an application instance; it is null until
     * onServiceConnected runs and again after a disconnect or unbind.
     */
    private static NorverexService mService;
    
    /**
     * Lets doUnbindService call unbindService only after doBindService has run.
     */
    private boolean mIsBound;
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected - " + className + ", " + iBinder);
            // Only a LocalBinder, which exists in this process, gives a usable service object; any
            // other binder leaves mService null.
            if (iBinder instanceof NorverexService.LocalBinder) {
                mService = ((NorverexService.LocalBinder)iBinder).getService();
            } else {
                mService = null;
                Log.e(TAG, "iBinder is not NorverexService.LocalBinder : " + iBinder);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected - " + className);
            mService = null;
        }
    };
    
    public NorverexApplication() {
        
    }
    
    /**
     * Example: activities A and B are visible and A pauses, so the size goes from 2 to 1 and
     * nothing fires; then B pauses, the size goes from 1 to 0, and the service gets the visibility
     * action.
     */
    public static void onActivityCycleChanged(final Activity aActivity, final int activityStatus) {
        final int oldSize = mForegroundActivities.size();
        final boolean isVisible;
        
        // Reporting a visible status again for an activity already in the map only replaces its
        // value, so the size stays the same and neither branch below fires.
        if (activityStatus >= NorverexApplication.ACTIVITY_PAUSE) {
            isVisible = false;
            
            mForegroundActivities.remove(aActivity);
            
        } else {
            isVisible = true;
            
            mForegroundActivities.put(aActivity, activityStatus);
        }
        
        final int newSize = mForegroundActivities.size();
        
        if (newSize > oldSize) {
            // Only the first visible activity can trigger creation here; later ones reach the
            // branch below only if they implement NorverexActivityInterface.
            if (newSize == 1) {
                final NorverexApplication me = (NorverexApplication)aActivity.getApplication();
                
                if (me != null) {
                    if (me.mEnvironment == null) {
                        me.createEnvironment();
                    }
                }
            }
            
            NorverexService.start(aActivity, "com.norverex.android.service.intent.action.UI_VISIBILITY_CHANGED");
            
        } else if (newSize < oldSize) {
            
            if (newSize == 0) {
            
                NorverexService.start(aActivity, "com.norverex.android.service.intent.action.UI_VISIBILITY_CHANGED");
            }

        }
        
        // Checked even when the count did not change, so an environment cleared by
        // destroyEnvironment is rebuilt while such an activity is still visible.
        if (isVisible && (aActivity instanceof NorverexActivityInterface)) {
            final NorverexApplication me = NorverexApplication.getInstance(aActivity);
            
            if (me != null) {
                // Make sure the environment is initialized.
                
                if (me.mEnvironment == null) {
                    me.createEnvironment();
                }
            }
        }
        
    }
    
    
    public static boolean hasVisibleActivities() {
        return mForegroundActivities.size() > 0;
    }

    /*
     * Utility method to make code more readable. Just call this on the activity and it will return null or the application
     */

    public static NorverexApplication getInstance(Context aContext) {
        // Returns null when the context is null or its application context is not a
        // NorverexApplication.
        final Context app = aContext != null? aContext.getApplicationContext(): null;

        return app != null && app instanceof NorverexApplication ? (NorverexApplication)app : null;
    }
    
    public static NorverexService getBoundService() {
        return mService;
    }
    
    void doBindService() {
        // BIND_AUTO_CREATE creates the service if needed; mService is filled in later by
        // onServiceConnected, so getBoundService can still return null right after this call.
        bindService(new Intent(NorverexApplication.this, NorverexService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            // Cleared here because Android does not call onServiceDisconnected for an explicit
            // unbind.
            mService = null;
            mIsBound = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            Log.setLogger(new Logger());
            
            Log.setLogErrors(true);
            
            mAppInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            
            // Verbose, debug and warning output is enabled only for debuggable packages; error
            // logging was turned on above for every build.
            if ((mAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DEBUG_BUILD = true;
                
                Log.setLogVerbose(true);
                Log.setLogDebug(true);
                Log.setLogWarnings(true);
            }
            
            Log.d(TAG, "onCreate - Process started: name:" + mAppInfo.processName + ", uid:" + mAppInfo.uid);
            
        } catch (NullPointerException err) {
        
        } catch (PackageManager.NameNotFoundException err) {
            
        }
        
        // Runs even if the package lookup above failed and its exception was swallowed.
        mSettings = new NorverexSettings(this);
    }
    
    public NorverexEnvironment getEnvironment() {
        return mEnvironment;
    }
    
    public NorverexSettings getSettings() {
        return mSettings;
    }
    
    
    /**
     * If initialise throws, the partly built environment is destroyed and the field reset to null
     * before the exception is rethrown, so a later call can try again.
     */
    synchronized void createEnvironment() {
        doBindService();
        
        Log.d(TAG, "Creating norverex environment.");
        
        mEnvironment = new NorverexEnvironment(this);
        
        try {
            mEnvironment.initialise();
        } catch (RuntimeException err) {
            Log.e(TAG, "onCreate", err);
            mEnvironment.destroy();
            mEnvironment = null;
            throw err;
        }
    }

    /**
     * Calls prepareToExit before destroy; the unbind runs even when no environment exists and does
     * nothing if the service was never bound.
     */
    public synchronized void destroyEnvironment() {
        Log.d(TAG, "Destroying norverex environment.");
        
        if (mEnvironment != null) {
            mEnvironment.prepareToExit(this);
        
            mEnvironment.destroy();
            mEnvironment = null;
        }
        
        doUnbindService();
    }
}
