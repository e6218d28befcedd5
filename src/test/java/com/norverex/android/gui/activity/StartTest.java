/*
 * Checks the launcher's offline redirect. launch builds MainActivity, asserts that it finished
 * itself, then builds the activity it started and asserts that this one stays. A fresh install
 * lands on the first-run screen. A username saved before launch lands on the sign-in screen with
 * that name already in the address field.
 */
package com.norverex.android.gui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher, offline, sends a new user to the first-run screen and a known one to sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches MainActivity and returns the screen it redirected to, built and showing. */
    private static Activity launch() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // getNextStartedActivity returns the start MainActivity queued before finishing; it is
        // null if none was made.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        assertFalse(shown.isFinishing());
        return shown;
    }

    @Test
    public void newUserLandsOnFirstRun() throws Exception {
        Activity shown = launch();
        assertTrue(shown instanceof FirstRunActivity);
        assertTrue(shown.findViewById(R.id.first_run_new_user).isShown());
    }

    @Test
    public void savedUserLandsOnLoginWithName() throws Exception {
        ((NorverexApplication) RuntimeEnvironment.getApplication()).getSettings().setString("username", "ada@example.com");
        Activity shown = launch();
        assertTrue(shown instanceof LoginActivity);
        assertEquals("ada@example.com", ((EditText) shown.findViewById(R.id.email_address)).getText().toString());
    }
}
