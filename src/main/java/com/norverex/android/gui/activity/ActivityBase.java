/*
 * Gives every subclass activity the same lifecycle reporting and a BaseUiHandler created in
 * onCreate, whose session-connected callback is forwarded to the overridable onSessionConnected
 * hook. On create, destroy, start, stop and resume the stage is reported before the superclass
 * call. On stop and pause the handler is told before the superclass runs.
 */
package com.norverex.android.gui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.norverex.android.NorverexApplication;
import com.norverex.android.gui.BaseUiHandler;

/**
 * Base for app activities. It reports each lifecycle step to NorverexApplication with a stage code
 * and forwards start, stop, resume and pause to a BaseUiHandler.
 */
public abstract class ActivityBase extends Activity implements NorverexActivityInterface {

    protected BaseUiHandler mUiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_CREATE);
        super.onCreate(savedInstanceState);
        // Created in onCreate, so the start, stop, resume and pause forwards below rely on
        // onCreate having run first.
        mUiHandler = new BaseUiHandler(this) {
            @Override
            protected void onSessionConnected() {
                super.onSessionConnected();
                ActivityBase.this.onSessionConnected();
            }
        };
    }

    /**
     * Does nothing by default; it runs after the handler's own onSessionConnected has finished.
     */
    protected void onSessionConnected() {
        // override in subclasses
    }

    @Override
    protected void onDestroy() {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_START);
        super.onStart();
        mUiHandler.onParentStart();
    }

    @Override
    protected void onStop() {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_STOP);
        mUiHandler.onParentStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_RESUME);
        super.onResume();
        mUiHandler.onParentResume();
    }

    @Override
    protected void onPause() {
        mUiHandler.onParentPause();
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_PAUSE);
        super.onPause();
    }
}
