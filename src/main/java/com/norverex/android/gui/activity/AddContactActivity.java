/*
 * Lets the user invite a contact by id and message, either natively or through one of their online
 * bridges. The spinner lists the account's own display name first, when it is known, then each
 * online subscribed bridge labelled as its type name and username. Each bridge label is also a key
 * in mStringBridgeMap. On OK the selected label is looked up in that map: a hit sends a bridge
 * invite, anything else sends a native invite, and the activity closes either way.
 */
package com.norverex.android.gui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norverex.android.R;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactData;

import java.util.HashMap;

public class AddContactActivity extends ActivityBase {

    /**
     * Implement NorverexActivityInterface.getNorverexActivityAccessFlags().
     * 
     * @return an integer flag value indicating the access restrictions of this activity.
     */
    public int getNorverexActivityAccessFlags() {
        return 4;
    }

    Spinner mList;
    EditText mContactIdTextEditor;
    EditText mInviteMessageTextEditor;
    private ArrayAdapter<String> mAdapter;
    /**
     * Maps a spinner label to its bridge. If two bridges produce the same label, both entries stay
     * in the spinner but the key points to the last bridge added.
     */
    private final HashMap<String, Bridge> mStringBridgeMap = new HashMap<String, Bridge>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_contact);

        // Get Bridge Data
        Bridge[] subscribedBridges = BridgeController.getInstance().getSubscribedBridges();

        // Set up the Adapter to store and retrieve the list
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ContactData contactData = MyAccountController.getInstance().getContactData();

        if (contactData != null) {
            // This native entry has no map key, so choosing it falls through to the native invite.
            mAdapter.add(getBaseContext().getString(R.string.app_name) + ": " + contactData.getDisplayName());
        }

        // cycle through Bridge data:
        for (Bridge bridge : subscribedBridges) {
            // filter by currently online bridges
            if (bridge.isOnline()) {
                // Offline bridges were skipped above, so they appear in neither the spinner nor
                // the map.
                String text = BridgeController.getInstance().getSupportedBridgeType(bridge.getBridgeTypeId()).getName() + ": " + bridge.getUsername();
                mAdapter.add(text);
                mStringBridgeMap.put(text, bridge);
            }
        }

        // init list
        mList = (Spinner) findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);

        mContactIdTextEditor = (EditText) findViewById(R.id.email_field);
        mInviteMessageTextEditor = (EditText) findViewById(R.id.message_field);

        // init buttons
        final Button Ok = (Button) findViewById(R.id.ButtonOk);
        Ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                final Object selectedItem = mList.getSelectedItem();
                // With nothing selected, for example an empty spinner, the click sends nothing and
                // the activity stays open.
                if (selectedItem == null) {
                    return;
                }
                final String selectedName = selectedItem.toString();
                // Both inputs are trimmed before they are sent on either path.
                if (mStringBridgeMap.containsKey(selectedName) && mStringBridgeMap.get(selectedName) != null) {
                    // Contact add request is going through a Bridge
                    ContactListController.getInstance().inviteBridgeContact(mContactIdTextEditor.getText().toString().trim(),
                            mInviteMessageTextEditor.getText().toString().trim(), mStringBridgeMap.get(selectedName));
                } else {
                    // Contact add request is through Native Norverex Platform
                    ContactListController.getInstance().inviteContact(mContactIdTextEditor.getText().toString().trim(),
                            mInviteMessageTextEditor.getText().toString().trim());
                }
                // Finishes straight after the invite call, without waiting for or checking any
                // result.
                AddContactActivity.this.finish();
            }
        });

        final Button Cancel = (Button) findViewById(R.id.ButtonCancel);
        Cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AddContactActivity.this.finish();
            }
        });
    }

}
