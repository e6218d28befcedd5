/*
 * Checks the push path end to end. Two accounts are made contacts, and one signs in over a raw
 * connection. The app signs in the other, then tears down its environment so that TinyPushService
 * takes over, built from the intent the app itself last started it with. A MESG packet written on
 * the raw stream must raise a message notification. Reopening MainActivity sends the service a
 * second start that makes it stop itself; the app then comes back online and finds the missed
 * message in its store.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.Contactable;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.service.TinyPushService;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.WirePacket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** With the app closed and push on, a message raises the push notification; reopening stops push. */
public class PushTest extends AppTestBase {

    @Test
    public void messageWhileClosedRaisesPushNotification() throws Exception {
        ChatServer.makeContacts("ada", "bob");
        rawSignIn("bob", "pw");
        signIn("ada", "secret");
        // The signed-in account's id becomes the packet's TARGET-ID, so the message is addressed
        // to this device's account.
        long ada = MyAccountController.getInstance().getContactData().getId();
        // what NorverexService's background timeout calls once the screens are gone
        ((NorverexApplication) mApp).destroyEnvironment();
        // Starting from the recorded intent, rather than a bare one, gives the service the same
        // extras the teardown sent; start id 1 is the first command.
        ServiceController<TinyPushService> push = Robolectric.buildService(TinyPushService.class,
                lastStart(TinyPushService.class)).create().startCommand(0, 1);
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        // The message is written only after the ongoing notification, keyed by R.string.app_name,
        // reads the online string. Writing it earlier could race the service's connection.
        waitFor(() -> mApp.getString(R.string.online).equals(String.valueOf(shadowOf(notifications)
                .getNotification(R.string.app_name).extras.getCharSequence(Notification.EXTRA_TEXT))));

        // The body is UTF-8 bytes so that the final assertion can turn the stored bytes back into
        // the same text.
        new WirePacket("MESG").set("MESG-ID", 1).set("TARGET-ID", ada).set("MESG-TARGET", 0).set("CONTENT-TYPE",
                "text/plain").set("LAST", "T").body("hi ada".getBytes(StandardCharsets.UTF_8)).writeTo(sRawOut, false);
        // Several notifications may be showing, so one is matched by both ticker text and title;
        // the ongoing online notification is never mistaken for it.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "bob: hi ada".equals(String.valueOf(n.tickerText)) // the push one, titled "Message"
                        && mApp.getString(R.string.message).equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Start id 2 on the same controller, fed the intent the launch just sent.
        push.withIntent(lastStart(TinyPushService.class)).startCommand(0, 2); // the stop the app sends
        waitFor(() -> shadowOf(push.get()).isStoppedBySelf());
        waitFor(() -> MyAccountController.getInstance().isOnline());
        // Only the two accounts were made contacts, so the first private contact is the sender.
        Contactable bob = (Contactable) ContactListController.getInstance().getPrivateContacts().get(0);
        waitFor(() -> MessageController.getInstance().getMessages(bob) != null);
        // The first stored message for that contact must be the one that arrived while push was
        // running.
        byte[] missed = MessageController.getInstance().getMessages(bob).toArray()[0].getMessageBytes();
        assertEquals("hi ada", new String(missed, StandardCharsets.UTF_8));
        push.destroy();
    }

    /**
     * Later matches overwrite earlier ones, so the most recent start of that service is returned.
     * The result is null when none was started.
     */
    private Intent lastStart(Class<?> aService) {
        Intent found = null;
        for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(aService.getName())) {
                found = intent;
            }
        }
        return found;
    }
}
