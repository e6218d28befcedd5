/*
 * Holds shadow classes that tests list in @Config to replace Robolectric's own shadows for tab
 * hosts, activity groups and tab activities. The empty ones leave the framework's code in charge.
 * RealTabContent gives ExpandableListActivity screens the parent found in Activity's mParent
 * field, read through the ActivityFields reflector, and routes finish through that parent.
 * NoSdkSandboxActivities answers false for every intent, so activity launches skip the sandbox
 * path.
 */
package com.norverex.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ExpandableListActivity;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * Opt-out of Robolectric's fake ShadowTabHost / ShadowTabSpec / ShadowTabActivity / ShadowActivityGroup:
 * these shadows declare no methods, so the real framework code runs (tabs launch their Intent
 * content through LocalActivityManager). Use with @Config(shadows = ...).
 */
public final class RealTabHostShadows {
    /**
     * A holder for nested shadows only; never instantiated.
     */
    private RealTabHostShadows() {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {}

    /**
     * This mirrors TabActivity extending ActivityGroup, so a TabActivity also gets the empty group
     * shadow instead of ShadowActivity's group handling.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {}

    /** A tab's screen as the framework has it: its parent is the tabs' screen, which a finish asks to finish. */
    @Implements(ExpandableListActivity.class)
    public static class RealTabContent extends ShadowActivity {
        @Override
        @Implementation
        protected Activity getParent() {
            // This reads the real field, which LocalActivityManager sets when a tab launches its
            // content, rather than a parent kept by the shadow.
            return reflector(ActivityFields.class, realActivity).getParent();
        }

        @Override
        @Implementation
        protected void finish() {
            // A tab's screen hands its finish to the tabs' screen through finishFromChild. An
            // activity with no parent finishes in the usual way.
            if (getParent() != null) {
                getParent().finishFromChild(realActivity);
            } else {
                super.finish();
            }
        }
    }

    @ForType(Activity.class)
    interface ActivityFields {
        @Accessor("mParent")
        Activity getParent();
    }

    /** ActivityThread.performLaunchActivity (API 34+) asks this with a null system context. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent answers false, whatever the context, which also covers the null system
            // context.
            return false;
        }
    }
}
