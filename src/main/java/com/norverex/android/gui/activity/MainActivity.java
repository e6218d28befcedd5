/*
 * Hosts the contacts tab and one tab per group, and rebuilds them through updateTabs whenever
 * GroupController reports a group added or removed. Group events come in through mGroupListener
 * and are moved onto the UI thread before any tab changes. Subscribe errors and protected-group
 * prompts are shown here only when no group tab is in front. The lifecycle callbacks forward to
 * BaseUiHandler, and the options menu starts the other screens, opens the join and create dialogs
 * or signs out.
 */
package com.norverex.android.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.norverex.android.R;
import com.norverex.android.error.ErrorReporter;
import com.norverex.android.gui.BaseUiHandler;
import com.norverex.android.gui.factory.DialogFactory;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.controller.GroupController;
import com.melmelia.norverex.controller.GroupListener;
import com.melmelia.norverex.model.group.GroupData;

import java.util.Vector;

/**
 * Home screen and launcher: a contacts tab and a tab per group the account belongs to, kept in step
 * with GroupController. The options menu opens the other screens, the group dialogs and signs out.
 * While offline BaseUiHandler sends the user to the login or first-run screen instead.
 */
public class MainActivity extends TabActivityBase {

	private static final String TAG = MainActivity.class.getSimpleName();

	protected BaseUiHandler mUiHandler;

	/** Ids of the groups that have a tab, in tab order; null until the tabs are made. */
	private Vector<Long> mGroupTabs;

	/**
	 * One shared Runnable, so every group event queues the same rebuild, and updateTabs returns
	 * early when nothing changed.
	 */
	private final Runnable mUpdateTabs = new Runnable() {
		public void run() {
			updateTabs();
		}
	};

	private final GroupListener mGroupListener = new GroupListener() {
		public void groupReceived(GroupData aGroup) {
			// Posted with runOnUiThread, because the TabHost may only be changed on the UI thread.
			runOnUiThread(mUpdateTabs);
		}

		public void groupRemoved(GroupData aGroup) {
			runOnUiThread(mUpdateTabs);
		}

		public void allGroupsRemoved() {
			runOnUiThread(mUpdateTabs);
		}

		// Ignored; updateTabs compares only group ids, so a change within a group would not
		// rebuild the tabs anyway.
		public void groupUpdated(GroupData aGroup) {
		}

		public void groupSubscribeFailed(String aName, int aStatus) {
			// An open group tab reports it itself (ErrorReporter).
			if (!(getCurrentActivity() instanceof GroupActivity)) {
				mUiHandler.showToast(getString(ErrorReporter.getErrorMessageId(MainActivity.this, aStatus)));
			}
		}

		public void protectedGroupJoined(final String aName) {
			// An open group tab asks for the password itself.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!(getCurrentActivity() instanceof GroupActivity)) {
						mUiHandler.showCustomDialogue(DialogFactory.createJoinGroupDialog(MainActivity.this, true, true, aName));
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Redirects (and finishes) at once when the session is offline.
		mUiHandler = new BaseUiHandler(this) {
			/** The current tab's own handler shows the ghosted toast. */
			@Override
			public void ghosted() {
				loggedOut();
			}
		};
		// Skips the layout, the tabs and the group listener, so a screen that has been redirected
		// builds nothing.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.maintabs_layout);
		updateTabs();
		GroupController.getInstance().addGroupListener(mGroupListener);
	}

	/** A group tab finishes itself when its group is gone: the tabs follow the groups instead of closing home. */
	@Override
	public void finishFromChild(Activity aChild) {
		if (!(aChild instanceof GroupActivity)) {
			super.finishFromChild(aChild);
		}
	}

	@Override
	protected void onDestroy() {
		GroupController.getInstance().removeGroupListener(mGroupListener);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The handler is called after super when starting and resuming, and before super when
		// stopping and pausing.
		mUiHandler.onParentStart();
	}

	@Override
	protected void onStop() {
		mUiHandler.onParentStop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUiHandler.onParentResume();
	}

	@Override
	protected void onPause() {
		mUiHandler.onParentPause();
		super.onPause();
	}

	/** Rebuilds the tabs when the account's groups differ from the group tabs shown. */
	private void updateTabs() {
		// A null result from getAllGroups counts as no groups and gives an empty id list.
		GroupData[] groups = GroupController.getInstance().getAllGroups();
		Vector<Long> groupIds = new Vector<Long>();
		if (groups != null) {
			for (GroupData group : groups) {
				groupIds.add(group.getId());
			}
		}
		TabHost host = getTabHost();
		// Vector.equals compares element by element in order, so the same groups in a new order
		// also cause a rebuild; the first call always goes on, because mGroupTabs is still null.
		if (groupIds.equals(mGroupTabs)) {
			return;
		}
		// Kept so that the user stays on the same tab after a rebuild, since each tag stays the
		// same for its group.
		String currentTag = host.getCurrentTabTag();
		if (mGroupTabs != null) {
			// The first build starts with an empty host, so clearing is needed only on later
			// rebuilds.
			host.clearAllTabs();
		}
		// Recorded before the tabs are added, so a failure below is not retried until the groups
		// change again.
		mGroupTabs = groupIds;
		try {
			addNewTab(ContactsActivity.class.getCanonicalName(), new Intent(this, ContactsActivity.class),
					R.drawable.tab_contacts, getString(R.string.main_title));
			for (int i = 0; groups != null && i < groups.length; i++) {
				Intent intent = new Intent(this, GroupActivity.class).putExtra("GROUP_ID", groups[i].getId());
				// Tags are group_ plus the id, for example group_42, which is what currentTag
				// restores.
				addNewTab("group_" + groups[i].getId(), intent, R.drawable.tab_groups, groups[i].getDisplayName());
			}
		} catch (Throwable e) {
			// As in the other tab screens, a failed tab is only logged.
			Log.e(TAG, "updateTabs", e);
		}
		if (currentTag != null) {
			host.setCurrentTabByTag(currentTag);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_services, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings_id:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.menu_profile:
				startActivity(new Intent(this, UserProfileActivity.class));
				return true;
			case R.id.menu_edit_location_settings:
				startActivity(new Intent(this, LocationSettingsActivity.class));
				return true;
			case R.id.menu_add_service_id:
				startActivity(new Intent(this, AddServiceActivity.class));
				return true;
			case R.id.join_group:
				// Join and create use the same dialog factory and differ only in the first boolean
				// passed.
				mUiHandler.showCustomDialogue(DialogFactory.createJoinGroupDialog(this, true, false, null));
				return true;
			case R.id.create_group:
				mUiHandler.showCustomDialogue(DialogFactory.createJoinGroupDialog(this, false, false, null));
				return true;
			case R.id.menu_exit_id:
				mUiHandler.signOut(false);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
