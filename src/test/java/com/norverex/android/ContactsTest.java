package com.norverex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import com.melmelia.norverex.controller.MyAccountController;
import com.norverex.android.gui.activity.AddContactActivity;
import com.norverex.android.gui.activity.ContactsActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.stubs.WirePacket;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The contacts tab with live presence; invite, accept, decline, block, unblock, delete. Bob is a second device by hand. */
@Config(shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
        RealTabHostShadows.RealActivityGroup.class, RealTabHostShadows.RealTabActivity.class,
        RealTabHostShadows.NoSdkSandboxActivities.class})
public class ContactsTest extends AppTestBase {

    private int mBobPackets;

    @Test
    public void invitedContactShowsLiveAndIsBlockedUnblockedDeleted() throws Exception {
        InputStream bob = rawSignIn("bob", "pw");
        bobSends(new WirePacket("CONTACT DETAIL").set("STATUS", "at sea"));
        ContactsActivity tab = contactsTab(signIn("ada", "secret"));
        String ada = String.valueOf(MyAccountController.getInstance().getContactData().getId());
        shadowOf(tab).clickMenuItem(R.id.menu_contact_add);
        Activity add = Robolectric.buildActivity(AddContactActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.email_field)).setText("bob");
        add.findViewById(R.id.ButtonOk).performClick();
        assertTrue(readMap(bob, "contact_add").contains(ada));
        bobSends(new WirePacket("CONTACT ADD RESP").set("SOURCE-ID", ada).set("ACCEPTED", 1));
        // both are told: bob gets ada's entry with her device (7 = Android)
        assertTrue(readMap(bob, "contacts").contains("device-type\0\0\u00017"));
        waitFor(() -> "Online|at sea|on Norverex".equals(row(tab, "bob")));
        bobSends(new WirePacket("BYE"));
        waitFor(() -> "Offline|at sea|on Norverex".equals(row(tab, "bob")));
        contextMenu(tab, "bob", R.id.menu_contact_block);
        waitFor(() -> row(tab, "bob").startsWith("Blocked|"));
        contextMenu(tab, "bob", R.id.menu_contact_unblock);
        waitFor(() -> row(tab, "bob").startsWith("Offline|"));
        contextMenu(tab, "bob", R.id.menu_contact_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(tab, "bob") == null);
    }

    @Test
    public void invitationIsDeclinedThenAcceptedFromTheContextMenu() throws Exception {
        InputStream bob = rawSignIn("bob", "pw");
        ContactsActivity tab = contactsTab(signIn("ada", "secret"));
        bobSends(new WirePacket("CONTACT ADD").set("NAME", "ada"));
        waitFor(() -> row(tab, "bob") != null);
        contextMenu(tab, "bob", R.id.decline_contact);
        waitFor(() -> row(tab, "bob") == null);
        // declining changed no list: bob's new request is an invitation again
        bobSends(new WirePacket("CONTACT ADD").set("NAME", "ada"));
        waitFor(() -> row(tab, "bob") != null);
        contextMenu(tab, "bob", R.id.accept_contact);
        waitFor(() -> "Online|Online|on Norverex".equals(row(tab, "bob")));
        assertTrue(readMap(bob, "contacts").contains("ada"));
    }

    private static ContactsActivity contactsTab(Activity aMain) {
        return (ContactsActivity) ((MainActivity) aMain).getCurrentActivity();
    }

    private void bobSends(WirePacket aPacket) throws IOException {
        aPacket.set("MESG-ID", ++mBobPackets).writeTo(sRawOut, false);
    }

    /** Bob's next SUB PROFILE data map holding aKey, as text. */
    private static String readMap(InputStream aBob, String aKey) throws IOException {
        String map;
        do {
            WirePacket packet = WirePacket.read(aBob);
            map = "SUB PROFILE".equals(packet.command) ? new String(packet.body, StandardCharsets.ISO_8859_1) : "";
        } while (!map.contains(aKey + "\0"));
        return map;
    }

    /** Long-presses the row of aName in the list shown and picks aItem from the context menu. */
    private static void contextMenu(ContactsActivity aTab, String aName, int aItem) throws InterruptedException {
        ExpandableListView list = aTab.getExpandableListView();
        View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.findViewById(R.id.TextFirstLine) != null && aName.equals(text(child, R.id.TextFirstLine))) {
                    row[0] = child;
                }
            }
            return row[0] != null;
        });
        row[0].performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int position = 0;
        while (((MenuItem) items.getItemAtPosition(position)).getItemId() != aItem) {
            position++;
        }
        shadowOf(menu).clickOnItem(position);
    }
}
