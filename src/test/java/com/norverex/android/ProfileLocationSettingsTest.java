/*
 * Checks profile, location and settings flows between ada in the app and bob on a raw connection.
 * Each test first sets server state, through ChatServer or Profiles calls or through bob's
 * packets, then signs ada in and walks the screens. Each step waits on a server reply or a visible
 * result before asserting. The helpers at the end drive preferences and lists as a user would:
 * click finds a preference's row and clicks it, and choose and type fill the dialog it opens.
 * contextItem invokes a contact's context action directly, while tab and text read list contents.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.melmelia.norverex.controller.MessageController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.integration.MapData;
import com.melmelia.norverex.model.contact.LocationAccessControl;
import com.norverex.android.gui.activity.ContactMapActivity;
import com.norverex.android.gui.activity.ContactProfileActivity;
import com.norverex.android.gui.activity.ContactsActivity;
import com.norverex.android.gui.activity.EditProfileActivity;
import com.norverex.android.gui.activity.LocationSettingsActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.SettingsActivity;
import com.norverex.android.gui.activity.UserProfileActivity;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.Profiles;
import com.norverex.stubs.WirePacket;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Profiles, location and settings between ada and bob through the stand-in. */
public class ProfileLocationSettingsTest extends AppTestBase {

    @Test
    public void editedProfileReachesTheOtherAccountAndTheirsShowsHere() throws Exception {
        ChatServer.makeContacts("ada", "bob");
        InputStream bob = rawSignIn("bob", "pw");
        MapData ext = new MapData();
        ext.add("name1", "Bob");
        ext.add("name3", "Builder");
        MapData update = new MapData();
        update.add("user_data.ext", ext);
        // bob sets his name parts before ada signs in; the end of the test expects them in his
        // profile view as Bob Builder.
        new WirePacket("SUB PROFILE UPDATE").set("MESG-ID", 1).body(update.toByteData()).writeTo(sRawOut, false);
        Activity main = signIn("ada", "secret");
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        UserProfileActivity tabs = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        // The own-profile tab's content intent is taken from its TabSpec and built as a separate
        // activity, not reached through the tab host.
        Intent ownTab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(ContactProfileActivity.class.getCanonicalName()))
                .getContentAsIntent();
        Activity own = Robolectric.buildActivity(ContactProfileActivity.class, ownTab).setup().get();
        shadowOf(own).clickMenuItem(R.id.menu_edit_profile);
        ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        type(edit.get(), "first_name", "Ada");
        type(edit.get(), "surname", "Lovelace");
        // bob's queries start only after the edit activity is paused.
        edit.pause();
        MapData query = new MapData();
        query.add("SUB-ID", String.valueOf(MyAccountController.getInstance().getContactData().getId()));
        String adaSeenByBob = "";
        // MESG-IDs carry on from 1. The loop sends up to 18 queries 100 ms apart and stops early
        // once a result holds Lovelace.
        for (int i = 2; i < 20 && !adaSeenByBob.contains("Lovelace"); i++) {
            Thread.sleep(100);
            new WirePacket("SUB PROFILE QUERY").set("MESG-ID", i).body(query.toByteData()).writeTo(sRawOut, false);
            adaSeenByBob = new String(next(bob, "SUB PROFILE QUERY RESULT").body, StandardCharsets.UTF_8);
        }
        assertTrue(adaSeenByBob.contains("Ada") && adaSeenByBob.contains("Lovelace"));

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Opens the properties of the first contact row, bob's, through the context-item handler.
        contextItem(contacts, R.id.menu_contact_properties);
        Activity view = Robolectric.buildActivity(ContactProfileActivity.class,
                shadowOf(contacts).getNextStartedActivity()).setup().get();
        ListView rows = view.findViewById(R.id.ListViewProfile);
        waitFor(() -> text(rows).contains("Bob Builder"));
    }

    @Test
    public void mapIsCentredOnTheContactsLocation() throws Exception {
        ChatServer.makeContacts("ada", "bob");
        InputStream bob = rawSignIn("bob", "pw");
        MapData acl = new MapData();
        acl.add("a", "2");
        MapData update = new MapData();
        update.add("user_acl.loc", acl);
        // bob's location access entry goes to the server before his position is submitted.
        new WirePacket("SUB PROFILE UPDATE").set("MESG-ID", 1).body(update.toByteData()).writeTo(sRawOut, false);
        MapData fix = new MapData();
        fix.add("lat", "51.5");
        fix.add("lng", "-0.125");
        fix.add("acc", "30");
        MapData submit = new MapData();
        submit.add("Loc0", fix);
        new WirePacket("PLS SUBMIT").set("MESG-ID", 2).body(submit.toByteData()).writeTo(sRawOut, false);
        // Reads bob's SUB PROFILE packets until one carries the submitted latitude; all the work
        // is in the condition.
        while (!new String(next(bob, "SUB PROFILE").body, StandardCharsets.UTF_8).contains("51.5")) {
            // bob's own entry comes back with the position
        }
        signIn("ada", "secret");
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        contextItem(contacts, R.id.menu_contact_location);
        Activity map = Robolectric.buildActivity(ContactMapActivity.class, shadowOf(contacts).getNextStartedActivity())
                .setup().get();
        MapView view = map.findViewById(R.id.map_view_id);
        // GeoPoint takes microdegrees: 51.5 and -0.125 become 51500000 and -125000, and a centred
        // map projects that point to the middle pixel of the view.
        Point centre = view.getProjection().toPixels(new GeoPoint(51500000, -125000), null);
        assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), centre);
    }

    @Test
    public void privacyChoiceReachesTheServerAndIsReappliedAtTheNextStart() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        // The last known GPS fix is set before sign-in, so the app has a position to publish once
        // auto mode is chosen.
        shadowOf(mApp.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ChatServer.makeContacts("ada", "bob");
        InputStream bob = rawSignIn("bob", "pw");
        Activity main = signIn("ada", "secret");
        shadowOf(main).clickMenuItem(R.id.menu_edit_location_settings);
        ActivityController<LocationSettingsActivity> settings = Robolectric.buildActivity(LocationSettingsActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        tab(settings.get(), R.string.general).performItemClick(null, 0, 0); // auto
        tab(settings.get(), R.string.privacy).performItemClick(null, 1, 0); // contacts only
        while (!new String(next(bob, "SUB PROFILE").body, StandardCharsets.UTF_8).contains("48.85")) {
            // until bob, a contact, sees ada's position
        }
        settings.pause().stop();

        ((NorverexApplication) mApp).destroyEnvironment();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MyAccountController.getInstance().isOnline());
        LocationAccessControl acl = MyAccountController.getInstance().getMyLocationAccessControl();
        assertTrue(acl.isAllowContacts() && !acl.isAllowGroups() && !acl.isAllowEveryone());
        LocationSettingsActivity again = Robolectric.buildActivity(LocationSettingsActivity.class).setup().get();
        // Positions 0 and 1 are the choices clicked before the restart, now shown again in the new
        // screen's lists.
        assertEquals(0, tab(again, R.string.general).getCheckedItemPosition());
        assertEquals(1, tab(again, R.string.privacy).getCheckedItemPosition());
    }

    @Test
    public void notificationModeDecidesAndSpamFilterGoesToTheServer() throws Exception {
        ChatServer.makeContacts("ada", "bob");
        rawSignIn("bob", "pw");
        Activity main = signIn("ada", "secret");
        shadowOf(main).clickMenuItem(R.id.menu_settings_id);
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        // With notifications set to none and the spam filter preference clicked, bob's first
        // message is counted unread but raises no ticker notification.
        choose(settings, "privateNotificationPref", mApp.getString(R.string.none));
        click(settings, "spamFilterNorverexPref");
        bobSends("one");
        // Waiting on the unread count first makes the zero-notification check come after the
        // message arrives, not before.
        waitFor(() -> MessageController.getInstance().getTotalUnreadMessages() == 1);
        assertEquals(0, messageNotifications());
        choose(settings, "privateNotificationPref", mApp.getString(R.string.sound));
        bobSends("two");
        waitFor(() -> messageNotifications() == 1);

        shadowOf(main).clickMenuItem(R.id.menu_exit_id);
        waitFor(main::isFinishing);
        signIn("ada", "secret");
        // After the exit and a fresh sign-in, the server's record of ada's spam filters holds
        // 4096, which shows the click reached it.
        assertEquals(4096, Profiles.spamFilters("ada"));
    }

    /** Notifications with a ticker: new messages (the connection's own has none). */
    private long messageNotifications() {
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(notification -> notification.tickerText != null).count();
    }

    /** The list of a location settings tab. */
    private static ListView tab(LocationSettingsActivity aSettings, int aName) {
        TabHost.TabSpec spec = shadowOf(aSettings.getTabHost()).getSpecByTag(aSettings.getString(aName));
        // Tabs are found by their tag, the label string, and the list inside has the standard
        // android.R.id.list id.
        return shadowOf(spec).getContentView().findViewById(android.R.id.list);
    }

    /** Opens a list preference's dialog and picks the entry. */
    private static void choose(PreferenceActivity aScreen, String aKey, String aEntry) {
        click(aScreen, aKey);
        // The entry string is looked up as a value, and its index is the row clicked in the
        // dialog's list.
        int index = ((ListPreference) aScreen.findPreference(aKey)).findIndexOfValue(aEntry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
        // the dialog dismisses itself through its decor view's queue, which runs once attached: not here
        ShadowDialog.getLatestDialog().dismiss();
        // Idling runs the work the click and the dismiss posted to the main looper before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a context menu item on the first contact row. */
    private static void contextItem(ContactsActivity aContacts, int aItemId) throws Exception {
        ExpandableListView list = aContacts.getExpandableListView();
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
                ExpandableListView.getPackedPositionForChild(0, 0), 0);
        // Calls onContextItemSelected directly with a menu item whose getMenuInfo returns the
        // built position, so no long press or menu creation is needed.
        aContacts.onContextItemSelected(new RoboMenuItem(aItemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Opens a text preference's dialog, types and presses OK. */
    private static void type(PreferenceActivity aScreen, String aKey, String aText) {
        click(aScreen, aKey);
        ((EditTextPreference) aScreen.findPreference(aKey)).getEditText().setText(aText);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted, so the typed value is stored before the next field is
        // edited.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(PreferenceActivity aScreen, String aKey) {
        PreferenceScreen root = aScreen.getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches by identity with the preference found by key, and clicks the matching row as
            // a tap would.
            if (rows.getItem(i) == aScreen.findPreference(aKey)) {
                root.onItemClick(null, null, i, 0);
            }
        }
    }

    private static String text(ListView aList) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < aList.getAdapter().getCount(); i++) {
            // Each row view is built from the adapter, read with the shared text helper and
            // followed by a newline.
            text.append(text(aList.getAdapter().getView(i, null, aList))).append('\n');
        }
        return text.toString();
    }
}
