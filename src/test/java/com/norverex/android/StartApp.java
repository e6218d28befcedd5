/*
 * Launches the app under Robolectric for a manual look rather than as an assertion. The real
 * NorverexService is bound first. The launch intent is built, or the class given by the activity
 * property, and each screen that finishes itself and starts another is followed. When a user is
 * given, the password is typed at the sign-in screen. The screen left showing has its visible view
 * tree printed and is drawn into a PNG sized by the configured display.
 */
package com.norverex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.service.NorverexService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app" under Robolectric: mvn -q test -Dtest=StartApp [-Dactivity=com.norverex.android.gui.activity.X]
 * [-Duser=NAME -Dpassword=PASSWORD]
 * Launches the manifest's LAUNCHER, follows its redirects, prints the view tree of the screen that is
 * left showing and writes target/screenshots/<Activity>.png. With a user, the name is the saved one and
 * the password is typed into the sign-in screen, as a user does (the chat-server stand-in must be running).
 * Not picked up by a plain `mvn test` (name does not match surefire's *Test includes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
                RealTabHostShadows.RealActivityGroup.class, RealTabHostShadows.RealTabActivity.class,
                RealTabHostShadows.NoSdkSandboxActivities.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // bindService reaches the real NorverexService, as on a device
        NorverexService service = Robolectric.setupService(NorverexService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NorverexService.class), service.onBind(null));

        String user = System.getProperty("user");
        // The username is saved before launch, so the launcher sends the app to the sign-in screen
        // with the name filled in.
        if (user != null) {
            ((NorverexApplication) app).getSettings().setString(NorverexSettings.USERNAME, user);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity property replaces only the class; the launcher intent's action and
        // categories are kept through setClassName.
        String name = System.getProperty("activity", launch.getComponent().getClassName());
        Activity activity = build(launch.setClassName(app, name));
        System.out.println("App " + app.getClass().getName() + " started " + activity.getClass().getName()
                + " (launcher: " + launch.getComponent().flattenToShortString() + ")");
        // follow redirects (an activity that finishes itself and starts another)
        for (Intent next; activity.isFinishing() && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            activity = build(next);
            System.out.println("  -> " + activity.getClass().getName());
            if (user != null && activity instanceof LoginActivity) {
                ((EditText) activity.findViewById(R.id.password_field)).setText(System.getProperty("password", ""));
                activity.findViewById(R.id.login_button).performClick();
                // The loop waits up to 100 rounds of 200 ms looper time plus 50 ms real sleep: at
                // most 20 s of looper time and 5 s of wall time for the sign-in to finish the
                // screen.
                for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                    Thread.sleep(50);
                }
            }
        }
        dump(activity.getWindow().getDecorView(), "  ");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. For w360dp-h640dp at xhdpi that is 720
        // by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + activity.getClass().getSimpleName() + ".png");
        // This creates target/screenshots if it is missing; otherwise the FileOutputStream would
        // fail.
        png.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + png.getPath());
    }

    /** Launches the activity and lets the main looper run for a second (the UI polls for the service every 200 ms). */
    private static Activity build(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Five rounds give one second of looper time, matching the UI's 200 ms polling, and the
        // 250 ms of real sleep lets background threads post their results.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        return activity;
    }

    private static void dump(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A visible view is printed only if it has an id, has text, or is a group. The recursion
        // still descends into hidden groups, so their visible children are printed, indented under
        // no printed parent.
        if (v.getVisibility() == View.VISIBLE && (!id.isEmpty() || !text.isEmpty() || v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    // If the id has no resource entry, such as a generated id, the lookup throws and the id is
    // shown in hex instead.
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
