/*
 * Shows the account's credit balance and premium status and lets the user buy either. Credits are
 * bought on a web page opened in WebViewActivity, while premium is bought inside the app. The
 * premium button queries the product on a background thread and stores the result in
 * mLastProductQuery. Back on the UI thread it shows either the buy prompt or an error; the
 * prompt's confirm handler reads that same field to check the balance, send the purchase and set
 * the premium bit locally. onResume registers for credit and own-contact updates, which are posted
 * to the UI thread and repaint the screen through refreshUi.
 */
package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.gui.factory.DialogFactory;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.controller.monetisation.CreditUpdateListener;
import com.melmelia.norverex.controller.monetisation.Product;
import com.melmelia.norverex.controller.monetisation.PurchaseReceipt;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.ContactableObserver;
import com.melmelia.norverex.model.contact.ContactData;

/**
 * Activity to handle account credit balance and premium status buying.
 */
public class AccountMonetisationActivity extends ActivityBase implements CreditUpdateListener, ContactableObserver {
    
    protected final static String TAG = AccountMonetisationActivity.class.getSimpleName();
    
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog, so each must be distinct.
     * Android caches a created dialog per id until removeDialog is called for it.
     */
    protected final static int DLG_AUTHORISING = 0;
    protected final static int DLG_SUCCESS = 1;
    protected final static int DLG_ERROR = 2;
    protected final static int DLG_BUY_PROMPT = 3;
    protected final static int DLG_ERROR_PURCHASE = 4;
    
    private TextView mCreditsView;
    private Button mCreditsBuyButton;
    private Button mPremiumBuyButton;
    private TextView mPremiumStatusView;
    
    /**
     * Product from the last premium query. It is written on the worker thread and read by the buy
     * prompt, which is shown only when the value is non-null.
     */
    private Product mLastProductQuery = null;
    
