package com.norverex.android.gui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.gui.ListImage;
import com.norverex.android.integration.AddServiceManager;
import com.norverex.android.util.CustomUtils;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.model.bridge.BridgeField;
import com.melmelia.norverex.model.bridge.BridgeType;

import java.security.InvalidParameterException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Activity which is shown to user during bridge(service) registration process.
 * 
 */
public class AddServiceActivity extends ActivityBase {
	private final String TAG = AddServiceActivity.class.getSimpleName();
	
	/** Class responsible for building the gui */
	protected AddServiceUiManager mAddServiceUiMgr = null;
	
	/**
	 * Keys are lower-cased English labels. translateBridgeLabel lower-cases its input too, so
	 * matching ignores case.
	 */
	private HashMap<String, Integer> mFieldLabels = new HashMap<String, Integer>();
	
	@Override
	public int getNorverexActivityAccessFlags() {
		return 4;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Filled before the UI manager starts, because start() can build field views that need
		// translations. Repeated onStart calls overwrite the same keys.
		mFieldLabels.put("Account Name".toLowerCase(), R.string.account_name); 
		mFieldLabels.put("Domain".toLowerCase(), R.string.domain);
		mFieldLabels.put("Email address".toLowerCase(), R.string.email_address);
		mFieldLabels.put("Encryption".toLowerCase(), R.string.encryption);
		mFieldLabels.put("Incoming mail settings".toLowerCase(), R.string.incoming_mail_settings);
		mFieldLabels.put("None".toLowerCase(), R.string.none);
		mFieldLabels.put("Outgoing mail settings".toLowerCase(), R.string.outgoing_mail_settings);
		mFieldLabels.put("Password".toLowerCase(), R.string.password);
		mFieldLabels.put("Port".toLowerCase(), R.string.port);
		mFieldLabels.put("Protocol".toLowerCase(), R.string.protocol);
		mFieldLabels.put("Resource".toLowerCase(), R.string.resource);
		mFieldLabels.put("Server".toLowerCase(), R.string.server);
		mFieldLabels.put("Username".toLowerCase(), R.string.username);
		
		mAddServiceUiMgr = new AddServiceUiManager();
		mAddServiceUiMgr.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if(null != mAddServiceUiMgr) {
			mAddServiceUiMgr.stop();
			mAddServiceUiMgr = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The UI manager gets the first chance to build the dialog. Ids it returns null for go to
		// the base class.
		Dialog dlg = (null != mAddServiceUiMgr) ? mAddServiceUiMgr.onCreateDialog(id) : null;
		if(null == dlg) {
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
	/**
	 * Returns the label unchanged when no translation exists. aName must not be null.
	 */
	private String translateBridgeLabel(String aName) {
		Integer strId = mFieldLabels.get(aName.toLowerCase());
		if(null != strId) {
			aName = getString(strId);
		} else {
			Log.w(TAG, "Failed to find translation for bridge field label '" + aName + "'");
		}
		
		return aName;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		
		// Special case when the back button is pressed and we are on stage 3(client registration(bridge fields))
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mAddServiceUiMgr.getCurrentStage() == AddServiceManager.STAGE_FETCHING_FIELDS)) {
			AddServiceManager.getInstance().fetchServicesList();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		
		return res;
	}
	
	/**
	 * UI class, responsible for displaying the UI bridge registration.
	 *
	 */
	protected class AddServiceUiManager implements AddServiceManager.Listener {
		private final String TAG = AddServiceUiManager.class.getSimpleName();
		/** Current stage */
		private int mStage;
		/** Vector containing all the bridge field creators */
		private Vector<BridgeFieldCreator> mBridgeFields;
		
		protected AddServiceUiManager() {
		}
		
		public void start() {
			try {
				AddServiceManager srvManager = AddServiceManager.getInstance();
				srvManager.setListener(this);
				
				// Maps the manager's stage to a view. Stage 0 shows the placeholder and fetches
				// the list. Stage 2 shows the bridge types. Stages 3 and 4 show the field form.
				// Any other stage leaves the content view as it is.
				switch(srvManager.getCurrentStage()) {
				case AddServiceManager.STAGE_NOT_STARTED:
					createView(1);
					srvManager.fetchServicesList();
					showDialog(DLG_ID_FETCHING_LIST);
					break;
					
				case AddServiceManager.STAGE_LIST_AVAILABLE:
					createView(2);
					populateBridgeTypes();
					break;
					
				case AddServiceManager.STAGE_FETCHING_FIELDS:
				case AddServiceManager.STAGE_FIELDS_AVAILABLE:
					createView(4);
					populateBridgeFields();
					break;
				}
			}
			catch(NullPointerException ex) {
				Log.e(TAG, "Null reference error!!!!", ex);
			}
			catch(InvalidParameterException ex) {
				Log.e(TAG, "Failed to create the required view.", ex);
			}
		}
		
		public void stop() {
			try {
				AddServiceManager pManager = AddServiceManager.getInstance();
				pManager.setListener(null);
				// The manager is reset only when the activity is really finishing. A stop for any
				// other reason keeps the manager's stage, so the next start() rebuilds the
				// matching view.
				if(AddServiceActivity.this.isFinishing()) {
					pManager.reset();
				}
			}
			catch(NullPointerException ex) {
				Log.e(TAG, "Null reference error!!!!", ex);
			}
		}
		
		/**
		 * Creates a view for a certain stage
		 * @param aStage Stage identifier
		 * @throws InvalidParameterException If the stage is not supported
		 */
		@SuppressWarnings("deprecation")
		protected void createView(int aStage) throws InvalidParameterException {
			
			// View ids: 1 is the placeholder text, 2 is the type list and 4 is the field form.
			// Manager stage 3 is mapped to view 4 by callers; passing 3 here throws.
			switch(aStage) {
			case 1:
				TextView text = new TextView(getBaseContext());
				text.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				text.setBackgroundResource(R.color.background);
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.no_data_availabe);
				text.setTextAppearance(AddServiceActivity.this.getBaseContext(), R.style.no_messages_TextAppearance);
				AddServiceActivity.this.setContentView(text);
				break;

			case 2:
				LayoutInflater inflater = AddServiceActivity.this.getLayoutInflater();
				LinearLayout layout = new LinearLayout(AddServiceActivity.this.getBaseContext());
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				// With attachToRoot true the returned view is layout itself, so the title lookup
				// searches the inflated header inside it.
				View mergeView = inflater.inflate(R.layout.header_and_listview, layout, true);
				AddServiceActivity.this.setContentView(R.layout.header_and_listview);
				TextView title = (TextView)mergeView.findViewById(android.R.id.title);
				title.setText(R.string.add_service_header);
				AddServiceActivity.this.setContentView(layout);
				break;

			case 4:
				AddServiceActivity.this.setContentView(R.layout.add_service_fields);
				Button backButton = (Button) AddServiceActivity.this.findViewById(android.R.id.button2);
				backButton.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View arg0) {
						try {
							AddServiceManager.getInstance().fetchServicesList();
						}
						catch(NullPointerException ex) {
							Log.e(TAG, "Back button - Null reference!!", ex);
						}
					}
				});
				
				Button okButton = (Button) AddServiceActivity.this.findViewById(android.R.id.button1);
				okButton.setOnClickListener(new View.OnClickListener() {
	
			    	@Override
			    	public void onClick(View v) {
			    		try {
			    			// Clear focus, so our listener can handle the event.
			    			View list = AddServiceActivity.this.findViewById(android.R.id.list);
			    			if(null != list) {
			    				list.clearFocus();
			    			}
							onRegisterService();
			    		}
			    		catch(NullPointerException ex) {
			    			Log.e(TAG, "OK button - Null reference!!", ex);
			    		}
			    	}
			    });
				
				break;

			default:
				throw new InvalidParameterException();
			}
		}
		
		/*
		 * Dialog IDs
		 */
		protected final int DLG_ID_FETCHING_LIST = 1;
		protected final int DLG_ID_NO_SERVICES_LIST = 2;
		protected final int DLG_ID_FETCHING_FIELDS = 3;
		protected final int DLG_ID_NO_FIELDS = 4;
		protected final int DLG_REGISTERING_BRIDGE = 5;
		protected final int DLG_BRIDGE_REGISTER_FAILED = 6;
		protected final int DLG_ID_INVALID_FIELD_DATA = 7;
		/**
		 * Upper bound, not a dialog. onCreateDialog builds only ids below it.
		 */
		protected final int DLG_ID_INVALID = 8;
		
		/**
		 * Created a progress dialog.
		 * @param aTitleResId Dialog title string resource id.
		 * @param aMessage Dialog text.
		 * @return Reference to the Progress dialog
		 */
		protected ProgressDialog createProgressDialogue(int aTitleResId, String aMessage) {
			ProgressDialog progress = new ProgressDialog(AddServiceActivity.this);
			progress.setMessage(aMessage);
			progress.setTitle(aTitleResId);
			// Not cancelable, so Back cannot dismiss it. Only the Cancel button closes it, and
			// that button also cancels the manager's operation.
			progress.setCancelable(false);
			progress.setIndeterminate(true);
			return progress;
		}
		
		/**
		 * Creates a dialog builder
		 * @param aTitleId Dialog title id
		 * @param aMessage Dialog message
		 * @return Reference to the new dialog builder object
		 */
		protected AlertDialog.Builder createDialogBuilder(int aTitleId, String aMessage) {
			AlertDialog.Builder pBuilder = new AlertDialog.Builder(AddServiceActivity.this);
			pBuilder.setTitle(aTitleId);
			pBuilder.setMessage(aMessage);
			pBuilder.setCancelable(false);
			return pBuilder;
		}
		
		/**
		 * Creates a new dialog
		 * @param id Dialog id
		 * @return Reference to a new dialog or null if the id is not valid/supported.
		 */
		@SuppressWarnings("deprecation")
		protected Dialog onCreateDialog(int id) {
			Dialog dlg = null;
			// Ids of 8 or more, and unknown ids, return null so the activity falls back to the
			// base class.
			if(id < DLG_ID_INVALID) {
				switch(id) {
				case DLG_ID_FETCHING_LIST:
					ProgressDialog progress = createProgressDialogue(R.string.add_service, AddServiceActivity.this.getString(R.string.searching_services));
					progress.setButton(AddServiceActivity.this.getString(R.string.cancel), new CancelAndFinishActivityClick());
					dlg = progress;
					break;
					
				case DLG_ID_NO_SERVICES_LIST:
					AlertDialog.Builder pBuilder = createDialogBuilder(R.string.add_service, AddServiceActivity.this.getString(R.string.err_load_service_list));
					pBuilder.setNegativeButton(R.string.ok, new CancelAndFinishActivityClick());
					pBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					dlg = pBuilder.create();
					break;
					
				case DLG_ID_FETCHING_FIELDS:
					progress = createProgressDialogue(R.string.add_service, AddServiceActivity.this.getString(R.string.searching_service_information));
					progress.setButton(AddServiceActivity.this.getString(R.string.cancel),
							new CancelOperationClick());
					dlg = progress;
					break;
					
				case DLG_ID_NO_FIELDS:
					pBuilder = createDialogBuilder(R.string.add_service, AddServiceActivity.this.getString(R.string.err_load_service_information));
					pBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					// A null listener only dismisses the dialog and leaves the current view in
					// place.
					pBuilder.setNegativeButton(R.string.ok, null);
					dlg = pBuilder.create();
					break;
					
				case DLG_REGISTERING_BRIDGE:
					progress = createProgressDialogue(R.string.add_service, AddServiceActivity.this.getString(R.string.registering_new_service));
					progress.setButton(AddServiceActivity.this.getString(R.string.cancel),
							new CancelOperationClick());
					dlg = progress;
					break;
					
				case DLG_BRIDGE_REGISTER_FAILED:
					pBuilder = createDialogBuilder(R.string.add_service, AddServiceActivity.this.getString(R.string.err_invalid_bridge_registration));
					pBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					pBuilder.setNegativeButton(R.string.ok, null);
					dlg = pBuilder.create();
					break;
					
				case DLG_ID_INVALID_FIELD_DATA:
					pBuilder = createDialogBuilder(R.string.add_service, AddServiceActivity.this.getString(R.string.invalid_field_data));
					pBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					pBuilder.setNegativeButton(R.string.ok, null);
					dlg = pBuilder.create();
					break;
				}
			}
			
			return dlg;
		}
		
		// Implementation of AddServiceManager.Listener
		
		/**
		 * Class to be used to process the results of onAddServiceResult() callback
		 *
		 */
		protected class AddServiceResultRunnable implements Runnable {
			private final String TAG = AddServiceResultRunnable.class.getSimpleName();
			
			int mStage;
			int mErrorCode;
			
			public AddServiceResultRunnable(int aStage, int aError) {
				mStage = aStage;
				mErrorCode = aError;
			}
			
			@Override
			public void run() {
				try {
					Log.d(TAG, "Processing stage: " + mStage);
					
					switch(mStage) {
					
					case AddServiceManager.STAGE_FETCHING_LIST:
					case AddServiceManager.STAGE_LIST_AVAILABLE:
						// removeDialog, unlike dismiss, makes the dialog be built again by
						// onCreateDialog the next time it is shown. Stages 1 and 2 are both
						// treated as the services-list result; an error shows a dialog whose OK
						// also finishes the activity.
						AddServiceActivity.this.removeDialog(DLG_ID_FETCHING_LIST);
						if(mErrorCode != AddServiceManager.ERROR_NONE) {
							AddServiceActivity.this.showDialog(DLG_ID_NO_SERVICES_LIST);
						} else {
							createView(2);
							populateBridgeTypes();
						}
						break;
					case AddServiceManager.STAGE_FETCHING_FIELDS:
						AddServiceActivity.this.removeDialog(DLG_ID_FETCHING_FIELDS);
						if(mErrorCode != AddServiceManager.ERROR_NONE) {
							AddServiceActivity.this.showDialog(DLG_ID_NO_FIELDS);
						} else {
							createView(4);
							populateBridgeFields();
						}
						break;
						
					case AddServiceManager.STAGE_REGISTERING_BRIDGE:
						AddServiceActivity.this.removeDialog(DLG_REGISTERING_BRIDGE);
						if(mErrorCode != AddServiceManager.ERROR_NONE) {
							AddServiceActivity.this.showDialog(DLG_BRIDGE_REGISTER_FAILED);
						} else {
							// Finishing makes stop() reset the manager, since isFinishing is then
							// true.
							AddServiceActivity.this.finish();
						}
						break;
					default:
						Log.e(TAG, "createView: Unsupported stage "+ mStage);
						break;
						
					}
				}
				catch(NullPointerException ex)  {
					Log.e(TAG, "run: Null pointer reference!!!", ex);
				}
				catch(IllegalArgumentException ex) {
					// InvalidParameterException extends IllegalArgumentException, so an
					// unsupported stage thrown by createView is caught and logged here.
					Log.e(TAG, "Invalid parameter - Failed to create a new view.", ex);
				}
			}
		}
		
		@Override
		public void onAddServiceResult(int aStage, int aError) {
			Log.d(TAG, "onAddServiceResult:"+ aError);
			
			try {
				// Views are only touched inside the posted runnable, so the callback may arrive on
				// any thread. mStage is updated at once on the calling thread, before the runnable
				// may have run.
				AddServiceActivity.this.runOnUiThread(new AddServiceResultRunnable(aStage, aError));
				mStage = aStage;
			}
			catch(NullPointerException ex) {
				Log.e(TAG, "onAddServiceResult: Null reference!!!", ex);
			}
		}
		
		/**
		 * Called when the user presses the OK button.
		 */
		protected void onRegisterService() {
			AddServiceManager pManager = AddServiceManager.getInstance();

			if(pManager.getCurrentStage() == AddServiceManager.STAGE_FIELDS_AVAILABLE) {
				LinearLayout list = (LinearLayout)AddServiceActivity.this.findViewById(android.R.id.list);
				if(null != list) {
					boolean bDataValid = true;
					
					Vector<BridgeField> fieldsList = new Vector<BridgeField>();
					// Stops at the first creator that fails validation and shows one dialog naming
					// that field. Creators with no label, such as radio groups, get the generic
					// invalid-data dialog instead. Fields collected before the failure are
					// discarded.
					for(BridgeFieldCreator brigeFieldCreator : mBridgeFields) {
						bDataValid = brigeFieldCreator.isUserDataValid();
						if(!bDataValid) {
							String fieldLabel = brigeFieldCreator.getFieldLabel();
							if(!TextUtils.isEmpty(fieldLabel)) {
								// The translated field label fills the format argument of
								// invalid_field_format.
								String error = String.format(AddServiceActivity.this.getString(R.string.invalid_field_format),  fieldLabel);
								AlertDialog.Builder pBuilder = createDialogBuilder(R.string.add_service, error);
								pBuilder.setNegativeButton(R.string.ok, null);
								AlertDialog dialog = pBuilder.create();
								AddServiceActivity.this.mUiHandler.showCustomDialogue(dialog);
							} else {
								AddServiceActivity.this.showDialog(DLG_ID_INVALID_FIELD_DATA);
							}
							break;
						}
						
						Vector<BridgeField> fields = brigeFieldCreator.getServerBridgeFields();
						if(null != fields) {
							fieldsList.addAll(fields);
							// The creator builds a new vector on each call. Emptying it after
							// copying leaves the creator's own state untouched.
							fields.removeAllElements();
						}
					}
					
					if(bDataValid) {
						pManager.registerBridge(fieldsList);
						AddServiceActivity.this.showDialog(DLG_REGISTERING_BRIDGE);
					}
					
					fieldsList.clear();
				}
			}
		}
		
		/*
		 * Populators
		 */
		protected void populateBridgeTypes() {
			try {
				List<BridgeType> types = AddServiceManager.getInstance().getSupportedBridgeTypes();
				// An empty list only logs, leaving the list with no adapter.
				if(types.size() != 0) {
					ListView list = (ListView)AddServiceActivity.this.findViewById(android.R.id.list);
					BridgeTypeAdapter pAdapter = new BridgeTypeAdapter(AddServiceActivity.this,  R.layout.info_item_2lines);
					for(BridgeType type : types) {
						pAdapter.add(type);
					}
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							try {
								BridgeType type = (BridgeType)arg0.getItemAtPosition(arg2);
								// Facebook bridges are registered through their own activity
								if(type.getId() == BridgeType.BRIDGE_TYPE_ID_FACEBOOK) {
									Intent facebookIntent = new Intent(AddServiceActivity.this,  FacebookConnectActivity.class);
									AddServiceActivity.this.startActivity(facebookIntent);
									AddServiceActivity.this.finish();
								} else {
									AddServiceManager.getInstance().fetchBridgeFields(type);
									AddServiceActivity.this.showDialog(DLG_ID_FETCHING_FIELDS);
								}
							}
							catch(NullPointerException ex) {
								Log.e(TAG, "onClick: Null reference!!!", ex);
							}
						}
					});
					list.setAdapter(pAdapter);
				} else {
					Log.d(TAG, "No data to display.");
				}
			}
			catch(NullPointerException ex) {
				Log.e(TAG, "populateBridgeTypes: Null pointer reference!!!", ex);
			}
		}
		
		protected void populateBridgeFields() {
			
			try {
				AddServiceManager pController = AddServiceManager.getInstance();
				AbstractList<BridgeField> fields = pController.getBridgeFields();
				LinearLayout list = (LinearLayout)AddServiceActivity.this.findViewById(android.R.id.list);
				
				// For groups of radio buttons fields in the original list we have the position, we should map/group all the fields. (Assumed that they are together and follow each other)
				// look for fields with type 'r' and make sure they have the same value
				mBridgeFields = new Vector<BridgeFieldCreator>();
				for(int index = 0; index < fields.size(); index++) {
					BridgeField field = fields.get(index);
					String fieldType = field.getFieldType().getName();
					// Header, string, password, check box and list fields each get their own
					// creator. Any other type falls to the grouping branch. A field there with a
					// null value, or of a type other than 'r', leaves fieldsList null and adds no
					// creator.
					if(fieldType.matches("[spchl]")) {
						mBridgeFields.add(new SingleBridgeFieldCreator(field));
					} else {
						String value = field.getValue();
						if(value != null) {
							List<BridgeField> fieldsList = null;
							// Collects a run of consecutive 'r' fields that share the same value,
							// ignoring case, into one radio group. When the run hits the end of
							// the list or a field with a different value, index steps back one, so
							// the for-loop's increment lands on the field that stopped the run.
							// Example: types r,r,s with values A,A,x collect indexes 0 and 1; the
							// mismatch at 2 sets index back to 1, and the loop then processes 2 as
							// a single field.
							while(fieldType.matches("[r]")) {
								if(null == fieldsList) {
									fieldsList = new ArrayList<BridgeField>();
								}
								fieldsList.add(field);
								
								index++;
								if(index >= fields.size()) {
									index--;
									break;
								}
								
								field = fields.get(index);
								fieldType = field.getFieldType().getName();
								if(!fieldType.matches("[r]") || !value.equalsIgnoreCase(field.getValue())) {
									index--;
									break;
								}
							}
							
							
							if(null != fieldsList) {
								mBridgeFields.add(new MultiBridgeFieldCreator(fieldsList));
							}
						}
					}
				}
				
				for(BridgeFieldCreator creator : mBridgeFields) {
					// Each creator gets a null convertView and builds a fresh view. The list is a
					// plain LinearLayout, not backed by an adapter.
					View v = creator.getView(null, list);
					list.addView(v);
				}
			}
			catch(NullPointerException ex) {
				Log.e(TAG, "PopulateBridgeFields - Null reference!!!", ex);
			}
			
		}
		
		/**
		 * Returns the current stage
		 * @return Current stage
		 */
 		public int getCurrentStage() {
 			return mStage;
 		}
		
		/*
		 * =====================================================================================================
		 * 													UI classes
		 * =====================================================================================================
		 */
		
		class CancelOperationClick implements DialogInterface.OnClickListener {
			private final String TAG = CancelOperationClick.class.getSimpleName();
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					AddServiceManager.getInstance().cancel();
				}
				catch(NullPointerException ex) {
					Log.e(TAG, "onClick: Null reference!!!!", ex);
				}
			}
		}
		
		/**
		 * Cancels the current operation first, then closes the activity.
		 */
		class CancelAndFinishActivityClick extends CancelOperationClick {
			private final String TAG = CancelAndFinishActivityClick.class.getSimpleName();
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					super.onClick(dialog, which);
					AddServiceActivity.this.finish();
				}
				catch(NullPointerException ex) {
					Log.e(TAG, "onClick: Null reference!!!!", ex);
				}
			}
		}
		
		
		class BridgeTypeAdapter extends ArrayAdapter<BridgeType> {
			private final String TAG = BridgeTypeAdapter.class.getSimpleName();
			
			protected class ViewHolder {
				TextView mCaption;
				TextView mDescription;
				ListImage mListImage;
			}

			public BridgeTypeAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}

			/**
			 * Builds a two-line row with an icon for a bridge type.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View resultView = convertView;
				// With no parent, convertView is returned unchanged.
				if(parent != null) {
					try {
						ViewHolder viewsHolder;
						if(resultView == null) {
							resultView = View.inflate(AddServiceActivity.this.getApplicationContext(), R.layout.info_item_2lines,  null);
							viewsHolder = new ViewHolder();
							viewsHolder.mListImage =  (ListImage)resultView.findViewById(R.id.list_image);
							viewsHolder.mCaption = (TextView)resultView.findViewById(R.id.TextFirstLine);
							viewsHolder.mDescription = (TextView)resultView.findViewById(R.id.TextSecondLine);
							resultView.setTag(viewsHolder);
						} else {
							viewsHolder = (ViewHolder)resultView.getTag();
						}
	
						BridgeType type = getItem(position);
						viewsHolder.mCaption.setText(type.getName());
						viewsHolder.mDescription.setText(type.getDescription());
						
						int bridgeIconId = CustomUtils.getBridgeResId(type.getId());
						viewsHolder.mListImage.setImage(bridgeIconId);
					}
					catch(NullPointerException ex) {
						Log.e(TAG, "getView: Null reference", ex);
					}
				}
				return resultView;
			}
		}
		
		/**
		 * Adapter class for handling the list of bridge fields.
		 */
		class BridgeFieldsAdapter extends ArrayAdapter<BridgeFieldCreator> {

			public BridgeFieldsAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
			}

			@Override
			public int getViewTypeCount() {
				return BridgeFieldCreator.KTypeCounter;
			}
			
			@Override
			public int getItemViewType(int position) {
				return getItem(position).getFielTypeId();
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return (null == parent) ? convertView : getItem(position).getView(convertView, parent);
			}

		}
		
		/**
		 * Base class for bridge field creators. Used to create views for its derivatives.
		 */
		protected abstract class BridgeFieldCreator {
			
			public static final int KFieldTypeInvalid = -1;
			public static final int KFieldHeaderType = 0;
			public static final int KFieldStringType = 1;
			public static final int KFieldPasswordType = 2;
			public static final int KFieldDropDownListType = 3;
			public static final int KFieldCheckBoxType = 4;
			public static final int KFieldRadioButtonType = 5;
			/**
			 * The number of valid type ids, 0 to 5, used as the adapter's view type count.
			 * getItemViewType must return a value below it.
			 */
			protected static final int KTypeCounter = 6;
			
			/** Holds the current field id */
			protected int mFieldType;
			
			public BridgeFieldCreator() {
				mFieldType = KFieldTypeInvalid;
			}
			
			public int getFielTypeId() {
				return mFieldType;
			}
			
			protected int getFieldType(BridgeField aField) {
				int typeId = KFieldTypeInvalid;
				
				if(null != aField) {
					// Type names are single letters. An unknown name, or a null field, yields
					// KFieldTypeInvalid.
					String fieldName = aField.getFieldType().getName();
					if(fieldName.equals("s")) {
						typeId = KFieldStringType;
					} else if(fieldName.equals("p")) {
						typeId = KFieldPasswordType;
					} else if(fieldName.equals("l")) {
						typeId = KFieldDropDownListType;
					} else if(fieldName.equals("c")) {
						typeId = KFieldCheckBoxType;
					} else if(fieldName.equals("r")) {
						typeId = KFieldRadioButtonType;
					} else if(fieldName.equals("h")) {
						typeId = KFieldHeaderType;
					}
				}
				
				return typeId;
			}
			
			/**
			 * Returns a valid view which will represent the field
			 * @param convertView Previous view
			 * @param parent Parent ViewGroup
			 * @return Reference to a new View object or null in case of error.
			 */
			public abstract View getView(View convertView, ViewGroup parent);
			
			/**
			 * Checks if the user provided data is valid.
			 * @return true - if the data is valid
			 */
			public abstract boolean isUserDataValid();
			
			/**
			 * Returns the field label shown to the user.
			 * @return Field label, or null if there is none
			 */
			public abstract String getFieldLabel();
			
			/**
			 * Returns the values which will be sent to the server.
			 * @return The field values to be sent to the server
			 */
			public abstract Vector<BridgeField> getServerBridgeFields();
		}
		
		/**
		 * Creator class for radio button fields. These fields can be group, if they belong to the same position.
		 */
		protected class MultiBridgeFieldCreator extends BridgeFieldCreator implements View.OnFocusChangeListener, View.OnClickListener {
			
			/** List of fields to be put in the group */
			List<BridgeField> mFields;
			/** Index of the item which should be checked */
			int mCheckedId;
			
			/**
			 * Constructor for the class 
			 * @param aFields List of radio buttons to be added in the group
			 * @exception IllegalArgumentException If one of the fields is not of type 'r' or the list is null or of length 0
			 */
			public MultiBridgeFieldCreator(List<BridgeField> aFields) {
				mFields = null;
				mCheckedId = 0;
				// A null or empty list is rejected, so getView always has at least one button and
				// index 0 always exists.
				if((null == aFields) || (aFields.size() < 1)) {
					throw new IllegalArgumentException();
				}
				
				// Check if all fields are of type 'r'
				for(BridgeField field : aFields) {
					int fieldType = getFieldType(field);
					if(fieldType != KFieldRadioButtonType) {
						throw new IllegalArgumentException();
					}
				}
				
				mCheckedId = 0;
				int id = 0;
				// The first field whose default value is "1" starts checked. If none has it, the
				// first field (index 0) is checked.
				for(BridgeField field : aFields) {
					String defValue = field.getFieldDefaultValue();
					if((defValue != null) && defValue.equals("1")) {
						mCheckedId = id;
						break;
					}
					id++;
				}
				
				mFields = aFields;
			}
			
			@Override
			public View getView(View convertView, ViewGroup parent) {
				if(null != parent) {
					Context context = parent.getContext();
					RadioGroup rGroup = (RadioGroup) convertView;
					if(rGroup == null) {
						rGroup = (RadioGroup) View.inflate(context, R.layout.radiogroup_bridge_field, null);
					} else {
						// A reused group is emptied first so that buttons are not added twice.
						rGroup.removeAllViews();
					}

					int id = 0;
					for(BridgeField field : mFields) {
						RadioButton button  = (RadioButton) View.inflate(context, R.layout.radiobutton_bridge_field, null);
						button.setText(AddServiceActivity.this.translateBridgeLabel(field.getFieldName()));
						// Button ids equal the field's index in mFields. This lets
						// check(mCheckedId) select by index and lets onFocusChange store the index
						// back.
						button.setId(id++);
						button.setOnFocusChangeListener(this);
						button.setOnClickListener(this);
						rGroup.addView(button);
					}
					
					rGroup.check(mCheckedId);
					convertView = rGroup;
				}
				
				return convertView;
			}
			
			@Override
			public boolean isUserDataValid() {
				// Radio buttons/groups should always have a checked value
				return true;
			}
			
			@Override
			public String getFieldLabel() {
				// Radio button groups have no label
				return null;
			}

			@Override
			public Vector<BridgeField> getServerBridgeFields() {
				Vector<BridgeField> result = new Vector<BridgeField>();
				
				try {
					for(BridgeField bridgeField : mFields) {
						BridgeField field = new BridgeField(bridgeField);
						if(mFields.indexOf(bridgeField) == mCheckedId) {
							field.setFieldDefaultValue("1");
						} else {
							field.setFieldDefaultValue("0");
						}
						result.addElement(field);
					}
				}
				catch(ClassCastException ex) {
					Log.e(TAG, "getServerBridgeFields: Class cast error.", ex);
				}
				catch(NullPointerException ex) {
					Log.e(TAG, "getServerBridgeFields: Null reference.", ex);
				}
				
				return result;
			}
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					RadioButton button = (RadioButton)v;
					// The selection is recorded when a checked button is clicked or loses focus.
					if(!hasFocus && button.isChecked()) {
						mCheckedId = button.getId();
					}
				}
				catch(ClassCastException ex) {
					Log.d(TAG, "onFocusChange: Class cast error." );
				}
			}

			/** Radio buttons get no focus in touch mode: a click records the selection. */
			@Override
			public void onClick(View v) {
				onFocusChange(v, false);
			}
		}
		
		/**
		 * Creator class for single-value bridge registration fields.
		 */
		protected class SingleBridgeFieldCreator extends BridgeFieldCreator implements View.OnFocusChangeListener,
				View.OnClickListener, AdapterView.OnItemSelectedListener {
			private final String TAG = SingleBridgeFieldCreator.class.getSimpleName();

			/**
			 * Bridge field object 
			 */
			protected BridgeField mField;
			
			String mStringValue;
			int mSpinnerPosValue;
			ArrayAdapter<String> mSpinnerData;
			
			public SingleBridgeFieldCreator(BridgeField aField) {
				mField = null;
				mStringValue = "";
				mSpinnerPosValue = 0;
				mSpinnerData = null;
				int fieldTypeId = getFieldType(aField);
				// Radio fields are rejected here because they are handled by
				// MultiBridgeFieldCreator as a group.
				if((fieldTypeId == KFieldTypeInvalid) || (fieldTypeId == KFieldRadioButtonType)) {
					Log.d(TAG, "Unsupported filed type id: " + fieldTypeId );
					throw new IllegalArgumentException();
				}
				mFieldType = fieldTypeId;
				mField = aField;
				// Starts as the server default, which may be null. getStringView replaces null
				// with "" when it first builds the view.
				mStringValue = mField.getFieldDefaultValue();
			}

			@Override
			public View getView(View convertView, ViewGroup parent) {
				View resultView = null;
				
				switch(mFieldType) {
				case KFieldHeaderType:
					resultView = getHeaderView(convertView, parent);
					break;
				case KFieldStringType: 
					resultView = getStringView(convertView, parent);
					break;
				case KFieldPasswordType:
					resultView = getPasswordView(convertView, parent);
					break;
				case KFieldDropDownListType:
					resultView = getSpinnerView(convertView, parent);
					break;
				case KFieldCheckBoxType:
					resultView = getCheckboxView(convertView, parent);
					break;
				default:
					Log.e(TAG, "Unsupported bridge field type.");
				}
				
				return resultView;
			}
			
			protected class ViewHolder {
				TextView mLabel;
				EditText mEditor;
				CheckBox mCheckBox;
				Spinner mSpinner;
				
				ViewHolder() {
					mLabel = null;
					mEditor = null;
					mCheckBox = null;
					mSpinner = null;
				}
			}
			
			/**
			 * Creates a layout which will represent field of type 's' or 'p'
			 * @param convertView Previous view
			 * @param parent Parent ViewGroup
			 * @return Reference to the new View object or null if failure.
			 */
			protected View getStringView(View convertView, ViewGroup parent) {
				View resultView = convertView;
				ViewHolder viewsHolder;
				
				if(resultView == null) {
					resultView = View.inflate(parent.getContext(), R.layout.string_bridge_field, null);
					
					viewsHolder = new ViewHolder();
					viewsHolder.mLabel = (TextView)resultView.findViewById(android.R.id.title);
					viewsHolder.mEditor = (EditText)resultView.findViewById(android.R.id.edit);
					resultView.setTag(viewsHolder);
					
					// A freshly inflated view resets the stored value to the server default, with
					// null becoming "".
					String defValue = mField.getFieldDefaultValue();
					mStringValue = (null != defValue) ? defValue : "";
				} else {
					viewsHolder = (ViewHolder)resultView.getTag();
				}
				
				viewsHolder.mLabel.setText(getFieldLabel() + ":");
				EditText editor = viewsHolder.mEditor;
				editor.setText(mStringValue);
				if(mField.isRequiredField()) {
					editor.setHint(R.string.required);
				} else {
					editor.setHint("");
				}
				// Clears any masking left on a reused editor. getPasswordView applies the password
				// transformation after this call.
				editor.setTransformationMethod(null);
				editor.setOnFocusChangeListener(this);
				
				return resultView;
			}
			
			/**
			 * Creates a layout which will represent field of type 'p'
			 * @param convertView Previous view
			 * @param parent Parent ViewGroup
			 * @return Reference to the new View object.
			 */
			protected View getPasswordView(View convertView, ViewGroup parent) {
				View resultView = getStringView(convertView, parent);
				ViewHolder viewHolder = (ViewHolder)resultView.getTag();
				viewHolder.mEditor.setTransformationMethod(new PasswordTransformationMethod());
				viewHolder.mEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				return resultView;
			}
			
			/**
			 * Creates a layout which will represent field of type 'c'
			 * @param convertView Previous view
			 * @param parent Parent ViewGroup
			 * @return Reference to the new View object or null if failure.
			 */
			protected View getCheckboxView(View convertView, ViewGroup parent) {
				View resultView = convertView;
				ViewHolder viewsHolder;
				
				if(resultView == null) {
					resultView = View.inflate(parent.getContext(), R.layout.checkbox_bridge_field,  null);
					viewsHolder = new ViewHolder();
					viewsHolder.mCheckBox = (CheckBox)resultView.findViewById(android.R.id.checkbox);
					resultView.setTag(viewsHolder);
				} else {
					viewsHolder = (ViewHolder)resultView.getTag();
				}
				
				// The box is checked only when the stored value is exactly "1". When it is clicked
				// or loses focus it is stored back as "1" or "0".
				boolean bChecked = (null != mStringValue && mStringValue.equals("1"));
				CheckBox box = viewsHolder.mCheckBox;
				box.setChecked(bChecked);
				box.setText(getFieldLabel());
				box.setOnFocusChangeListener(this);
				box.setOnClickListener(this);
				
				return resultView;
			}
			
			/**
			 * Creates a layout which will represent field of type 'h'. This field represents a simple header in the view.
			 * @param convertView Previous view
			 * @param parent Parent ViewGroup
			 * @return Reference to the new View object or null if failure.
			 */
			protected View getHeaderView(View convertView, ViewGroup parent) {
				View resultView = convertView;
				
				ViewHolder viewsHolder;
				if(resultView == null) {
					resultView = View.inflate(parent.getContext(), R.layout.header_bridge_field,  null);
					viewsHolder = new ViewHolder();
					viewsHolder.mLabel = (TextView)resultView.findViewById(android.R.id.title);

					resultView.setTag(viewsHolder);
				} else {
					viewsHolder = (ViewHolder)resultView.getTag();
				}
					viewsHolder.mLabel.setText(getFieldLabel() + ":");
				return resultView;
			}
			
			/**
			 * Creates a layout which will represent field of type 'l'. This field represents a drop down list from which the user can select one of the given entries
			 * @param convertView Previous view
			 * @param parent Parent ViewGroup
			 * @return Reference to the new View object or null if failure.
			 */
			protected View getSpinnerView(View convertView, ViewGroup parent) {
				View resultView = convertView;
				ViewHolder viewsHolder;
				ArrayAdapter<String> spinnerData = null;
				
				if(resultView == null) {
					resultView = View.inflate(parent.getContext(), R.layout.spinner_bridge_field, null);
					viewsHolder = new ViewHolder();
					
					viewsHolder.mLabel = (TextView)resultView.findViewById(android.R.id.title);
					viewsHolder.mSpinner = (Spinner)resultView.findViewById(R.id.spinner);
					resultView.setTag(viewsHolder);
					
					String defValue = mField.getValue();
					mSpinnerPosValue = 0;
					if(null != defValue) {
						// Options come from the value split on '|'. For example, "a|b|c" gives
						// three items. The server default is matched to an item ignoring case;
						// with no match, or no default, the first item is selected.
						String[] items = defValue.split("\\|");
						if(null != items) {
							spinnerData = new ArrayAdapter<String>(AddServiceActivity.this.getBaseContext(), android.R.layout.simple_spinner_item, items);
							spinnerData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							String srvValue = mField.getFieldDefaultValue();
							if(null != srvValue) {
								int defPos = 0;
								for(int idx = 0; idx < items.length; idx++) {
									if(items[idx].equalsIgnoreCase(srvValue)) {
										defPos = idx;
										break;
									}
								}
								mSpinnerPosValue = defPos;
							}
						}
					}
					
					mSpinnerData = spinnerData;
				} else {
					viewsHolder = (ViewHolder)resultView.getTag();
					// A reused view gets the adapter built when the view was first inflated.
					spinnerData = mSpinnerData;
				}	
				
				viewsHolder.mLabel.setText(getFieldLabel() + ":");
				Spinner spinner = viewsHolder.mSpinner;
				spinner.setAdapter(spinnerData);
				
				if(null != spinnerData) {
					spinner.setPrompt(getFieldLabel());
					spinner.setSelection(mSpinnerPosValue);
				}
				
				spinner.setOnFocusChangeListener(this);
				spinner.setOnItemSelectedListener(this);
				return resultView;
			}
			
			/**
			 * Checks if the provided data is valid.
			 * @return true or false
			 */
			@Override
			public boolean isUserDataValid() {
				boolean bIsValid = true;
				
				if((mFieldType == KFieldPasswordType) || (mFieldType == KFieldStringType)) {
					
					String userText = mStringValue;
					// Only string and password fields are checked. A required one must be
					// non-empty, and whitespace counts as content. An optional field always
					// passes.
					bIsValid = (!mField.isRequiredField() || ((userText != null) && (userText.length() != 0)));
					if(!bIsValid) {
						Log.d(TAG, "Failed validation: field name:" + getFieldLabel() + ",user text:" + userText);
					}
				}
				
				return bIsValid;
			}
			
			@Override
			public String getFieldLabel() {
				return AddServiceActivity.this.translateBridgeLabel(mField.getFieldName());
			}
			
			@Override
			public Vector<BridgeField> getServerBridgeFields() {
				Vector<BridgeField> fields = null;
				
				// Headers carry no value and return null, which onRegisterService skips.
				if(mFieldType != KFieldHeaderType) {
					try {
						BridgeField field = new BridgeField(mField);
						// The value sent is the one stored on the last focus loss, click or
						// selection, not the widget's live contents.
						field.setFieldDefaultValue(mStringValue);
						
						fields = new Vector<BridgeField>();
						fields.addElement(field);
					}
					catch(ClassCastException ex) {
						Log.d(TAG, "Cast exception!!!");
						fields = null;
					}
				}
				
				return fields;
			}
			
			/**
			 * Called when focus is changed for one of the UI elements in the current BridgeFielsCreator.
			 * The new text is stored in the member variables.
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The header does not have a value. Leave it early.
				if(mFieldType != KFieldHeaderType) {
					
					try {
						switch(mFieldType) {
						case KFieldStringType:
						case KFieldPasswordType:
							EditText editor = (EditText)v;
							// Gaining focus restores the stored value into the widget; losing
							// focus saves the widget's value back.
							if(hasFocus) {
								editor.setText(mStringValue);
							} else {
								Editable edit = editor.getText();
								mStringValue = (null != edit? edit.toString() : "");
							}
							break;
							
						case KFieldDropDownListType:
							Spinner spinner = (Spinner)v;
							if(hasFocus) {
								spinner.setSelection(mSpinnerPosValue);
							} else {
								@SuppressWarnings("unchecked")
								ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
								mSpinnerPosValue = spinner.getSelectedItemPosition();
								// The stored value is the selected item's text, not its position.
								mStringValue = adapter.getItem(mSpinnerPosValue);
							}
							break;
							
						case KFieldCheckBoxType:
							CheckBox box = (CheckBox)v;
							if(hasFocus) {
								box.setChecked(null != mStringValue && mStringValue.equals("1"));
							} else {
								mStringValue = (box.isChecked() ? "1" : "0");
							}
							break;
						}
						
						// Password values are kept out of the log
						Log.d(TAG, "onFocusChange: field type:" + mFieldType + " the value is:" + (mFieldType == KFieldPasswordType ? "***" : mStringValue));
					}
					catch(ClassCastException ex) {
						Log.e(TAG, "onFocusChange: Class cast error.", ex);
					}
				}
			}

			/** Check boxes and lists get no focus in touch mode: a click or a selection stores the value. */
			@Override
			public void onClick(View v) {
				onFocusChange(v, false);
			}

			@Override
			public void onItemSelected(AdapterView<?> aParent, View aView, int aPosition, long aId) {
				onFocusChange(aParent, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> aParent) {
			}
		}
	}
}
