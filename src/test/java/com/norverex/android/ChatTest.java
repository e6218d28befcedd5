/*
 * Tests a chat between ada, signed in through the app, and bob, whose raw connection mBob the test
 * reads packet by packet. start creates the contacts, signs both in and opens the contacts tab;
 * openChat taps bob's row and builds the chat screen from the intent that row starts. bobReceives
 * joins the MESG parts bob gets, and bobSends sends his messages into the app. Every screen opened
 * through open is recorded in mScreens and torn down after the test, so no test sees another's
 * listeners. The tests cover status and unread counts, split messages, history after a restart,
 * and adverts.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.model.Contactable;
import com.norverex.android.gui.activity.ContactsActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.WebViewActivity;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.Messages;
import com.norverex.stubs.WirePacket;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat between ada (the app) and bob (a second device written by hand) through the stand-in. */
public class ChatTest extends AppTestBase {

    private static final String LONG = "0123456789abcdef".repeat(80); // 1280 bytes: three parts of 512

    /**
     * bob's connection, opened by start and read only by bobReceives.
     */
    private InputStream mBob;
    private ActivityController<ContactsActivity> mContacts;
    /** Screens left open: closed after each test, so none listens to the next one's messages. */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    /** bob online with his device, ada signed in on the contacts tab. */
    private void start() throws Exception {
        // The contacts are made before either user signs in, and bob signs in before ada.
        ChatServer.makeContacts("ada", "bob");
        mBob = rawSignIn("bob", "pw");
        signIn("ada", "secret");
        mContacts = open(Robolectric.buildActivity(ContactsActivity.class));
    }

    private <T extends ActivityController<?>> T open(T aScreen) {
        // setup runs the lifecycle up to resumed; the same controller is returned so that callers
        // keep its exact type.
        mScreens.add(aScreen.setup());
        return aScreen;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : mScreens) {
            // Screens the test has already destroyed, such as a chat closed mid-test, are skipped
            // so that none is destroyed twice.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    private static Contactable bob() {
        // start makes bob ada's only contact, so he is at index 0.
        return (Contactable) ContactListController.getInstance().getPrivateContacts().get(0);
    }

    /** Taps bob's row on the contacts tab. */
    private ActivityController<ChatActivity> openChat() throws Exception {
        ExpandableListView list = mContacts.get().getExpandableListView();
        waitFor(() -> row(list, "bob") != null);
        View row = row(list, "bob");
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Pausing the contacts tab matches it being covered by the chat; the tests resume it later
        // to see unread counts.
        mContacts.pause();
        return open(Robolectric.buildActivity(ChatActivity.class, shadowOf(mContacts.get()).getNextStartedActivity()));
    }

    private static int rows(ChatActivity aChat) {
        // Header views are left out of the count; the history button is one of them, so the result
        // counts message rows only.
        return aChat.getListView().getCount() - aChat.getListView().getHeaderViewsCount();
    }

    /** Whether the status bar shows a notification with this ticker. */
    private boolean notified(String aTicker) {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf keeps a notification without ticker text from throwing.
        return shadowOf(manager).getAllNotifications().stream().anyMatch(n -> aTicker.equals(String.valueOf(n.tickerText)));
    }

    private static void send(ChatActivity aChat, String aText) {
        ((EditText) aChat.findViewById(R.id.message_editor)).setText(aText);
        aChat.findViewById(R.id.send_button).performClick();
    }

    /** What bob's device receives next, joined from its parts; returns "parts:text". */
    private String bobReceives() throws Exception {
        StringBuilder text = new StringBuilder();
        int parts = 0;
        WirePacket packet;
        do {
            packet = WirePacket.read(mBob);
            // Packets of other commands are skipped; only MESG bodies are joined and counted.
            if ("MESG".equals(packet.command)) {
                text.append(new String(packet.body, StandardCharsets.UTF_8));
                parts++;
            }
        } while (!"MESG".equals(packet.command) || packet.get("LAST") == null);
        return parts + ":" + text;
    }

