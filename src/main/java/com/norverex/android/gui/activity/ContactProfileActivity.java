/*
 * Shows one contact's profile screen, or the user's own profile if no contact is passed in.
 * onCreate resolves the contact from the intent extras, fills the fixed header views (avatar
 * placeholder, name, status message, device or bridge, presence) and seeds the list with a
 * username row. onResume registers this activity as an observer and asks for the avatar and the
 * extended profile. onPause removes the observer, so updates arrive only while the screen is in
 * front. Profile data reaches contactableUpdate, which rebuilds the ProfileAdapter rows on the UI
 * thread; avatars arrive through onAvatarUpdate or onAvatarCacheHit.
 */
package com.norverex.android.gui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norverex.android.R;
import com.norverex.android.gui.factory.ImageFactory;
import com.norverex.android.gui.util.LocaleUtility;
import com.melmelia.norverex.constants.DeviceTypeConstants;
import com.melmelia.norverex.constants.ExtendedProfileConstants;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.AvatarController;
import com.melmelia.norverex.controller.AvatarListener;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.ContactListController;
import com.melmelia.norverex.controller.MyAccountController;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.ContactableObserver;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeType;
import com.melmelia.norverex.model.contact.ContactData;
import com.melmelia.norverex.model.contact.ContactExtendedProfile;
import com.melmelia.norverex.model.contact.Location;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactProfileActivity extends ActivityBase implements AvatarListener, ContactableObserver {

	private static final String TAG = ContactProfileActivity.class.getSimpleName();

	/**
	 * Contact being displayed. It is set in onCreate from the extras or from the own account, then
	 * read by every lifecycle method and compared by identity in contactableUpdate.
	 */
	private ContactData mChatContactable;
	/**
	 * Starts with a placeholder resource and is replaced once avatar bytes or a cached drawable
	 * arrive.
	 */
	private ImageView mAvatarView;
	/**
	 * Backs the profile list. onCreate seeds it with a username row, and each accepted
	 * contactableUpdate clears and rebuilds it.
	 */
	private ProfileAdapter mAdapter;
	/**
	 * Set only when the extras gave no usable contact; it hides the title header and is the sole
	 * condition for showing the edit-profile menu.
	 */
	private boolean mOwnProfile = false;

	@Override
	public int getNorverexActivityAccessFlags() {

		return 4;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Both ids must be present; if the lookup below returns null, the field stays null and
			// the own-account fallback applies.
			if (extras.containsKey("BRIDGE_ID") && extras.containsKey("CONTACT_ID")) {
				final long bridgeId = extras.getLong("BRIDGE_ID");
				final long contactId = extras.getLong("CONTACT_ID");
				mChatContactable = ContactListController.getInstance().getContact(contactId, bridgeId);
			}
		}

		if (mChatContactable == null) {
			Log.w(TAG, "Started without contactable in extras. Using own.");
			mChatContactable = MyAccountController.getInstance().getContactData();
			mOwnProfile = true;
		}

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View propertiesLayout = inflater.inflate(R.layout.contact_profile, null);

		mAvatarView = (ImageView) propertiesLayout.findViewById(R.id.Avatar);
		final TextView displayName = (TextView) propertiesLayout.findViewById(R.id.DisplayName);
		final TextView statusMessage = (TextView) propertiesLayout.findViewById(R.id.StatusMsg);
		final TextView deviceName = (TextView) propertiesLayout.findViewById(R.id.Device);
		final TextView onlineStatus = (TextView) propertiesLayout.findViewById(R.id.OnlineStatus);
		final ImageView deviceIcon = (ImageView) propertiesLayout.findViewById(R.id.DeviceIcon);
		final ImageView statusIcon = (ImageView) propertiesLayout.findViewById(R.id.StatusIcon);
		final ListView listViewProfile = (ListView) propertiesLayout.findViewById(R.id.ListViewProfile);
		
		mAdapter = new ProfileAdapter();
		listViewProfile.setAdapter(mAdapter);
		
		if (mOwnProfile) {
			// On the own profile the header view with the platform title id is removed from layout
			// entirely (GONE, not INVISIBLE).
			final View header = propertiesLayout.findViewById(android.R.id.title);
			header.setVisibility(View.GONE);
		}

		// Placeholder drawable chosen for this contactable; it stays until an avatar callback
		// replaces it.
		mAvatarView.setImageResource(ImageFactory.getContactableDrawableId(mChatContactable));
		displayName.setText(mChatContactable.getDisplayName());
		// This text is always replaced below by setNorverexDeviceAttributes or
		// setBridgeServiceAttributes.
		deviceName.setText(getString(R.string.on) + mChatContactable.getDeviceType());
		// Provisional text; setStatusAttributes below overwrites it for the five known statuses.
		onlineStatus.setText(mChatContactable.getOnlineStatus().toString());

		// A null or empty status message shows a localized placeholder in italics, with the span
		// covering the whole string.
		if ((mChatContactable.getStatusString() == null) || (mChatContactable.getStatusString().length() == 0)) {
			final Spannable status = new SpannableString(getString(R.string.no_status_message));
			status.setSpan(new StyleSpan(Typeface.ITALIC), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			statusMessage.setText(status);
		} else {
			statusMessage.setText(mChatContactable.getStatusString());
		}

		// Marks the views selected, which TextView requires before marquee scrolling can run if
		// the layout enables it.
		statusMessage.setSelected(true);
		displayName.setSelected(true);
		// Runs after setText so any web URL in the status message becomes a clickable link.
		Linkify.addLinks(statusMessage, Linkify.WEB_URLS);

		// Native contacts always get a username row built from the numeric id; bridged contacts
		// get one only if they carry a non-null username.
		if (!mChatContactable.isBridgedContact()) {
			setNorverexDeviceAttributes(deviceName, deviceIcon, mChatContactable.getDeviceType());
			final ProfilePart idPart = new ProfilePart(getString(R.string.username), String.valueOf(mChatContactable.getId()));
			mAdapter.addItem(idPart);
		} else {
			setBridgeServiceAttributes(deviceName, deviceIcon, mChatContactable.getBridge());
			if (mChatContactable.getUsername() != null) {
				final ProfilePart part = new ProfilePart(getString(R.string.username), mChatContactable.getUsername());
				mAdapter.addItem(part);
			}
		}

		setStatusAttributes(onlineStatus, statusIcon, mChatContactable.getOnlineStatus());

		// Content is attached only after every view and the adapter are filled.
		setContentView(propertiesLayout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Clearing first stops items piling up, since this runs each time the menu is about to
		// show.
		menu.clear();

		boolean result = false;
		if (mOwnProfile) {
			final MenuInflater menuInflater = getMenuInflater();
			if (menuInflater != null) {
				menuInflater.inflate(R.menu.menu_contact_profile, menu);
				result = true;
			}
		}
		// Returning false for other people's profiles means no menu is displayed.
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {

		boolean result = false;
		// Only the edit item is handled here; every other item goes to the base class.
		if (item.getItemId() == R.id.menu_edit_profile) {
			final Intent editProfile = new Intent(this, EditProfileActivity.class);
			this.startActivity(editProfile);
			result = true;
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	protected void onResume() {

		// Register with ContactListController for updates
		ContactListController.getInstance().addContactObserver(mChatContactable, this);

		if (mChatContactable.isGroup()) {

			// We don't want to fetch avatars for groups.

		} else {

			// Only do this for pro/premium users.
			if (MyAccountController.getInstance().isPremiumAccount()) {

				// Register with AvatarController for avatar.
				AvatarController.getInstance().getAvatar(mChatContactable, 150, this);

			}

			// Bridged contacts get no extended-profile request, so their list keeps only the
			// username row from onCreate.
			if (!mChatContactable.isBridgedContact()) {

				// If it's you, we don't need to request it from the Controller.
				// Just call contactableUpdate with your updated ContactData.
				final ContactData me = MyAccountController.getInstance().getContactData();
				// The same id and a bridge id of -1 identify the own native account, whose local
				// data is used directly instead of a request; other contacts' profiles arrive
				// later via the observer callback.
				if ((me != null) && (mChatContactable.getId() == me.getId()) && (mChatContactable.getBridgeId() == -1)) {
					contactableUpdate(me);
				} else {
					ContactListController.getInstance().requestExtendedProfile(mChatContactable.getId());
				}

			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {

		// Unregister from the ContactListController.
		ContactListController.getInstance().removeContactObserver(mChatContactable, this);

		super.onPause();
	}

	private void setBridgeServiceAttributes(TextView deviceName, ImageView deviceIcon, Bridge bridge) {

		// Looks up the bridge type through the contact's own bridge, then appends its name after
		// the localized via string and a space.
		final BridgeType bridgeType = BridgeController.getInstance().getSupportedBridgeType(mChatContactable.getBridge().getBridgeTypeId());

		deviceName.setText(getString(R.string.via) + " " + bridgeType.getName());
	}

	private void setNorverexDeviceAttributes(TextView deviceName, ImageView deviceIcon, int deviceType) {

		// Maps each known device constant to a string resource; any unknown value falls back to
		// the app name.
		if (deviceType == DeviceTypeConstants.DEVICE_COMPUTER) {
			deviceName.setText(R.string.pc);
		} else if (deviceType == DeviceTypeConstants.DEVICE_MAC) {
			deviceName.setText(R.string.mac);
		} else if (deviceType == DeviceTypeConstants.DEVICE_MOBILE) {
			deviceName.setText(R.string.mobile);
		} else if (deviceType == DeviceTypeConstants.DEVICE_IPHONE) {
			deviceName.setText(R.string.iphone);
		} else if (deviceType == DeviceTypeConstants.DEVICE_BOT) {
			deviceName.setText(R.string.bot);
		} else if (deviceType == DeviceTypeConstants.DEVICE_IPAD) {
			deviceName.setText(R.string.ipad);
		} else if (deviceType == DeviceTypeConstants.DEVICE_ANDROID) {
			deviceName.setText(R.string.android);
		} else {
			deviceName.setText(R.string.app_name);
		}
		// Reads back the label just set and prefixes the on string and a space.
		deviceName.setText(getString(R.string.on) + " " + deviceName.getText());
	}

	private void setStatusAttributes(TextView text, ImageView icon, OnlineConstants.OnlineStatus onlineStatus) {

		// Invisible is shown as offline. A status outside these five leaves the provisional text
		// from onCreate and sets no icon background.
		if (onlineStatus == OnlineConstants.STATUS_ONLINE) {
			text.setText(R.string.online);
			icon.setBackgroundResource(android.R.drawable.presence_online);
		} else if (onlineStatus == OnlineConstants.STATUS_AWAY) {
			text.setText(R.string.away);
			icon.setBackgroundResource(android.R.drawable.presence_away);
		} else if (onlineStatus == OnlineConstants.STATUS_BUSY) {
			text.setText(R.string.busy);
			icon.setBackgroundResource(android.R.drawable.presence_busy);
		} else if (onlineStatus == OnlineConstants.STATUS_OFFLINE) {
			text.setText(R.string.offline);
			icon.setBackgroundResource(android.R.drawable.presence_offline);
		} else if (onlineStatus == OnlineConstants.STATUS_INVISIBLE) {
			text.setText(R.string.offline);
			icon.setBackgroundResource(android.R.drawable.presence_offline);
		}
	}

	@Override
	public void onAvatarUpdate(final byte[] avatarData, final long contactId, String bridgeUsername, final long bridgeId, boolean isGroup) {

		Log.d(TAG, "Received avatar data from controller.");

		// Null or empty data is ignored and the current image stays. Decoding happens on the
		// calling thread; only the view changes are posted to the UI thread.
		if ((avatarData != null) && (avatarData.length != 0)) {
			final ByteArrayInputStream bais = new ByteArrayInputStream(avatarData);
			final BitmapDrawable avatarBitmap = new BitmapDrawable(bais);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mAvatarView.setImageDrawable(avatarBitmap);
					mAvatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mAvatarView.invalidate();
				}

			});

		}

	}

	@Override
	public void contactableUpdate(Contactable contactable) {

		// Applies only to the exact object shown. Bridged contacts, groups and contacts with no
		// extended profile yet are skipped.
		if (contactable == mChatContactable) {
			if (!mChatContactable.isBridgedContact() && !mChatContactable.isGroup()) {
				final ContactData contactData = (ContactData) contactable;

				final ContactExtendedProfile profile = contactData.getExtendedProfile();
				if (profile != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// Clearing and re-adding the username row keeps repeated updates from
							// duplicating rows.
							mAdapter.clear();
							
							final ProfilePart idPart = new ProfilePart(getString(R.string.username), String.valueOf(mChatContactable.getId()));
							mAdapter.addItem(idPart);

							// Joins the non-null name parts with single spaces. For example, a
							// first name and surname with no middle name give "first surname"; if
							// all three are null, no name row is added.
							String name = null;
							if (profile.getFirstName() != null) {
								name = profile.getFirstName();
							}
							if (profile.getMiddleName() != null) {
								if (name != null) {
									name += " ";
									name += profile.getMiddleName();
								} else {
									name = profile.getMiddleName();
								}
							}
							if (profile.getSurname() != null) {
								if (name != null) {
									name += " ";
									name += profile.getSurname();
								} else {
									name = profile.getSurname();
								}
							}
							if (name != null) {
								final ProfilePart part = new ProfilePart(getString(R.string.name), name);
								mAdapter.addItem(part);
							}

							String sex = null;
							// Values other than the two known constants leave sex null, so no
							// gender row is added.
							switch (profile.getSex()) {
								case ExtendedProfileConstants.SEX_MALE:
									sex = getString(R.string.male);
									break;
								case ExtendedProfileConstants.SEX_FEMALE:
									sex = getString(R.string.female);
									break;
							}
							if (sex != null) {
								final ProfilePart part = new ProfilePart(getString(R.string.gender), sex);
								mAdapter.addItem(part);
							}

							String relStatus = null;
							// An unrecognized relationship value adds no row.
							switch (profile.getRelationshipStatus()) {
								case ExtendedProfileConstants.REL_SINGLE:
									relStatus = getString(R.string.single);
									break;
								case ExtendedProfileConstants.REL_IN_RELATIONSHIP:
									relStatus = getString(R.string.in_relationship);
									break;
								case ExtendedProfileConstants.REL_ENGAGED:
									relStatus = getString(R.string.engaged);
									break;
								case ExtendedProfileConstants.REL_MARRIED:
									relStatus = getString(R.string.married);
									break;
								case ExtendedProfileConstants.REL_ITS_COMPLICATED:
									relStatus = getString(R.string.its_complicated);
									break;
								case ExtendedProfileConstants.REL_IN_OPEN_RELATIONSHIP:
									relStatus = getString(R.string.in_open_relationship);
									break;
							}
							if (relStatus != null) {
								final ProfilePart part = new ProfilePart(getString(R.string.relationship_status), relStatus);
								mAdapter.addItem(part);
							}

							// "Looking for" is a bit mask; each set bit adds one line.
							String after = null;
							// Lines always appear in this order: dating, friendship, networking,
							// relationship. For example, a mask with the dating and networking
							// bits set gives "dating\nnetworking" in localized text.
							if ((profile.getAfter() & ExtendedProfileConstants.AFTER_DATING) > 0) {
								after = getString(R.string.dating);
							}
							if ((profile.getAfter() & ExtendedProfileConstants.AFTER_FRIENDSHIP) > 0) {
								if (after != null) {
									after += "\n";
									after += getString(R.string.friendship);
								} else {
									after = getString(R.string.friendship);
								}
							}
							if ((profile.getAfter() & ExtendedProfileConstants.AFTER_NETWORKING) > 0) {
								if (after != null) {
									after += "\n";
									after += getString(R.string.networking);
								} else {
									after = getString(R.string.networking);
								}
							}
							if ((profile.getAfter() & ExtendedProfileConstants.AFTER_RELATIONSHIP) > 0) {
								if (after != null) {
									after += "\n";
									after += getString(R.string.relationship);
								} else {
									after = getString(R.string.relationship);
								}
							}
							if (after != null) {
								final ProfilePart part = new ProfilePart(getString(R.string.looking_for), after);
								mAdapter.addItem(part);
							}

							// -2 marks an unset date part.
							if ((profile.getDobDay() != ExtendedProfileConstants.DOB_DAY_DEFAULT) && (profile.getDobMonth() != ExtendedProfileConstants.DOB_MONTH_DEFAULT)
									&& (profile.getDobYear() != ExtendedProfileConstants.DOB_YEAR_DEFAULT)) {
								
								// The deprecated constructor takes years since 1900 and a
								// zero-based month, so year 1985, month 3, day 7 becomes Date(85,
								// 2, 7).
								final Date dobDate = new Date(profile.getDobYear() - 1900, profile.getDobMonth() - 1, profile.getDobDay());
								final int dobFlag = profile.getDateOfBirthFlag();

								// The hide-DOB bit removes the date row. The hide-age bit
								// separately drops the year from the date and suppresses the age
								// row.
								if ((dobFlag & ExtendedProfileConstants.DOB_PRIVACY_HIDE_DOB) <= 0) {

									String dob;
									if ((dobFlag & ExtendedProfileConstants.DOB_PRIVACY_HIDE_AGE) > 0) {
										// Only day and month are shown, in the locale's order.
										final char[] dateFormat = DateFormat.getDateFormatOrder(getApplicationContext());
										boolean monthFirst = false;
										// Scans the locale's field order up to the first day
										// field; a month field found before it means month comes
										// first. For {M, d, y} this gives true, and for {d, M, y}
										// the loop stops at index 0 and gives false.
										for (int i = 0; (i < dateFormat.length) && (dateFormat[i] != 'd') && (dateFormat[i] != 'D'); ++i) {
											if ((dateFormat[i] == 'm') || (dateFormat[i] == 'M')) {
												monthFirst = true;
												break;
											}
										}

										// Separator taken from the locale's formatted date, with
										// "/" when none is found.
										String separator = getDateSeparator();
										if (separator == null) {
											separator = "/";
										}
										// Pads day and month to two digits, so day 7 of month 3
										// gives "03/07" for month-first locales and "07/03"
										// otherwise.
										String date = String.valueOf(dobDate.getDate());
										String month = String.valueOf(dobDate.getMonth() + 1);
										if (date.length() == 1) {
											date = "0" + date;
										}
										if (month.length() == 1) {
											month = "0" + month;
										}
										if (monthFirst) {
											dob = month + separator + date;
										} else {
											dob = date + separator + month;
										}
									} else {
										// With age visible, the full locale date including the
										// year is shown.
										dob = DateFormat.getDateFormat(getApplicationContext()).format(dobDate);
									}
									if (dob != null) {
										final ProfilePart part = new ProfilePart(getString(R.string.dob), dob);
										mAdapter.addItem(part);
									}
								}
								if ((dobFlag & ExtendedProfileConstants.DOB_PRIVACY_HIDE_AGE) <= 0) {
									// The elapsed milliseconds are read as a date counted from the
									// 1970 epoch, and getYear counts from 1900, so subtracting 70
									// gives whole years. A span of about 30.5 years lands in year
									// 100, which gives 30.
									final long ageMillis = System.currentTimeMillis() - dobDate.getTime();
									final int realAge = (new Date(ageMillis)).getYear() - 70;
									final ProfilePart part = new ProfilePart(getString(R.string.age), String.valueOf(realAge));
									mAdapter.addItem(part);
								}
							}

							// A null or empty about text adds no row.
							if ((profile.getAbout() != null) && (profile.getAbout().length() != 0)) {
								final ProfilePart part = new ProfilePart(getString(R.string.about_me), profile.getAbout());
								mAdapter.addItem(part);
							}

							final int langId = profile.getSpokenLanguage();
							// A default id or an id the utility doesn't know (null) adds no
							// language row.
							if (langId != ExtendedProfileConstants.SPOKEN_LANGUAGE_DEFAULT) {
								LocaleUtility.Language l = LocaleUtility.getInstance(getResources()).getLanguage(langId);
								if (l != null) {
									final ProfilePart langPart = new ProfilePart(getString(R.string.language), l.getLanguageName());
									mAdapter.addItem(langPart);
								}
							}

							final Location loc = profile.getHomeLocation();
							if (loc != null) {
								String country = loc.getCountry();
								String area = loc.getArea();
								double lon = loc.getLon();
								double lat = loc.getLat();
								String hometown = "";

								// Empty strings are treated as null, giving "area, country",
								// "area" or "country" depending on which are present.
								if ((area != null) && (area.length() == 0)) {
									area = null;
								}
								if ((country != null) && (country.length() == 0)) {
									country = null;
								}
								if ((country != null) && (area != null)) {
									hometown += ", ";
								}
								if (area != null) {
									hometown = area + hometown;
								}
								if (country != null) {
									hometown += country;
								}
								// 1000.0 marks an unset coordinate.
								if ((lon != 1000.0) && (lat != 1000.0) && (area == null)) {
									if (hometown != "") {
										hometown += "  ";
									}
									// The int cast truncates toward zero to three decimals, so
									// 12.34567 becomes 12.345 and -0.12399 becomes -0.123.
									lon = ((int) (lon * 1000)) / 1000.0;
									lat = ((int) (lat * 1000)) / 1000.0;
									hometown += "(Lon: " + lon + ", Lat: " + lat + ")";
								}
								// A row is added only if some text was built.
								if (hometown != "") {
									final ProfilePart part = new ProfilePart(getString(R.string.hometown), hometown);
									mAdapter.addItem(part);
								}
							}

							String tagLine = null;
							// Only the first tag is checked for emptiness. If it is empty the
							// whole array is skipped; otherwise every tag is joined with newlines,
							// so {"a", "b"} gives "a\nb".
							String[] tags = profile.getTags();
							if (tags != null) {
								if (tags.length != 0) {
									if (tags[0].length() != 0) {
										for (int i = 0; i < tags.length; ++i) {
											if (tagLine == null) {
												tagLine = "";
											} else {
												tagLine += "\n";
											}
											tagLine += tags[i];
										}
									}
								}
								if (tagLine != null) {
									final ProfilePart part = new ProfilePart(getString(R.string.tags), tagLine);
									mAdapter.addItem(part);
								}
							}

							String urlLine = null;
							// Same rule as the tags: an empty first URL skips them all, otherwise
							// every URL goes on its own line.
							String[] urls = profile.getUrls();
							if (urls != null) {
								if (urls.length != 0) {
									if (urls[0].length() != 0) {
										for (int i = 0; i < urls.length; ++i) {
											if (urlLine == null) {
												urlLine = "";
											} else {
												urlLine += "\n";
											}
											urlLine += urls[i];
										}
									}
								}
								if (urlLine != null) {
									final ProfilePart part = new ProfilePart(getString(R.string.websites), urlLine);
									mAdapter.addItem(part);
								}
							}

							// Tells the ListView to redraw once the full rebuild is done.
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	/**
	 * Formats the current date with the locale's short date format and returns its first non-word
	 * character. For a day.month.year style this gives "."; it returns null if there is no such
	 * character.
	 */
	public String getDateSeparator() {

		final java.util.Date now = new java.util.Date();
		final String dateString = DateFormat.getDateFormat(getApplicationContext()).format(now);

		final Pattern pattern = Pattern.compile("[^\\w]");
		final Matcher matcher = pattern.matcher(dateString);

		String separator = null;
		if (matcher.find()) {
			separator = matcher.group(0);
		}
		return separator;
	}

	@Override
	public void onAvatarCacheHit(Object avatar, long id, String bridgeUsername, long bridgeId, boolean isGroup) {

		// The cached drawable is applied directly without posting, unlike onAvatarUpdate; a null
		// avatar leaves the view as it is.
		if (avatar != null) {
			mAvatarView.setImageDrawable((Drawable) avatar);
			mAvatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mAvatarView.invalidate();
		}
	}

	/**
	 * Rows are shown in insertion order, and each row's position doubles as its id.
	 */
	private class ProfileAdapter extends BaseAdapter {
		
		private final LinkedList<ProfilePart> mList = new LinkedList<ProfilePart>();
		
		public ProfileAdapter() {
			// no op
		}

		public void clear() {
			mList.clear();	
		}
		
		public void addItem(final ProfilePart part) {
			mList.add(part);
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(final int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Recycled row views are reused; a row layout is inflated only when none is passed in.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.profile_list_part, null);
			}
			
			final TextView header = (TextView) convertView.findViewById(R.id.profile_list_part_header);
			final TextView content = (TextView) convertView.findViewById(R.id.profile_list_part_content);
			
			header.setText(mList.get(position).getHeader());
			content.setText(mList.get(position).getContent());
			
			return convertView;
		}
	}

	/**
	 * One header/content row; both getters return an empty string instead of null.
	 */
	private class ProfilePart {

		private String mHeader;
		private String mContent;

		public ProfilePart(final String header, final String content) {
			mHeader = header;
			mContent = content;
		}

		public String getHeader() {
			return mHeader != null ? mHeader : "";
		}
		
		public String getContent() {
			return mContent != null ? mContent : "";
		}
	}
}
