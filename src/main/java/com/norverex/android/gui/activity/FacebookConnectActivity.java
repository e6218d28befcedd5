/*
 * Walks the user through three stages, AUTH_TEXT, WEB_VIEW and FINISH, which the back and OK
 * buttons move between. Entering WEB_VIEW registers the activity as a bridge listener and requests
 * the Facebook bridge fields. When those fields arrive, the authorisation key is sent and a web
 * view is opened on an auth URL built from the account's Facebook key. On resume in WEB_VIEW, the
 * key is checked: success finishes the activity, while failure cancels any pending registration
 * and returns to AUTH_TEXT.
 */
package com.norverex.android.gui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norverex.android.R;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.BridgeListener;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeType;

import java.util.Vector;

public class FacebookConnectActivity extends ActivityBase implements BridgeListener
{

    static final String TAG = FacebookConnectActivity.class.getSimpleName();

    enum FacebookStage
    {
        AUTH_TEXT, WEB_VIEW, FINISH
    };

    /**
     * Current stage, assigned only in changeFacebookStage so each change also runs that stage's
     * side effects.
     */
    FacebookStage mStage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View facebookLayout = inflater.inflate(R.layout.facebook_connect_layout, null);

        TextView textView = (TextView) facebookLayout.findViewById(R.id.text_view);
        textView.setText(R.string.authorise_facebook_app);

        Button backButton = (Button) facebookLayout.findViewById(android.R.id.button2);
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                previousStage();
            }
        });

        Button okButton = (Button) facebookLayout.findViewById(android.R.id.button1);
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                nextStage();
            }
        });

        // AUTH_TEXT has no side effect, so setting it before the layout is attached is harmless.
        changeFacebookStage(FacebookStage.AUTH_TEXT);

        setContentView(facebookLayout);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MyAccountController me = MyAccountController.getInstance();
        BridgeController bridges = BridgeController.getInstance();

        // Acts only when a Facebook key exists and the user is coming back from the web view; the
        // first resume after onCreate is in AUTH_TEXT and does nothing.
        if (me.getFacebookKey() != null)
        {
            if (mStage == FacebookStage.WEB_VIEW)
            {
                if (bridges.checkFacebookAuthorisationKey(getString(R.string.default_facebook_url_check)))
                    changeFacebookStage(FacebookStage.FINISH);
                else
                {
                    // Unregister existing bridge request
                    if(BridgeController.getInstance().isRegisteringBridge())
                    {
                        BridgeController.getInstance().cancelRegistration();
                    }
                    // From WEB_VIEW this returns to AUTH_TEXT, so pressing OK again restarts the
                    // bridge request.
                    previousStage();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The listener added for the web view stage goes with the activity, so a finished one
        // does not open the page again when a later connect asks for the fields.
        BridgeController.getInstance().removeBridgeListener(this);
        super.onDestroy();
    }

    /**
     * Back from AUTH_TEXT closes the activity through FINISH, back from WEB_VIEW returns to the
     * text, and FINISH ignores it.
     */
    private void previousStage()
    {
        switch (mStage)
        {
            case AUTH_TEXT:
                changeFacebookStage(FacebookStage.FINISH);
                break;

            case WEB_VIEW:
                changeFacebookStage(FacebookStage.AUTH_TEXT);
                break;

            case FINISH:
                break;
        }
    }

    /**
     * Only AUTH_TEXT advances; leaving WEB_VIEW depends on onResume's key check, not on the OK
     * button.
     */
    private void nextStage()
    {
        switch (mStage)
        {
            case AUTH_TEXT:
                changeFacebookStage(FacebookStage.WEB_VIEW);
                break;

            case WEB_VIEW:
                break;

            case FINISH:
                break;
        }
    }

    private void changeFacebookStage(FacebookStage stage)
    {

        mStage = stage;

        switch (mStage)
        {

            case AUTH_TEXT:
                break;
            case WEB_VIEW:
                // The listener is registered before the request so the reply reaches
                // bridgeFieldsRecieved.
                BridgeController.getInstance().addBridgeListener(this);
                BridgeType type = BridgeController.getInstance().getSupportedBridgeType(BridgeType.BRIDGE_TYPE_ID_FACEBOOK);
                BridgeController.getInstance().requestBridgeFields(type);
                break;

            case FINISH:
                // Finishing leads to onDestroy, which removes the listener added in WEB_VIEW.
                finish();
                break;
        }
    }
    
	public void allBridgesRemoved() {}

    @Override
    public void bridgeFieldsRecieved(BridgeType type, Vector fields)
    {
        // Replies for other bridge types are ignored, so no web view is opened for them.
        if (type.getId() == BridgeType.BRIDGE_TYPE_ID_FACEBOOK)
        {
            BridgeController.getInstance().sendFacebookAuthorisationKey();

            String facebookKey = MyAccountController.getInstance().getFacebookKey();

            String url = getString(R.string.default_facebook_url_auth);

            // The account key is appended to the auth URL, and the result is then wrapped in the
            // auto sign-in redirect URL.
            url += facebookKey;

            url = MyAccountController.getInstance().constructAutoSigninRedirectUrl(getString(R.string.default_sign_in_redirect), url);

            Intent i = new Intent(this, WebViewActivity.class);
            // The target page is passed to WebViewActivity under the "URL" extra key.
            i.putExtra("URL", url);
            startActivity(i);
        }
    }

    @Override
    public void bridgeToggled(Bridge bridge, boolean active)
    {
        // Unused
    }

    @Override
    public void bridgeRemoved(long paxID)
    {
        // Unused
    }

    @Override
    public void bridgeReceived(Bridge bridge)
    {
    }

	@Override
	public int getNorverexActivityAccessFlags() {
		return 4;
	}
}