    /**
     * Implement NorverexActivityInterface.getNorverexActivityAccessFlags().
     * 
     * @return an integer flag value indicating the access restrictions of this activity.
     */
    public int getNorverexActivityAccessFlags() {
        return 4;
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LayoutInflater layout_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and set as the content view at the end of onCreate, so the
        // lookups below search rootview rather than the activity.
        View rootview = layout_inflater.inflate(R.layout.account_monetisation_layout, null);
        
        // ui
        mCreditsView       = (TextView)rootview.findViewById(R.id.textview_credit_counter);
        mCreditsBuyButton  = (Button)rootview.findViewById(R.id.button_buy_credits);
        mPremiumStatusView = (TextView)rootview.findViewById(R.id.textview_premium_state);
        mPremiumBuyButton  = (Button)rootview.findViewById(R.id.button_buy_premium);
        
        // credit button listener
        mCreditsBuyButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                openCreditPurchasePage();
            }
        });
        
        // premium button clickl listener
        mPremiumBuyButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                // Shown before the thread starts and non-cancelable, so the user cannot act while
                // the query runs.
                showDialog(DLG_AUTHORISING);
                
                new Thread() {
                    
                    public void run() {
                        
                        MyAccountController mac = MyAccountController.getInstance();
                        // Runs off the UI thread; a null result is treated as a failed query and
                        // leads to DLG_ERROR.
                        mLastProductQuery = mac.sendProductQuery(3); // hardcoded premium account productID
                        
                        // Removing rather than dismissing discards the cached progress dialog, so
                        // the next click builds a fresh one.
                        removeDialog(DLG_AUTHORISING);
                        
                        // Dialogs are shown from the UI thread, so the choice between prompt and
                        // error is posted there.
                        runOnUiThread(new Runnable() {
                            
                            public void run() {
                                
                                if(mLastProductQuery != null) {
                                    
                                    showDialog(DLG_BUY_PROMPT);
                                } else {
                                    
                                    showDialog(DLG_ERROR);
                                }
                            }
                        });
                    }
                }.start();
            }
        });
        
        setContentView(rootview);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        
        // Stays null for unknown ids, in which case the superclass result is returned instead.
        Dialog dialogue = null;
        
        switch (id) {
            
            case DLG_AUTHORISING:
                
                ProgressDialog d0 = new ProgressDialog(this);
                d0.setTitle(getString(R.string.please_wait));
                d0.setMessage(getString(R.string.please_wait));
                d0.setCancelable(false);
                d0.setIndeterminate(false);
                dialogue = d0;
                break;
            
            case DLG_SUCCESS:
                AlertDialog.Builder d1 =  new AlertDialog.Builder(this);
                d1.setTitle(getString(R.string.success));
                d1.setMessage(getString(R.string.item_purchased));
                d1.setCancelable(true);
                d1.setPositiveButton(R.string.ok, null);
                dialogue = d1.create();
                break;
                
            case DLG_ERROR:
                AlertDialog.Builder d2 =  new AlertDialog.Builder(this);
                d2.setTitle(getString(R.string.error));
                d2.setMessage(getString(R.string.error_contacting_server));
                d2.setCancelable(true);
                d2.setPositiveButton(R.string.ok, null);
                dialogue = d2.create();
                break;
                
            case DLG_ERROR_PURCHASE:
                AlertDialog.Builder d4 =  new AlertDialog.Builder(this);
                d4.setTitle(getString(R.string.error));
                d4.setMessage(getString(R.string.error_during_purchase));
                d4.setCancelable(true);
                d4.setPositiveButton(R.string.ok, null);
                dialogue = d4.create();
                break;
                
            case DLG_BUY_PROMPT:
                // The message fills the cost from mLastProductQuery into the purchase_item format
                // string, so this case needs that field set. Only the confirm button gets a
                // handler; the second listener is null.
                dialogue = DialogFactory.createAlert(getParent(), getString(R.string.premium_account), 
                        String.format(getString(R.string.purchase_item), mLastProductQuery.getCreditCost()), 
                        new DialogInterface.OnClickListener() {
                            
                            public void onClick(DialogInterface dialog, int which) {
                                
                                // The balance is checked locally before any request is sent. For
                                // example, a cost of 500 with a balance of 300 opens the credit
                                // page and sends nothing.
                                long credits = MyAccountController.getInstance().getCreditBalance();
                                
                                if (credits >= mLastProductQuery.getCreditCost()) {
                                    
                                    Log.d(TAG, "User has enough credits to purchase. Sending buy.");
                                    MyAccountController mac = MyAccountController.getInstance();
                                    long myId = mac.getContactData().getId();
                                    // The purchase is sent for the account's own contact id, so
                                    // the product is bought for this user.
                                    PurchaseReceipt p = mac.sendProductPurchase(mLastProductQuery.getProductId(), myId);
                                    
                                    if(p.wasSuccessful()) {
                                        
                                        showDialog(DLG_SUCCESS);
                                        
                                        MyAccountController account = MyAccountController.getInstance();
                                        if (account != null) {
                                            
                                            ContactData me = account.getContactData();
                                            if (me != null) {
                                                
                                                int newpriv = me.getPriviliges();
                                                // Sets bit 20 (value 1048576) and leaves the other
                                                // privilege bits as they were, so privileges of 5
                                                // become 1048581. The local contact is changed
                                                // before refreshUi runs.
                                                newpriv |= (1 << 20); // premium account flag
                                                
                                                me.setPriviliges(newpriv);
                                                
                                                refreshUi();
                                            } else {
                                                
                                                Log.w(TAG, "ContactData is null.");
                                            }
                                        } else {
                                            
                                            Log.w(TAG, "MyAccountController is null.");
                                        }
                                    } else {
                                            
                                        showDialog(DLG_ERROR_PURCHASE);
                                    }
                                    
                                } else {
                                    
                                    Log.d(TAG, "User doesnt have enough credits to buy this item. " +
                                            "Item cost:" + mLastProductQuery.getCreditCost() + ", Credits: " + credits);
                                    openCreditPurchasePage();
                                }
                            }
                        }, null
                );
                
                break;
                
            default:
                break;
        }
        
        return dialogue != null ? dialogue : super.onCreateDialog(id);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        MyAccountController account = MyAccountController.getInstance();
        // Registered here and removed in onPause, so balance updates reach the activity only while
        // it is in the foreground.
        account.addCeditListener(this);
        
        ContactData me = account.getContactData();
        if(me != null) {
            
            // The observer is attached only when the own contact exists. Without it, privilege
            // changes will not refresh the screen, though refreshUi below still draws the current
            // values.
            ContactListController.getInstance().addContactObserver(me, this);
        } else {
            
            Log.w(TAG, "MyAccountController ContactData was null. Cannot add listener.");
        }
        
        refreshUi();
    }
    
    /**
     * Initalise UI elements to their correct values.
     */
    private void refreshUi() {
        
        MyAccountController account = MyAccountController.getInstance();
        
        // The balance is shown as a plain decimal string.
        mCreditsView.setText(String.valueOf(account.getCreditBalance()));
        
        // Premium accounts hide the buy button entirely; its text is still set to "extend", which
        // shows only if the button is made visible again.
        if(account.isPremiumAccount()) {

            mPremiumBuyButton.setVisibility(View.GONE);
            mPremiumBuyButton.setText(R.string.extend);
            mPremiumStatusView.setText(R.string.active);
        } else {
            
            mPremiumBuyButton.setVisibility(View.VISIBLE);
            mPremiumBuyButton.setText(R.string.buy);
            mPremiumStatusView.setText(R.string.inactive);
        }
    }
    
    /**
     * Open credit purchase page in WebViewActivity utilsing auto-signin redirect.
     */
    private void openCreditPurchasePage() {
        
        Log.d(TAG, "Opening credit purchase page.");
                
        // Builds a URL that signs the user in automatically and then redirects to the credits
        // location; both parts come from string resources.
        String url = MyAccountController.getInstance().constructAutoSigninRedirectUrl(
                getString(R.string.default_sign_in_redirect), 
                getString(R.string.default_credits_location)
        );
        
        Intent i = new Intent(this, WebViewActivity.class);
        // WebViewActivity receives the address under the "URL" extra key.
        i.putExtra("URL", url);
        startActivity(i);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        
        MyAccountController account = MyAccountController.getInstance();
        account.removeCreditListener(this);
    }

    /**
     * Implementation of CreditUpdateListener.balanceUpdate(int newBalance)
     * Update credits remaining counter, on the UI thread.
     */
    public void balanceUpdate(final int newBalance) {

        // Posts to the UI thread so the listener can be called from any thread. Only the counter
        // changes; premium status is left as it is.
        runOnUiThread(new Runnable() {

            public void run() {
                
                mCreditsView.setText(String.valueOf(newBalance));
            }
        });
    }

    /**
     * Implementation of ContactableObserver.contactableUpdate(Contactable contactable)
     * Refreshes the UI when the account's own ContactData is updated.
     */
    public void contactableUpdate(Contactable contactable) {
        
        MyAccountController account = MyAccountController.getInstance();
        
        ContactData me = account.getContactData();
        if(me != null) {
            
            // Compares references, so only an update for the exact object that getContactData
            // returns triggers a refresh; updates for other contacts are ignored.
            if(contactable == account.getContactData()) {
                
                runOnUiThread(new Runnable() {
                    
                    public void run() {
                        
                        refreshUi();
                    }
                });
            }
        }
    }
}
