/*
 * Gives list screens shared lifecycle wiring: create, resume, pause, stop and destroy are each
 * reported to NorverexApplication, and a BaseUiHandler built in onCreate is told of start, resume,
 * pause and stop. The order differs by phase: on create and resume the application hears first and
 * the handler last. On pause the handler goes first, and on stop it goes last. onStart does not
 * notify the application.
 */
package com.norverex.android.gui.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.norverex.android.NorverexApplication;
import com.norverex.android.gui.BaseUiHandler;

/**
 * All classes which extend ListActivity should extend this base class to access
 * to shared functionality.
 *
 */
public abstract class ListActivityBase extends ListActivity implements NorverexActivityInterface {

    protected BaseUiHandler mUiHandler;

    @Override
    protected void onCreate(Bundle bundle) {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_CREATE);
        super.onCreate(bundle);
        // Subclasses may use mUiHandler once super.onCreate has returned.
        mUiHandler = new BaseUiHandler(this);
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

    @Override
    protected void onStart() {
        super.onStart();
        mUiHandler.onParentStart();
    }

    @Override
    protected void onStop() {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_STOP);
        super.onStop();
        mUiHandler.onParentStop();
    }

    @Override
    protected void onDestroy() {
        NorverexApplication.onActivityCycleChanged(this, NorverexApplication.ACTIVITY_DESTROY);
        super.onDestroy();
    }
}
