package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
import java.io.OutputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's job tests: the chat-server stand-in in-process with two accounts (ada/secret, bob/pw), the
 * connection service bound as a device binds it, and the steps a user takes to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application mApp;
    protected ServiceController<NorverexService> mService;
    private ActivityController<MainActivity> mMain;
    /** What the device of the last rawSignIn sends goes here. */
    protected static OutputStream sRawOut;

    @Before
    public void setUp() throws Exception {
        ChatServer.start(ChatServer.DEFAULT_PORT);
        ChatServer.addAccount("ada", "secret");
        ChatServer.addAccount("bob", "pw");
        mApp = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(NorverexService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, NorverexService.class), mService.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.destroy(); // unregisters it from the core's listeners, which outlive the test
        }
        ((NorverexApplication) mApp).destroyEnvironment();
        mService.destroy();
        ChatServer.stop();
    }

    /** Signs in through LoginActivity and returns the MainActivity it switches to. */
    protected Activity signIn(String aName, String aPassword) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, aName, aPassword);
        waitFor(login::isFinishing);
        Intent next = shadowOf(mApp).getNextStartedActivity();
        mMain = Robolectric.buildActivity(MainActivity.class, next).setup();
        return mMain.get();
    }

    protected static void type(Activity aLogin, String aName, String aPassword) {
        ((EditText) aLogin.findViewById(R.id.email_address)).setText(aName);
        ((EditText) aLogin.findViewById(R.id.password_field)).setText(aPassword);
        aLogin.findViewById(R.id.login_button).performClick();
    }

    /** Another device: the encrypted handshake written by hand, returning the stream after SUB PROFILE. */
    protected static InputStream rawSignIn(String aName, String aPassword) throws Exception {
        Socket socket = new Socket("127.0.0.1", ChatServer.DEFAULT_PORT);
        socket.setSoTimeout(30000); // a test waiting for a packet that never comes fails instead of hanging
        sRawOut = socket.getOutputStream();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        new WirePacket("LOGON").set("NAME", aName).writeTo(socket.getOutputStream(), false);
        byte[] reply = new DefaultSecurityManager().authCommandReceived(
                new ByteBufferArray(WirePacket.read(in).body), aPassword.getBytes("UTF-8"));
        new WirePacket("AUTH").set("ENCRYPTION-TYPE", 1).set("ONLINE-STATUS", 1).body(reply)
                .writeTo(socket.getOutputStream(), false);
        assertEquals("SUB PROFILE", WirePacket.read(in).command);
        return in;
    }

    /** Runs the main looper until the condition holds (the client works on its own threads). */
    protected static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
        for (int i = 0; i < 100 && !aCondition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        assertTrue(aCondition.getAsBoolean());
    }
}
