package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import com.melmelia.norverex.controller.MyAccountController;
import com.norverex.android.gui.activity.MainActivity;
import com.norverex.android.integration.NewAccountManager;
import com.norverex.android.storage.NorverexSettings;
import com.norverex.android.util.PasswordCrypto;
import com.norverex.stubs.ChatServer;
import com.norverex.stubs.WebServices;
import com.norverex.stubs.WirePacket;
import java.io.InputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new account from the first-run screen through WelcomeActivity's stages, against the registration stand-in. */
public class RegistrationTest extends AppTestBase {

    @Test
    public void newAccountIsMadeSignedInAndProfiled() throws Exception {
        // The confirmation matches the password, so the captcha alone decides the outcome.
        Activity welcome = registrationForm("s3cret");
        ((EditText) welcome.findViewById(R.id.new_account_caption_text)).setText(WebServices.lastCaptchaCode());
        // button2 is the forward button in every stage; each click below moves one stage on.
        welcome.findViewById(android.R.id.button2).performClick();
        // the getting-started stage follows the new account's sign-in
        waitFor(() -> welcome.findViewById(R.id.nickname) != null);
        assertTrue(MyAccountController.getInstance().isOnline());
        NorverexSettings settings = ((NorverexApplication) mApp).getSettings();
        assertEquals("cy@example.com", settings.getString("username", null));
        // The password is saved encrypted, so it is decrypted before the comparison.
        assertEquals("s3cret", PasswordCrypto.decrypt(settings.getString("password", null)));

        // The contact is made and signed in before the profile stage, so its stream receives the
        // nickname update that follows.
        ChatServer.makeContacts("cy@example.com", "bob");
        InputStream bob = rawSignIn("bob", "pw");
        ((EditText) welcome.findViewById(R.id.nickname)).setText("Cy");
        ((CheckBox) welcome.findViewById(R.id.location_checkbox)).setChecked(true);
        welcome.findViewById(android.R.id.button2).performClick();
        // This is asserted right after the click without waiting, so the location stage must set
        // the country synchronously.
        assertEquals("us", MyAccountController.getInstance().getContactData().getExtendedProfile().getHomeLocation().getCountry());
        welcome.findViewById(android.R.id.button2).performClick();
        // The last click leaves the welcome screen and starts the next activity, which follow
        // builds.
        Activity main = follow();
        assertTrue(main instanceof MainActivity && !main.isFinishing());
        WirePacket detail;
        // Packets are read in order, skipping everything until one carries the new nickname. This
        // blocks on the stream if none ever arrives.
        do {
            detail = WirePacket.read(bob);
        } while (!"Cy".equals(detail.get("NICKNAME")));
    }

    @Test
    public void mismatchedPasswordsAndWrongCaptchaAreRefused() throws Exception {
        Activity welcome = registrationForm("other");
        // The passwords differ, so the refusal dialog is checked immediately, with no wait for any
        // server.
        welcome.findViewById(android.R.id.button2).performClick();
        assertEquals(welcome.getString(R.string.passwords_donot_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) welcome.findViewById(R.id.new_account_password_field_confirm)).setText("s3cret");
        ((EditText) welcome.findViewById(R.id.new_account_caption_text)).setText("0");
        welcome.findViewById(android.R.id.button2).performClick();
        String refused = welcome.getString(R.string.registration_failed_prompt) + " Incorrect_captcha";
        waitFor(() -> refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // A refusal keeps the form's contents, and the account stays offline.
        assertEquals("cy@example.com", ((EditText) welcome.findViewById(R.id.new_account_email_address)).getText().toString());
        assertFalse(MyAccountController.getInstance().isOnline());

        // another refusal shows its own reason, not the first one's
        ChatServer.addAccount("cy@example.com", "taken");
        String firstCode = WebServices.lastCaptchaCode();
        // Dismissing the dialog leads to a new captcha. The wait until the code changes ensures
        // the code typed next is the current one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !firstCode.equals(WebServices.lastCaptchaCode()));
        ((EditText) welcome.findViewById(R.id.new_account_caption_text)).setText(WebServices.lastCaptchaCode());
        welcome.findViewById(android.R.id.button2).performClick();
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("already registered"));
    }

    /** Builds the activity the last one started. */
    private Activity follow() throws Exception {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the start
        // chain in order.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** From the launcher to the registration stage with its captcha shown, the form filled in. */
    private Activity registrationForm(String aConfirm) throws Exception {
        // Without this, a registration left in the manager's single instance could carry over into
        // this test.
        NewAccountManager.destroyInstance(); // a fresh process: no registration left over from another test
        Robolectric.buildActivity(MainActivity.class).setup();
        follow().findViewById(R.id.first_run_new_user).performClick();
        Activity welcome = follow();
        // The form is filled only once the captcha image is visible, that is, after the
        // registration stage has loaded.
        waitFor(() -> welcome.findViewById(R.id.new_account_capture_image).getVisibility() == View.VISIBLE);
        ((EditText) welcome.findViewById(R.id.new_account_email_address)).setText("cy@example.com");
        ((EditText) welcome.findViewById(R.id.new_account_password_field)).setText("s3cret");
        ((EditText) welcome.findViewById(R.id.new_account_password_field_confirm)).setText(aConfirm);
        return welcome;
    }
}
