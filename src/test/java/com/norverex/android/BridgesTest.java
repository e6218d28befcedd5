/*
 * Drives the add-service flow in Robolectric. A test signs in, opens the add-service screen from
 * the main menu, picks a bridge type from its list and fills in the form that replaces the list.
 * It then checks what the Bridges helper recorded and how the contacts tab shows the bridge's
 * contacts. addService stores the screen in mAdd and the @After method closes it, so every test
 * must reach addService before it ends. The Facebook test takes the connect screen and the web
 * page in place of the form.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.norverex.android.gui.activity.AddServiceActivity;
import com.norverex.android.gui.activity.ContactsActivity;
import com.norverex.android.gui.activity.FacebookConnectActivity;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.gui.activity.WebViewActivity;
import com.norverex.stubs.Bridges;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** An IM service added through its form comes online with its contacts; the form's checks; Facebook connect. */
@Config(shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
        RealTabHostShadows.RealActivityGroup.class, RealTabHostShadows.RealTabActivity.class,
        RealTabHostShadows.NoSdkSandboxActivities.class})
public class BridgesTest extends AppTestBase {

    // Set by addService and finished in closeAddService; each test here calls addService, so the
    // @After method always finds it set.
    private ActivityController<AddServiceActivity> mAdd;

    @Test
    public void serviceAddedThroughItsFormComesOnlineWithItsContacts() throws Exception {
        MainActivity main = (MainActivity) signIn("ada", "secret");
        // The XMPP form puts the user name at child 1 and the password at child 2, as the joined
        // fields checked below confirm.
        Activity add = pick(addService(main), "XMPP");
        ViewGroup form = form(add);
        enter(form.getChildAt(1), "ada@jabber.example");
        enter(form.getChildAt(2), "pw");
        // the list, the check box and a radio button get no focus in touch mode
        ((Spinner) form.getChildAt(5).findViewById(R.id.spinner)).setSelection(2);
        ((CheckBox) form.getChildAt(6).findViewById(android.R.id.checkbox)).performClick();
        ((ViewGroup) form.getChildAt(7)).getChildAt(1).performClick();
        // Advances the main looper by one second so that work posted by the clicks runs before the
        // form is submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        add.findViewById(android.R.id.button1).performClick();
        // The screen finishes only once the form has been accepted and sent.
        waitFor(add::isFinishing);
        Map<String, String> sent = Bridges.fields("ada", BridgeType.BRIDGE_TYPE_ID_XMPP);
        // The joined order is username, password, encryption, register, online, invisible. Spinner
        // position 2 gives TLS, the check box click gives register 1, and the second radio button
        // gives online 0 and invisible 1.
        assertEquals("ada@jabber.example|pw|TLS|1|0|1", String.join("|", sent.get("username"), sent.get("password"),
                sent.get("encryption"), sent.get("register"), sent.get("online"), sent.get("invisible")));
        ContactsActivity tab = (ContactsActivity) main.getCurrentActivity();
        // String.valueOf turns a missing row into "null", so the match simply fails until the row
        // appears instead of throwing.
        waitFor(() -> String.valueOf(row(tab, "Gina")).matches("Online\\|.*\\|via XMPP")
                && String.valueOf(row(tab, "Ivy")).matches("Offline\\|.*\\|via XMPP")); // any status line
    }

    @Test
    public void emptyRequiredFieldIsRefused() throws Exception {
        Activity add = pick(addService(signIn("ada", "secret")), "MSN");
        // Only child 1 is filled, with the password; the field named in the dialog stays empty.
        enter(form(add).getChildAt(1), "pw");
        add.findViewById(android.R.id.button1).performClick();
        assertEquals("Please check the field Email address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(add.isFinishing());
        // A refused form records nothing for the user and this type.
        assertNull(Bridges.fields("ada", BridgeType.BRIDGE_TYPE_ID_WLM));
    }

    @Test
    public void facebookConnectCompletesTheBridge() throws Exception {
        MainActivity main = (MainActivity) signIn("ada", "secret");
        pick(addService(main), "Facebook");
        // Choosing Facebook starts the connect screen instead of showing a form, so the test
        // builds it from the intent that was started.
        ActivityController<FacebookConnectActivity> connect = Robolectric.buildActivity(FacebookConnectActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        connect.get().findViewById(android.R.id.button1).performClick();
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        // the user allows the app on the page (the WebView loads nothing here) and comes back
        connect.pause();
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get().finish();
        // The connect screen is paused while the page is open; resuming it after the page closes
        // lets it finish and complete the bridge.
        connect.resume();
        assertTrue(connect.get().isFinishing());
        ContactsActivity tab = (ContactsActivity) main.getCurrentActivity();
        waitFor(() -> String.valueOf(row(tab, "Jo")).matches("Online\\|.*\\|via Facebook"));
        // The recorded user name comes from the server side, not from anything typed in the test.
        assertEquals("ada.fb", Bridges.fields("ada", BridgeType.BRIDGE_TYPE_ID_FACEBOOK).get("username"));

        // connecting again opens the page once: the closed screen no longer listens
        connect.pause().stop().destroy();
        Robolectric.buildActivity(FacebookConnectActivity.class).setup().get().findViewById(android.R.id.button1).performClick();
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        shadowOf(mApp).getNextStartedActivity();
        Thread.sleep(300);
        // Only the page opened by the new screen was started; after the 300 ms pause no second
        // start from the destroyed screen has appeared.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    private Activity addService(Activity aMain) throws InterruptedException {
        shadowOf(aMain).clickMenuItem(R.id.menu_add_service_id);
        // The menu click only starts an intent; the screen has to be built from it by hand.
        mAdd = Robolectric.buildActivity(AddServiceActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        // The list id first holds the ListView of bridge types; waiting for it means the types
        // have loaded before pick runs.
        waitFor(() -> mAdd.get().findViewById(android.R.id.list) instanceof ListView);
        return mAdd.get();
    }

    /** The screen is closed as the host closes it, which resets the add-service stages. */
    @After
    public void closeAddService() {
        mAdd.get().finish();
        // finish alone does not run the lifecycle, so pause, stop and destroy are driven
        // explicitly.
        mAdd.pause().stop().destroy();
    }

    private static Activity pick(Activity aAdd, String aType) {
        ListView types = aAdd.findViewById(android.R.id.list);
        for (int i = 0; i < types.getCount(); i++) {
            // Every row whose type name matches is clicked; a null view is passed and the position
            // doubles as the row id.
            if (((BridgeType) types.getItemAtPosition(i)).getName().equals(aType)) {
                types.performItemClick(null, i, i);
            }
        }
        return aAdd;
    }

    private static ViewGroup form(Activity aAdd) throws InterruptedException {
        // The form takes over the same id as the type list, so waiting for a LinearLayout there
        // means the chosen form is showing.
        waitFor(() -> aAdd.findViewById(android.R.id.list) instanceof LinearLayout);
        return aAdd.findViewById(android.R.id.list);
    }

    /** Typing into a text field: it takes the focus, the field that had it stores its text. */
    private static void enter(View aField, String aText) {
        EditText editor = aField.findViewById(android.R.id.edit);
        editor.requestFocus();
        editor.setText(aText);
    }
}
