/*
 * Sets up each job test with an in-process chat server holding two accounts and a connection
 * service bound so that activities reach it as they would on a device. tearDown removes all of it,
 * so the core's singletons carry nothing into the next test. signIn signs ada in through the real
 * login screen and records the account id that bobSends targets. rawSignIn opens a second,
 * hand-written client whose output stream bobSends writes to, so rawSignIn must run before any
 * bobSends. The other helpers pump the main looper until a condition holds and read texts out of
 * rows to compare what the screens show.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.security.DefaultSecurityManager;
import com.melmelia.norverex.util.ByteBufferArray;
import com.norverex.android.gui.activity.ContactsActivity;
import com.norverex.android.gui.activity.LoginActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.service.NorverexService;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.WirePacket;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Base of the app's job tests: the chat-server stand-in in-process with two accounts (ada/secret, bob/pw), the
 * connection service bound as a device binds it, and the steps a user takes to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The application Robolectric provides; tearDown casts it to NorverexApplication to destroy
     * the environment.
     */
    protected Application mApp;
    protected ServiceController<NorverexService> mService;
    /**
     * Set only by signIn and destroyed in tearDown; it stays null in tests that never sign in.
     */
    private ActivityController<MainActivity> mMain;
    /** What the device of the last rawSignIn sends goes here. */
    protected static OutputStream sRawOut;
    /** The id of the account signIn signed in last, to whom bobSends sends. */
    private long mSignedIn;

    @Before
    public void setUp() throws Exception {
        // The server listens, and both accounts exist, before any client connects.
        ChatServer.start(ChatServer.DEFAULT_PORT);
        ChatServer.addAccount("ada", "secret");
        ChatServer.addAccount("bob", "pw");
        mApp = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(NorverexService.class).create();
        // Makes bindService for this component name hand back the binder of the service already
        // created here, instead of starting another one.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, NorverexService.class), mService.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.destroy(); // unregisters it from the core's listeners, which outlive the test
        }
        ((NorverexApplication) mApp).destroyEnvironment();
        // the core's controllers outlive the test: the next one must not start on this one's sign-in
        waitFor(() -> !MyAccountController.getInstance().isOnline());
        // Runs only after the client is offline, so the service and then the server are stopped
        // once nothing in the client uses them.
        mService.destroy();
        ChatServer.stop();
    }

    /** Signs in through LoginActivity and returns the MainActivity it switches to. */
    protected Activity signIn(String aName, String aPassword) throws Exception {
        // setup runs the activity through create, start and resume, so the login form is ready to
        // be filled in.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity login = screen.get();
        type(login, aName, aPassword);
        // LoginActivity finishes itself once signed in; if it never does, waitFor fails the test.
        waitFor(login::isFinishing);
        screen.pause().stop().destroy(); // closed, as a device closes it
        // The intent LoginActivity started; building MainActivity from it gives MainActivity the
        // same extras it gets on a device.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Read after MainActivity is set up, once the core knows the signed-in account.
        mSignedIn = MyAccountController.getInstance().getId();
        return mMain.get();
    }

    protected static void type(Activity aLogin, String aName, String aPassword) {
        ((EditText) aLogin.findViewById(R.id.email_address)).setText(aName);
        ((EditText) aLogin.findViewById(R.id.password_field)).setText(aPassword);
        // The click only starts the sign-in, which goes on off the test thread, so callers must
        // wait for its result.
        aLogin.findViewById(R.id.login_button).performClick();
    }

    /** Another device: the encrypted handshake written by hand, returning the stream after SUB PROFILE. */
    protected static InputStream rawSignIn(String aName, String aPassword) throws Exception {
        // A separate socket to the same port, so the server sees two devices.
        Socket socket = new Socket("127.0.0.1", ChatServer.DEFAULT_PORT);
        socket.setSoTimeout(30000); // a test waiting for a packet that never comes fails instead of hanging
        sRawOut = socket.getOutputStream();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // LOGON names the account; the server answers with the challenge that authCommandReceived
        // turns into the encrypted password reply.
        new WirePacket("LOGON").set("NAME", aName).writeTo(socket.getOutputStream(), false);
        byte[] reply = new DefaultSecurityManager().authCommandReceived(
                new ByteBufferArray(WirePacket.read(in).body), aPassword.getBytes("UTF-8"));
        // The reply goes as the body of AUTH; the server answers a successful sign-in with SUB
        // PROFILE.
        new WirePacket("AUTH").set("ENCRYPTION-TYPE", 1).set("ONLINE-STATUS", 1).body(reply)
                .writeTo(socket.getOutputStream(), false);
        // Any other first packet fails the test here instead of surfacing later.
        assertEquals("SUB PROFILE", WirePacket.read(in).command);
        // The buffered stream is returned positioned after SUB PROFILE, so callers read the
        // packets that follow it.
        return in;
    }

    /** Runs the main looper until the condition holds (the client works on its own threads). */
    protected static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs no waiting.
        for (int i = 0; i < 100 && !aCondition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(150); // up to 20 s of real time for the client and server threads
        }
        // Checked once more after the loop, so running out of rounds fails the test with an
        // assertion.
        assertTrue(aCondition.getAsBoolean());
    }

    /** The device of the last rawSignIn sends a text to the account signed in here. */
    protected void bobSends(String aText) throws Exception {
        // The text goes as text/plain UTF-8 bytes, cut into parts like any other body.
        bobSends("text/plain", aText.getBytes(StandardCharsets.UTF_8));
    }

    /** The same with any content, in parts of 512 bytes as the client cuts them; the first part's id is 1. */
    protected void bobSends(String aType, byte[] aBody) throws Exception {
        // Example: 1280 bytes give parts at 0, 512 and 1024 with MESG-IDs 1, 2 and 3, and the last
        // part holds 256 bytes; an empty body sends nothing at all.
        for (int at = 0; at < aBody.length; at += 512) {
            // Only the first part carries TOTAL-LENGTH; every later part carries CORRELATION-ID 1,
            // the first part's id.
            WirePacket part = new WirePacket("MESG").set("MESG-ID", 1 + at / 512).set("TARGET-ID", mSignedIn)
                    .set("MESG-TARGET", 0).set("CONTENT-TYPE", aType)
                    .set(at == 0 ? "TOTAL-LENGTH" : "CORRELATION-ID", at == 0 ? aBody.length : 1)
                    .body(Arrays.copyOfRange(aBody, at, Math.min(aBody.length, at + 512)));
            // LAST marks the part that reaches the end of the body, so a body of 512 bytes or less
            // goes as a single part that is also the last.
            if (at + 512 >= aBody.length) {
                part.set("LAST", "T");
            }
            part.writeTo(sRawOut, false);
        }
    }

    /** Reads a device's stream up to the next packet with this command. */
    protected static WirePacket next(InputStream aDevice, String aCommand) throws Exception {
        // Packets with other commands are read and dropped, so later reads never see them.
        WirePacket packet;
        do {
            packet = WirePacket.read(aDevice);
        } while (!aCommand.equals(packet.command));
        return packet;
    }

    /** The first row of the list shown whose texts hold aText, null without one. */
    protected static View row(ListView aList, String aText) {
        // Looks only at the list's child views, the rows currently laid out, not at every adapter
        // item.
        for (int i = 0; i < aList.getChildCount(); i++) {
            if (text(aList.getChildAt(i)).contains(aText)) {
                return aList.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of a view and of the views in it, each followed by a space. */
    protected static String text(View aView) {
        // Depth-first: a view's own text comes before its children's, so the texts appear in
        // layout order.
        StringBuilder text = new StringBuilder(aView instanceof TextView ? ((TextView) aView).getText() + " " : "");
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
            text.append(text(((ViewGroup) aView).getChildAt(i)));
        }
        return text.toString();
    }

    /** "section|status line|device line" of the contact row named aName, as the contacts tab draws it; null without one. */
    protected static String row(ContactsActivity aTab, String aName) {
        // Each row view is built fresh from the adapter rather than taken from the list's
        // children, so rows outside the laid-out area are found too.
        ExpandableListAdapter adapter = aTab.getExpandableListAdapter();
        ExpandableListView list = aTab.getExpandableListView();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                // The first line must equal the name exactly; the group header supplies the
                // section, giving for example Online|status|via XMPP.
                if (aName.equals(text(row, R.id.TextFirstLine))) {
                    return text(adapter.getGroupView(group, true, null, list), R.id.TextListGroupItem) + "|"
                            + text(row, R.id.TextSecondLine) + "|" + text(row, R.id.TextThirdLine);
                }
            }
        }
        return null;
    }

    protected static String text(View aView, int aId) {
        return ((TextView) aView.findViewById(aId)).getText().toString();
    }
}
