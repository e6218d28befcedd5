/*
 * Exercises groups end to end: ada is the app, signed in through the UI, while bob, and in one
 * test a second session for ada, speak the wire protocol directly and read replies with next.
 * Every UI step that depends on the server is followed by waitFor on a visible result, usually the
 * tab count, since each joined group adds one tab beside the home tab. The helpers click the
 * options menu, fill the create or join dialog and count tabs. fillGroupDialog's aPrevious
 * argument lets a caller wait for the dialog that follows one already on screen.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.model.group.GroupData;
import com.norverex.android.gui.activity.GroupActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.chat.ChatActivity;
import com.norverex.stubs.Groups;
import com.norverex.stubs.WirePacket;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Groups from MainActivity's menu and group tabs against the stand-in; bob is a second device by hand.
 */
@Config(qualifiers = "h800dp",
        shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
                RealTabHostShadows.RealActivityGroup.class, RealTabHostShadows.RealTabActivity.class,
                RealTabHostShadows.NoSdkSandboxActivities.class})
public class GroupsTest extends AppTestBase {

    /** Picks an item of MainActivity's options menu (its tab shadows are the real ones: no ShadowTabActivity). */
    private static void menu(MainActivity aMain, int aItemId) {
        shadowOf((Activity) aMain).clickMenuItem(aItemId);
    }

    /** Waits for a new group dialog, fills it in (a null name keeps the one shown) and presses its button. */
    private static void fillGroupDialog(Dialog aPrevious, String aName, String aPassword) throws Exception {
        // With aPrevious null this passes as soon as any dialog exists; with the join dialog
        // passed in, it waits for the password dialog that comes after it.
        waitFor(() -> ShadowDialog.getLatestDialog() != aPrevious);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (aName != null) {
            ((EditText) dialog.findViewById(R.id.group_name)).setText(aName);
        }
        ((EditText) dialog.findViewById(R.id.group_password)).setText(aPassword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int tabs(MainActivity aMain) {
        return aMain.getTabHost().getTabWidget().getTabCount();
    }

    @Test
    public void createdGroupHasTabChatAdminActionAndLeave() throws Exception {
        InputStream bob = rawSignIn("bob", "pw");
        MainActivity main = (MainActivity) signIn("ada", "secret");
        menu(main, R.id.create_group);
        fillGroupDialog(null, "Club", "");
        // Two tabs: the home tab plus the new group's.
        waitFor(() -> tabs(main) == 2);
        GroupData club = GroupController.getInstance().getAllGroups()[0];
        // bob subscribes from his raw connection, so a second member row appears in the group tab.
        new WirePacket("GROUP SUBSCRIBE").set("MESG-ID", 1).set("NAME", "club").writeTo(sRawOut, false);

        // the group's tab: the group row, then the members; the group row opens the group chat
        main.getTabHost().setCurrentTab(1);
        GroupActivity tab = (GroupActivity) main.getCurrentActivity();
        ExpandableListView list = tab.getExpandableListView();
        waitFor(() -> row(list, "bob") != null);
        View groupRow = row(list, "club");
        // Clicking the group row starts the chat activity; its intent is taken next and built by
        // hand.
        list.performItemClick(groupRow, list.getPositionForView(groupRow), 0);
        Intent chatIntent = shadowOf(mApp).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        ((EditText) chat.findViewById(R.id.message_editor)).setText("hi club");
        chat.findViewById(R.id.send_button).performClick();
        WirePacket mesg = next(bob, "MESG");
        assertEquals(String.valueOf(club.getId()), mesg.get("TARGET-ID"));
        assertEquals("hi club", new String(mesg.body, StandardCharsets.UTF_8));

        // ada, the group's admin, makes bob a moderator from his row's context menu
        list.showContextMenuForChild(row(list, "bob"));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Scans the context menu's adapter for the moderator item rather than relying on its
        // position.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.menu_group_contact_mod) {
                items.performItemClick(null, i, 0);
            }
        }
        WirePacket admin = next(bob, "GROUP ADMIN");
        // Picking the moderator item makes bob's connection receive a GROUP ADMIN packet with
        // ACTION "2" for this group's id.
        assertEquals("2", admin.get("ACTION"));
        assertEquals(String.valueOf(club.getId()), admin.get("GROUP-ID"));
        waitFor(() -> row(list, "bob") != null && text(row(list, "bob")).contains("Moderator"));
        waitFor(() -> row(chat.getListView(), "ada modded bob") != null);

        // Leaving drops the group and its tab, which finishes itself; the home screen stays (on a device
        // Activity.finish() hands a tab's finish to its host's finishFromChild: Robolectric's shadow does not)
        GroupController.getInstance().leaveGroup(club);
        waitFor(() -> tabs(main) == 1);
        assertTrue(tab.isFinishing());
        // finishFromChild is called by hand for the finished tab; the home activity must not
        // finish along with it.
        main.finishFromChild(tab);
        assertFalse(main.isFinishing());
        assertEquals(0, GroupController.getInstance().getAllGroups().length);
    }

    @Test
    public void joinOpenAndProtectedGroupsRefusingAWrongPassword() throws Exception {
        InputStream bob = rawSignIn("bob", "pw");
        for (String name : new String[] {"den", "lobby", "vault"}) {
            new WirePacket("GROUP CREATE").set("MESG-ID", 1).set("NAME", name).writeTo(sRawOut, false);
            // Each create waits for bob's GROUP UPDATE, so all three groups exist on the server
            // before the password is set and ada signs in.
            next(bob, "GROUP UPDATE");
        }
        Groups.setPassword("vault", "sesame");
        // ada joined den from another device: signing in here, she gets it with her profile
        InputStream adaElsewhere = rawSignIn("ada", "secret");
        new WirePacket("GROUP SUBSCRIBE").set("MESG-ID", 1).set("NAME", "den").writeTo(sRawOut, false);
        next(adaElsewhere, "GROUP UPDATE");
        MainActivity main = (MainActivity) signIn("ada", "secret");
        // The home tab plus den, which arrived with ada's profile.
        waitFor(() -> tabs(main) == 2);
        menu(main, R.id.join_group);
        fillGroupDialog(null, "Lobby", "");
        // Lobby has no password, so the empty one is enough and a third tab follows.
        waitFor(() -> tabs(main) == 3);

        // the protected group asks for its password; a wrong one is refused with a message
        menu(main, R.id.join_group);
        Dialog join = ShadowDialog.getLatestDialog();
        fillGroupDialog(null, "Vault", "");
        // Passing the join dialog as the previous one makes this fill the password dialog that
        // follows it, keeping the Vault name shown.
        fillGroupDialog(join, null, "guess");
        // A wrong password adds no tab; the toast is the only sign of the refusal, and the count
        // stays at three until the right password is given.
        waitFor(() -> "Incorrect username or password".equals(ShadowToast.getTextOfLatestToast()));
        menu(main, R.id.join_group);
        join = ShadowDialog.getLatestDialog();
        fillGroupDialog(null, "Vault", "");
        fillGroupDialog(join, null, "sesame");
        waitFor(() -> tabs(main) == 4);
    }
}
