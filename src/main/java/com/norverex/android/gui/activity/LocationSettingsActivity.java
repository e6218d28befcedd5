/*
 * Settings screen with two tabs for the user's location sharing. General picks automatic or
 * disabled locator mode, and Privacy picks who may see the location: nobody, contacts, contacts
 * plus groups, or everyone. Each tab builds a checked list whose row positions match fixed index
 * constants, and a click changes MyAccountController at once. onStop then writes the controller's
 * mode and access control into NorverexSettings as location_mode and location_acl. The General tab
 * reads its initial choice from the controller, while the Privacy tab reads the saved location_acl
 * string, so it shows what was stored at the last stop.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.NorverexApplication;
import com.norverex.android.R;
import android.widget.TabHost;
import com.norverex.android.storage.NorverexSettings;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.location.Locator;
import com.melmelia.norverex.model.contact.LocationAccessControl;

public class LocationSettingsActivity extends TabActivityBase
{
    private static final String TAG = LocationSettingsActivity.class.getName();

    //== Layout
    ViewGroup mTabContainerView = null;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle aBundle)
    {
        super.onCreate(aBundle);
        Log.d( TAG, "onCreate" );

        // inflate our layout
        setContentView( R.layout.location_settings );

        createTabs();
    }

    protected void createTabs()
    {
        try
        {
            // Any Throwable from adding either tab is logged, and the screen keeps whatever tabs
            // were added before it.
            String sTabName = getString( R.string.general );
            addNewTab(sTabName, new GeneralTabContentFactory(), -1, sTabName );

            sTabName = getString( R.string.privacy );
            addNewTab(sTabName, new PrivacyTabContentFactory(), -1, sTabName );
        }
        catch( Throwable tr )
        {
            Log.e( TAG, "createTabs", tr );
        }
    }

    // ================
    //
    // NESTED CLASSES
    //
    // ================

    //
    // GENERAL TAB
    //
    private class GeneralTabContentFactory implements TabHost.TabContentFactory
    {
        /**
         * Shadows the activity's TAG inside this tab; the Privacy tab has no such field and logs
         * under the activity's name.
         */
        private final String TAG = GeneralTabContentFactory.class.getName();

        @Override
        public View createTabContent(String arg0)
        {
            View tabView = View.inflate(LocationSettingsActivity.this, R.layout.location_general_view, null);

            // The intro text is a format string filled with the app name.
            String sText = String.format(getString(R.string.location_introduction), getString(R.string.app_name));
            TextView textView = (TextView) tabView.findViewById(R.id.textView1);
            textView.setText(sText);
            
            try
            {
                // When no controller instance exists, the list is neither filled nor checked and
                // the tab shows only the intro text.
                MyAccountController myAccountController = MyAccountController.getInstance();
                if( myAccountController != null )
                {
                    ListView listView = (ListView) tabView.findViewById(android.R.id.list);
                    // Row order must match KUILocationAuto and KUILocationDisabled, because checks
                    // and clicks both go by position.
                    String[] listItems = {getString(R.string.location_mode_auto), getString(R.string.location_mode_disabled)};
                    ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(LocationSettingsActivity.this, R.layout.list_item_checkedview, listItems);
                    listView.setAdapter(listAdapter);
                    // Any mode other than Locator.AUTO_MODE is shown as Disabled.
                    if( myAccountController.getLocatorMode() == Locator.AUTO_MODE )
                        listView.setItemChecked( KUILocationAuto, true );
                    else
                        listView.setItemChecked( KUILocationDisabled, true );
                    RadioButtonListener listener = new RadioButtonListener();
                    listView.setOnItemClickListener(listener);
                }
            }
            catch( Exception e )
            {
                Log.e( TAG, "createTabContent()", e );
            }

            // return the view
            return tabView;
        }

        /**
         * Row positions of the two choices in the General list.
         */
        private final int KUILocationAuto = 0;
        private final int KUILocationDisabled = 1;
        private class RadioButtonListener implements AdapterView.OnItemClickListener
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                MyAccountController myAccountController = MyAccountController.getInstance();
                if( myAccountController != null )
                {
                    // Position 0 turns automatic mode on; any other position, including the
                    // Disabled row at 1, turns the service off. The change reaches the stored
                    // settings only when the activity stops.
                    switch( arg2 )
                    {
                        case KUILocationAuto: myAccountController.setLocationServiceAutoMode(); break;
                        case KUILocationDisabled:
                        default: myAccountController.setLocationServiceDisabled(); break;
                    }
                }
            }
        }
    }
    
    //
    // PRIVACY TAB
    //
    private class PrivacyTabContentFactory implements TabHost.TabContentFactory
    {
        /**
         * Row positions of the four Privacy choices, matching the order of listItems in
         * createTabContent.
         */
        private final int KUIACLNobody = 0;
        private final int KUIACLContactsOnly = 1;
        private final int KUIACLContactsAndGroups = 2;
        private final int KUIACLEveryone = 3;

        private LocationAccessControl getSavedACL( Context aAppContext )
        {
            // Reads the access control as saved by onStop, not from the controller.
            NorverexSettings settings = ((NorverexApplication) getApplication()).getSettings();
            
            boolean bAllowContacts = false;
            boolean bAllowGroups = false;
            boolean bAllowEveryone = false;
            String sACL = settings.getString("location_acl", "false:false:false"); // allow_contacts:allow_groups:allow_everyone   
            // Fewer than three tokens leaves every flag false, so the empty string that onStop
            // writes for a missing ACL reads back as nobody. parseBoolean yields true only for the
            // word true, in any letter case.
            String[] sTokens = sACL.split(":");
            if(sTokens != null && sTokens.length >= 3)
            {
                bAllowContacts = Boolean.parseBoolean(sTokens[0]);
                bAllowGroups = Boolean.parseBoolean(sTokens[1]);
                bAllowEveryone = Boolean.parseBoolean(sTokens[2]);
            }
            return new LocationAccessControl( bAllowContacts, bAllowGroups, bAllowEveryone );
        }

        @Override
        public View createTabContent(String arg0)
        {
            View tabView = View.inflate(LocationSettingsActivity.this, R.layout.location_privacy_view, null);

            try
            {
                MyAccountController myAccountController = MyAccountController.getInstance();
                if( myAccountController != null )
                {
                    ListView listView = (ListView) tabView.findViewById(android.R.id.list);
                    String[] listItems = {getString(R.string.nobody), getString(R.string.contacts_only), getString(R.string.groups_and_contacts), getString(R.string.everyone)};
                    ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(LocationSettingsActivity.this, R.layout.list_item_checkedview, listItems);
                    listView.setAdapter(listAdapter);
                    LocationAccessControl acl = getSavedACL( getApplicationContext() );
                    // Everyone wins over the other flags, then contacts with groups, then contacts
                    // alone, and any other mix shows as Nobody. For example, true:true:false
                    // selects row 2, and false:true:false selects row 0.
                    int iSelected = KUIACLNobody;
                    if( acl.isAllowEveryone() ) iSelected = KUIACLEveryone;
                    else if( acl.isAllowGroups() && acl.isAllowContacts() ) iSelected = KUIACLContactsAndGroups;
                    else if( acl.isAllowContacts() ) iSelected = KUIACLContactsOnly;
                    listView.setItemChecked( iSelected, true );
                    RadioButtonListener listener = new RadioButtonListener();
                    listView.setOnItemClickListener(listener);
                }
            }
            catch( Exception e )
            {
                Log.e( TAG, "createTabContent()", e );
            }

            // return the view
            return tabView;
        }

        private class RadioButtonListener implements AdapterView.OnItemClickListener
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
                MyAccountController myAccountController = MyAccountController.getInstance();
                if( myAccountController != null )
                {
                    boolean bAllowContacts = false;
                    boolean bAllowGroups = false;
                    boolean bAllowEveryone = false;

                    // Each row maps to one set of flags: row 1 is contacts, row 2 is contacts and
                    // groups, and row 3 is everyone. Row 0 or an unknown position leaves all three
                    // false.
                    switch( arg2 )
                    {
                        case KUIACLContactsOnly: bAllowContacts = true; break;
                        case KUIACLContactsAndGroups: bAllowContacts = true; bAllowGroups = true; break;
                        case KUIACLEveryone: bAllowEveryone = true; break;
                        case KUIACLNobody: break;
                    }

                    // The controller is updated at once; the string form reaches the settings in
                    // onStop.
                    myAccountController.setLocationServiceAccessControl(bAllowContacts, bAllowGroups, bAllowEveryone);
                }
            }
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();

        // Without a controller nothing is saved, and the previous settings stay as they were.
        MyAccountController myAccountController = MyAccountController.getInstance();
        if (myAccountController != null)
        {
            NorverexSettings settings = ((NorverexApplication) getApplication()).getSettings();
            
            settings.setInt("location_mode", myAccountController.getLocatorMode());

            LocationAccessControl acl = myAccountController.getMyLocationAccessControl();
            // Stored in the contacts:groups:everyone form that getSavedACL parses, for example
            // true:false:false for contacts only; a null ACL is stored as an empty string.
            String sACL = acl != null ? (String.valueOf(acl.isAllowContacts()) + ":"
                    + acl.isAllowGroups() + ":" + acl.isAllowEveryone()) : "";
            settings.setString("location_acl", sACL );
        }
    }
    
}
