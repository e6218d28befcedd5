/*
 * Opens the account tab of the profile screens and checks the premium purchase in two states. With
 * a zero balance, confirming the 500-credit prompt opens the credits page, signed in, and premium
 * stays inactive. After the Credits helper sets 600 credits, the shown balance updates by itself,
 * and buying again leaves 100 and shows premium as active. buyPremium waits until the progress
 * dialog has been replaced by the shown prompt.
 */
package com.norverex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.melmelia.norverex.controller.MyAccountController;
import com.norverex.android.gui.activity.AccountMonetisationActivity;
import com.norverex.android.gui.activity.UserProfileActivity;
import com.norverex.android.gui.activity.WebViewActivity;
import com.norverex.stubs.Credits;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The account tab's balance; premium refused while unpaid (credits page), bought with credits a test gave. */
@Config(shadows = {RealTabHostShadows.RealTabHost.class, RealTabHostShadows.RealTabSpec.class,
        RealTabHostShadows.RealActivityGroup.class, RealTabHostShadows.RealTabActivity.class,
        RealTabHostShadows.NoSdkSandboxActivities.class})
public class CreditsTest extends AppTestBase {

    @Test
    public void premiumIsRefusedUnpaidAndBoughtWithCredits() throws Exception {
        // The menu click only starts an intent; the profile screen is built from it by hand.
        shadowOf(signIn("ada", "secret")).clickMenuItem(R.id.menu_profile);
        UserProfileActivity tabs = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        // The account tab's tag is its activity's canonical class name.
        tabs.getTabHost().setCurrentTabByTag(AccountMonetisationActivity.class.getCanonicalName());
        AccountMonetisationActivity account = (AccountMonetisationActivity) tabs.getCurrentActivity();
        // as a device's LocalActivityManager does (Robolectric's ShadowActivity keeps its own parent)
        shadowOf(account).setParent(tabs);
        TextView balance = account.findViewById(R.id.textview_credit_counter);
        TextView premium = account.findViewById(R.id.textview_premium_state);
        // A new account starts with no credits.
        assertEquals("0", balance.getText().toString());

        AlertDialog prompt = buyPremium(account);
        assertEquals("Buy this item for 500 credits?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirm click's posted work so that the web screen is started before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // too few credits: the credits page, signed in, instead of a purchase
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the screen's content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The page signs in with the email and the stored password md5 and then redirects to
        // /credits, URL-encoded as %2Fcredits.
        assertEquals("http://127.0.0.1:38537/signin?email=ada&md5=" + MyAccountController.getInstance().getPasswordMD5()
                + "&redirect=%2Fcredits", shadowOf(view).getLastLoadedUrl());
        assertEquals("Inactive", premium.getText().toString());

        Credits.setBalance("ada", 600);
        // The balance changes without any user action, so the test waits for the screen to show
        // it.
        waitFor(() -> balance.getText().toString().equals("600"));
        buyPremium(account).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 600 minus the 500-credit price leaves 100, and premium then shows as active.
        waitFor(() -> balance.getText().toString().equals("100") && premium.getText().toString().equals("Active"));
    }

    private static AlertDialog buyPremium(AccountMonetisationActivity aAccount) throws Exception {
        aAccount.findViewById(R.id.button_buy_premium).performClick();
        // The latest dialog is a progress dialog while the purchase loads, so the wait ends only
        // once a shown prompt has replaced it.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