    @Test
    public void textBothWaysWithStatusUnreadCountAndNotification() throws Exception {
        start();
        ActivityController<ChatActivity> chat = openChat();
        send(chat.get(), "hello bob");
        assertEquals("1:hello bob", bobReceives());
        waitFor(() -> rows(chat.get()) == 1); // shown once the server has it
        // Once the row shows, the first stored message for bob should hold status 2.
        assertEquals(2, MessageController.getInstance().getMessages(bob()).toArray()[0].getStatus());

        chat.pause().stop().destroy();
        // With the chat destroyed and the contacts tab resumed, bob's next message becomes unread
        // and raises a notification.
        mContacts.resume();
        bobSends("hi ada");
        waitFor(() -> row(mContacts.get().getExpandableListView(), "1 new messages") != null);
        waitFor(() -> notified("bob: hi ada"));

        ActivityController<ChatActivity> again = openChat();
        waitFor(() -> rows(again.get()) == 2);
        // Opening the chat marks bob's message read, which also removes its notification.
        assertEquals(0, MessageController.getInstance().getTotalUnreadMessages());
        assertFalse(notified("bob: hi ada"));
        // read at once in the open chat: no notification
        bobSends("still there?");
        waitFor(() -> rows(again.get()) == 3);
        // Runs any posted work first, so a notification posted late would already show when the
        // check below runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notified("bob: still there?"));
    }

    @Test
    public void longMessagesGoInPartsAndArriveWhole() throws Exception {
        start();
        ActivityController<ChatActivity> chat = openChat();
        send(chat.get(), LONG);
        assertEquals("3:" + LONG, bobReceives());
        bobSends(LONG + "!");
        // The 1281-character reply arrives in parts but is shown as one row.
        waitFor(() -> rows(chat.get()) == 2);
        assertTrue(text(chat.get().getListView()).contains(LONG + "!"));
    }

    @Test
    public void messagesSurviveRestartAndClearAndComeBackAsHistory() throws Exception {
        start();
        bobSends("before");
        waitFor(() -> row(mContacts.get().getExpandableListView(), "1 new messages") != null);
        ((NorverexApplication) mApp).destroyEnvironment();
        bobSends("while you were away"); // kept by the server, delivered when ada's session resumes
        // A new main screen starts the app again, and its session then gets both the earlier and
        // the held message.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MessageController.getInstance().getMessages(bob()).size() == 2);

        MessageController.getInstance().clearMessages(bob());
        // Clearing leaves null for the contact, not an empty list.
        assertNull(MessageController.getInstance().getMessages(bob()));
        // The earlier contacts screen belonged to the torn-down environment, so a new one is
        // opened.
        mContacts = open(Robolectric.buildActivity(ContactsActivity.class));
        ChatActivity chat = openChat().get();
        assertEquals(0, rows(chat));
        chat.getListView().getChildAt(0).performClick(); // the history button
        waitFor(() -> ShadowToast.showedToast(chat.getString(R.string.end_of_chat_history)) && rows(chat) == 2);
        // (?s) lets .* span line breaks, and the order checks that history comes back oldest
        // first.
        assertTrue(text(chat.getListView()).matches("(?s).*before.*while you were away.*"));
    }

    @Test
    public void advertShowsAndItsTapReportsTheImpression() throws Exception {
        start();
        ActivityController<ChatActivity> chat = openChat();
        Messages.advertise("http://127.0.0.1/offer", "imp-7", "Half price today");
        bobSends("hi");
        // The advert takes a row of its own beside bob's message, hence two rows.
        waitFor(() -> rows(chat.get()) == 2);
        ListView list = chat.get().getListView();
        View advert = row(list, "Half price today");
        assertTrue(text(advert).contains(chat.get().getString(R.string.advertisement)));
        assertEquals(chat.get().getColor(R.color.advertisement_titles),
                ((TextView) advert.findViewById(R.id.message)).getCurrentTextColor());
        list.performItemClick(advert, list.getPositionForView(advert), 0);
        // Tapping the advert reports the impression as the user name followed by the advert's id.
        waitFor(() -> Messages.impressions().contains("ada imp-7"));
        Intent web = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer", web.getStringExtra("URL"));

        // a group advert asks to join its group, and the next one names its own group
        for (String group : new String[] { "den", "elm" }) {
            // A name in square brackets as the advert's target marks a group advert; the second
            // pass checks that the dialog names elm, not den.
            Messages.advertise("[" + group + "]", "imp-" + group, "Join " + group);
            bobSends(group);
            waitFor(() -> row(list, "Join " + group) != null);
            View groupAdvert = row(list, "Join " + group);
            list.performItemClick(groupAdvert, list.getPositionForView(groupAdvert), 0);
            assertEquals(String.format(chat.get().getString(R.string.join_group_confirm), group),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }
}
