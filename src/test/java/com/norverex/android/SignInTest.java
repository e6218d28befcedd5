package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.ByteBufferArray;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.service.NorverexService;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.PasswordCrypto;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.WirePacket;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, sign-out, ghosting, resume and presence against the chat-server stand-in. */
public class SignInTest extends AppTestBase {

    @Test
    public void signInOpensMain() throws Exception {
        Activity main = signIn("ada", "secret");
        assertTrue(main instanceof MainActivity);
        assertTrue(MyAccountController.getInstance().isOnline());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The sign-in screen is built directly, without the launcher's redirect.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "ada", "wrong");
        // The refusal arrives asynchronously, so the test waits for any toast before checking its
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect username or password.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in leaves the screen open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberedAndAutomaticSignInAtTheNextStart() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.remember_details_option)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.auto_sign_in)).setChecked(true);
        type(login, "ada", "secret");
        waitFor(MyAccountController.getInstance()::isOnline);
        // Signing out, rather than tearing down, leaves the remembered details and the auto
        // sign-in choice in the settings for the next start.
        MyAccountController.getInstance().signOut();
        waitFor(() -> !MyAccountController.getInstance().isOnline());
        // the next start: the launcher, then the sign-in screen with the remembered password, which signs in by itself
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(MyAccountController.getInstance()::isOnline);
    }

    @Test
    public void signOutFromMenuReturnsToLogin() throws Exception {
        Activity main = signIn("ada", "secret");
        shadowOf(main).clickMenuItem(R.id.menu_exit_id);
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MyAccountController.getInstance().isOnline());
    }

    @Test
    @Config(shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
            RealTabHostShadows.RealActivityGroup.class, RealTabHostShadows.RealTabActivity.class,
            RealTabHostShadows.NoSdkSandboxActivities.class, RealTabHostShadows.RealTabContent.class})
    public void secondSignInGhostsTheFirst() throws Exception {
        Activity main = signIn("ada", "secret");
        // A second sign-in to the same account on another connection ends the first session on
        // this device.
        rawSignIn("ada", "secret");
        waitFor(main::isFinishing);
        // Draining the main looper lets all posted handlers run before the started activities and
        // toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // one sign-in screen and one toast, though the contacts tab has a handler of its own
        assertEquals(LoginActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // The first call consumed the one LoginActivity start, so a second start from the contacts
        // tab's handler would show up here as non-null.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(MyAccountController.getInstance().isOnline());
        // and this device can sign in again
        assertTrue(signIn("ada", "secret") instanceof MainActivity);
    }

    @Test
    public void savedSessionResumesAfterTeardown() throws Exception {
        signIn("ada", "secret");
        ((NorverexApplication) mApp).destroyEnvironment();
        assertFalse(MyAccountController.getInstance().isOnline());
        // only the saved reconnection key can sign in now
        ((NorverexApplication) mApp).getSettings().setString(NorverexSettings.PASSWORD, PasswordCrypto.encrypt("stale"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MyAccountController.getInstance().isOnline());
        assertFalse(main.isFinishing());
    }

    @Test
    public void changedPresenceReachesContacts() throws Exception {
        ChatServer.makeContacts("ada", "bob");
        InputStream bob = rawSignIn("bob", "pw");
        signIn("ada", "secret");
        // The contact's stream is read until a CONTACT DETAIL packet carries the changed status
        // value; any other packets, including earlier details, are skipped.
        MyAccountController.getInstance().changeOnlineStatus(OnlineConstants.STATUS_AWAY);
        WirePacket detail;
        do {
            detail = WirePacket.read(bob);
        } while (!"CONTACT DETAIL".equals(detail.command) || !"2".equals(detail.get("ONLINE-STATUS")));
        // CONTACT-ID is compared as text with the signed-in account's id.
        assertEquals(String.valueOf(MyAccountController.getInstance().getContactData().getId()), detail.get("CONTACT-ID"));
    }
}
