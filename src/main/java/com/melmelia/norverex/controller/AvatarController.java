package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.main.connectors.HttpResponse;
import com.melmelia.norverex.main.connectors.HttpViaNorverexConnector;
import com.melmelia.norverex.model.Contactable;
import com.melmelia.norverex.model.HashtableEntry;
import com.melmelia.norverex.model.avatar.AvatarCollection;
import com.melmelia.norverex.model.avatar.AvatarData;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.contact.ContactData;

import java.net.HttpURLConnection;
import java.util.Vector;

/**
 *	Controller class for all avatars.
 * 
 */
public class AvatarController {
	
	/**
	 *  This is used for debugging only.
	 */
	private static final String TAG = "AvatarController";

	/**
	 * The host for avatar fetching.
	 */
	private static String mHost = "www.avatarhost.example";

	/**
	 * The file for HTTP requests.
	 */
	private static String mFile = "/showavatar.php";

	/**
	 * Created when the class loads; the constructor starts the fetcher thread immediately.
	 */
	private static AvatarController instance = new AvatarController( );

	private AvatarCollection mAvatarCollection;

	private AvatarQuickCacheHandler mQuickCacheHandler;

	/**
	 * Reused for the hashcode generation of contacts.
	 */
	private StringBuffer mHashStringBuffer = new StringBuffer( 50 );

	private final ObserversManager mAvatarObservers = new ObserversManager( );

	private AvatarFetcher mAvatarFetcher;

	/**
	 * Private construction to facilitate singleton design pattern.
	 */
	private AvatarController( ) {
		mAvatarFetcher = new AvatarFetcher( "Avatar fetcher" );
		mAvatarFetcher.setPriority(Thread.MIN_PRIORITY);
		mAvatarFetcher.start( );
	}

	/**
	 * Until this is set, getAvatar, the update methods and cancelAvatarRequest do nothing.
	 */
	public void setAvatarCollection( AvatarCollection avatarCollection ) {
		mAvatarCollection = avatarCollection;
	}

	/**
	 * Attempts to return an avatar for the contact. If successful an AvatarCacheHit
	 * or AvatarUpdate will be fired off to all observers. The minumin size for this
	 * method is 16px.
	 */
	public void getAvatar( Contactable aContact, int avatarSize, AvatarListener aObserver ) {

		if( mAvatarCollection != null ) {

			// Sizes below 16 are only logged: no observer is registered and no callback ever
			// fires.
			if( avatarSize >= 16 ) {

				// Get a hashcode that uniquely identifies the contact.
				long hashCode = generateHashCode( aContact );

				// If this avatar is a bridge contact, set the avatar size to
				// -1 because there is only going to be one size.
				if( aContact.isBridgedContact() ) {
					// Bridged avatars have a single size, so all their observer keys use -1. This
					// must match the keys in updateBridgeAvatar and performBridgeCacheHit, or
					// observers are never notified.
					avatarSize = -1;
				}

				HashtableEntry key = new HashtableEntry( hashCode, avatarSize );
				// The observer is registered before the quick cache is queried so that a cache hit
				// reaches it.
				mAvatarObservers.addObserver( key, aObserver );

				boolean hasCache = false;

				// A quick-cache hit is delivered at once. A norverex contact with an icon is still
				// queued with hasCache set, so the fetcher can check whether the stored avatar is
				// current.
				if( mQuickCacheHandler != null ) {

					Object cacheData = mQuickCacheHandler.queryQuickCache( hashCode );

					if( cacheData != null ) {

						if( !aContact.isBridgedContact() ) {
							performCacheHit( cacheData, aContact.getId(), hashCode, aContact.getIconId(), avatarSize, aContact.isGroup() );
						} else {
							ContactData contactData = (ContactData) aContact;
							performBridgeCacheHit( contactData.getUsername(), (int) contactData.getBridgeId(), null, cacheData );
						}

						hasCache = true;

					}

				}

				// Contacts with an icon id are fetched by id. Bridged non-groups are fetched by
				// username. Norverex contacts without an icon get an immediate null update.
				// Bridged groups without an icon get no callback here.
				if( aContact.getIconId() != -1 ) {

					mAvatarFetcher.addRequest( hashCode, aContact.getId(), aContact.getIconId(), avatarSize, hasCache, aContact.isGroup() );

				} else {

					// Get the avatars based on users names.
					if( aContact.isBridgedContact() && !aContact.isGroup() ) {

						ContactData contactData = (ContactData) aContact;
						mAvatarFetcher.addRequest( hashCode, contactData.getUsername(), (int) contactData.getBridgeId() );

					} else if( !aContact.isBridgedContact() ) {

						updateAvatar( null, aContact.getId(), hashCode, aContact.getIconId(), avatarSize, false, aContact.isBridgedContact() );

					} else if( !aContact.isGroup() ) {

						ContactData contactData = (ContactData) aContact;
						updateBridgeAvatar( contactData.getUsername(), (int) contactData.getBridgeId(), null, null, false );

					}

				}

			} else
				Log.e( TAG, "You shouldn't be requesting an avatar less than 16px." );

		}

	}

	/**
	 * Sets the handler that is used for the query and updating of the
	 * any quick cache of recently used avatars.
	 */
	public void setQuickCacheHandler( AvatarQuickCacheHandler cacheHandler ) {
		mQuickCacheHandler = cacheHandler;
	}

	/**
	 * These are static, so they change the location for every instance. Requests always go to port
	 * 80.
	 */
	public void setAvatarFileLocation( String host, String file ) {
		mHost = host;
		mFile = file;
	}

	public void updateBridgeAvatar( final String username, final int bridgeId, final String checksum, final byte[] avatarBytes, boolean toStore ) {

		if( mAvatarCollection != null ) {

			long hashCode = generateHashCode( username, bridgeId, false );

			// We are not saving the size because this avatar is going to be a fixed size anyway.
			final AvatarData newAvatarData = new AvatarData( hashCode, checksum, avatarBytes, -1, bridgeId );

			if( toStore ) {
				Log.d( TAG, "Storing avatar of '" + username + "' on bridge " + bridgeId + "." );
				mAvatarCollection.updateAvatar( newAvatarData );
			}

			final ObserversManager.ObserverAction update = new ObserversManager.ObserverAction( ) {
				public boolean performAction( Object aListener ) {
					((AvatarListener) aListener).onAvatarUpdate( avatarBytes, -1, username, bridgeId, false );
					return true;
				}
			};

			HashtableEntry key = new HashtableEntry( hashCode, newAvatarData.getAvatarImageSize() );
			mAvatarObservers.performObserverAction( key, update );

		}

	}

	private long generateHashCode( Contactable aContact ) {

		String key;
		long bridgeId;

		if( aContact.isBridgedContact() ) {

			ContactData contact = (ContactData) aContact;
			key = contact.getUsername();
			bridgeId = contact.getBridgeId();

		} else {
			key = String.valueOf( aContact.getId() );
			bridgeId = -1;
		}

		return generateHashCode( key, bridgeId, aContact.isGroup() );

	}

	/**
	 * The buffer is shared and cleared on every call. Norverex ids append "norverex" (and "group"
	 * for groups). Bridge contacts append the bridge's username, or its display name if that is
	 * null, then its domain and type id.
	 */
	private long generateHashCode( String username, long bridgeId, boolean isGroup ) {
		mHashStringBuffer.setLength( 0 );
		mHashStringBuffer.append( username );

		if( bridgeId == -1 ) {
			mHashStringBuffer.append( "norverex" );
			if( isGroup ) {
				mHashStringBuffer.append( "group" );
			}
		} else {

			// The bridge must be known to BridgeController; a null bridge throws here.
			Bridge bridge = BridgeController.getInstance().getBridge( bridgeId );

			if( bridge.getUsername() != null ) {
				mHashStringBuffer.append( bridge.getUsername() );
			} else {
				mHashStringBuffer.append( bridge.getDisplayName() );
			}

			mHashStringBuffer.append( bridge.getDomain() );
			mHashStringBuffer.append( bridge.getBridgeTypeId() );

		}

		// Example: bridgeId -1 with string hash h gives 17 * (31 + h) - 1 = 526 + 17h. The int
		// hash is widened to long first, so this does not overflow.
		long hash = 1;
		hash = (31 * hash) + (mHashStringBuffer.toString() ).hashCode();
		hash = (17 * hash) + bridgeId;
		return hash;
	}

	/**
	 * Will attempt to cancel the request for the given contact.
	 */
	public void cancelAvatarRequest( Contactable contact, AvatarListener observer ) {
		
		Log.d( TAG, "Cancelling request on " + contact.getId() + " (" + contact.getDisplayName() + ")" );
		
		mAvatarObservers.removeObserver( observer );

		// Groups are never cancelled in the fetcher, and non-group contacts must be ContactData
		// for the cast.
		if( mAvatarCollection != null && !contact.isGroup() ) {

			ContactData contactData = (ContactData) contact;
			long hashCode = generateHashCode( contactData );
			mAvatarFetcher.cancelRequest( hashCode );

		}

	}

	private void updateAvatar( final byte[] aAvatar, final long norverexContactId, final long hashCode, final int iconId,
			final int avatarSize, final boolean toStore, final boolean isGroup ) {

		if( mAvatarCollection != null ) {

			// The icon id is stored as a decimal string because the fetcher later compares it with
			// Integer.parseInt.
			final AvatarData newAvatarData = new AvatarData( hashCode, String.valueOf( iconId ), aAvatar, avatarSize, -1 );

			// Null avatars are never stored, but observers are still notified with null.
			if( aAvatar != null && toStore ) {
				mAvatarCollection.updateAvatar( newAvatarData );
			}

			final ObserversManager.ObserverAction update = new ObserversManager.ObserverAction( ) {
				public boolean performAction( Object aListener ) {
					((AvatarListener) aListener).onAvatarUpdate( aAvatar, norverexContactId, null, -1, isGroup );
					return true;
				}
			};

			HashtableEntry key = new HashtableEntry( hashCode, avatarSize );
			mAvatarObservers.performObserverAction( key, update );

		}
	}

	private void performCacheHit( final Object aAvatar, final long norverexContactId, final long hashCode, final int iconId,
			final int avatarSize, final boolean isGroup ) {

		if( mAvatarCollection != null ) {

			final ObserversManager.ObserverAction cacheHit = new ObserversManager.ObserverAction( ) {
				public boolean performAction( Object aListener ) {
					((AvatarListener) aListener).onAvatarCacheHit( aAvatar, norverexContactId, null, -1, isGroup );
					return true;
				}
			};

			HashtableEntry key = new HashtableEntry( hashCode, avatarSize );
			mAvatarObservers.performObserverAction( key, cacheHit );

		}

	}

	private void performBridgeCacheHit( final String username, final int bridgeId, final String checksum, final Object aAvatar ) {

		if( mAvatarCollection != null ) {

			final ObserversManager.ObserverAction cacheHit = new ObserversManager.ObserverAction( ) {
				public boolean performAction( Object aListener ) {
					((AvatarListener) aListener).onAvatarCacheHit( aAvatar, -1, username, bridgeId, false );
					return true;
				}
			};

			long hashCode = generateHashCode( username, bridgeId, false );
			HashtableEntry key = new HashtableEntry( hashCode, -1 );
			mAvatarObservers.performObserverAction( key, cacheHit );

		}

	}

	public void destroy( ) {
		// After destroy, getInstance builds a new controller with a new fetcher. The collection
		// and quick cache handler must then be set again.
		if( mAvatarFetcher.isAlive( ) ) {
			mAvatarFetcher.stopThread( );
		}
		mAvatarFetcher = null;
		instance = null;
	}

	public static AvatarController getInstance( ) {
		if( instance == null )
			instance = new AvatarController( );
		return instance;
	}

	private class AvatarFetcher extends Thread {

		/**
		 * The TAG used in this inner class for logging.
		 */
		private static final String TAG = "AvatarFetcher";

		private boolean bRunning = true;

		private final Object mBlock = new Object( );

		private final Vector mRequestsQueue = new Vector( );

		public AvatarFetcher( String aThreadName ) {
			super( aThreadName );
		}

		public void addRequest( long hashCode, long contactId, int iconId, int avatarSize, boolean hasCache, boolean isGroup ) {

			AvatarRequest newRequest = new AvatarRequest( hashCode, contactId, iconId, avatarSize, hasCache, isGroup );
			addRequest( newRequest );

		}

		public void addRequest( long hashCode, String username, long bridgeId ) {

			AvatarRequest newRequest = new AvatarRequest( hashCode, username, (int) bridgeId );
			addRequest( newRequest );

		}

		private void addRequest( AvatarRequest request ) {

			// While offline, requests are dropped without any callback.
			if( MyAccountController.getInstance().isOnline() ) {

				synchronized( mRequestsQueue ) {

					// check if the contact exists in the queue.
					for( int i = 0; i < mRequestsQueue.size(); i++ ) {
						// Duplicates are matched by hash and size, so a queued request keeps the
						// icon and hasCache of the first request. Counts start at 1: one duplicate
						// raises the count to 2.
						if( ((AvatarRequest) mRequestsQueue.elementAt( i )).getHashcode() == request.getHashcode()
								&& ((AvatarRequest) mRequestsQueue.elementAt( i )).getAvatarSize() == request.getAvatarSize() ) {
							((AvatarRequest) mRequestsQueue.elementAt( i )).incrementRequests();
							return;
						}
					}

					mRequestsQueue.addElement( request );
				}

				resumeFetcher( );
			}
		}

		public void cancelRequest( long hashCode ) {

			synchronized( mRequestsQueue ) {

				for( int i = 0; i < mRequestsQueue.size(); i++ ) {

					AvatarRequest currentElement = (AvatarRequest) mRequestsQueue.elementAt( i );

					if( currentElement.mHashCode == hashCode ) {

						currentElement.decrementRequests();

						// An entry added once has a count of 1, so the first cancel takes it to 0
						// and removes it.
						if( currentElement.getNumberOfRequests() <= 0 ) {

							mRequestsQueue.removeElementAt( i );

						}

						break;

					}

				}

			}

		}

		/**
		 * Blocks until resumeFetcher notifies mBlock. An interrupt is only logged, and the loop
		 * carries on.
		 */
		private void pauseFetcher( ) {

			try {
				synchronized( mBlock ) {
					mBlock.wait( );
				}
			} catch( InterruptedException e ) {
				Log.e( TAG, "pauseFetcher()", e );
			}

		}

		public void resumeFetcher( ) {

			if( !isAlive( ) ) {
				Log.w( TAG, "Thread will not resume becuase it is not alive!" );
			}

			synchronized( mBlock ) {
				mBlock.notify( );
			}

		}

		public void stopThread( ) {
			// The flag is cleared before the wake-up so the loop sees it when it returns from
			// pauseFetcher.
			bRunning = false;
			resumeFetcher( );
		}

		/**
		 * The thread's run method to allow it to keep fetching avatars.
		 */
		public void run( ) {

			try {
				while( bRunning ) {

					AvatarRequest nextContact = null;

					synchronized( mRequestsQueue ) {

						if( mRequestsQueue.size() != 0 ) {

							// The request leaves the queue before it is fetched, so a cancel
							// arriving during the fetch finds nothing to cancel.
							nextContact = (AvatarRequest) mRequestsQueue.firstElement();
							mRequestsQueue.removeElementAt( 0 );
							mRequestsQueue.notify( );

						}

					}

					byte[] avatar = null;

					if( nextContact != null ) {

						// A request dequeued while offline is discarded.
						if( MyAccountController.getInstance().isOnline() ) {

							boolean avatarNeedsUpdated = false;

							AvatarData avatarData = mAvatarCollection.getAvatar( nextContact.getHashcode() );

							// Check whether the stored avatar is missing or out of date.
							if( avatarData == null ) {

								avatarNeedsUpdated = true;

							} else if( nextContact.getBridgeId( ) == -1 ) {

								// A stored avatar at least as large as the request satisfies it; a
								// smaller one or a changed icon id forces a refetch. A non-numeric
								// checksum throws here, outside the HTTP try, and ends the thread.
								if( nextContact.getIconId( ) != Integer.parseInt( avatarData.getIconChecksum( ) )
										|| avatarData.getAvatarImageSize( ) < nextContact.getAvatarSize( ) ) {

									avatarNeedsUpdated = true;

								}
							}

							if( avatarData == null || avatarNeedsUpdated ) {

								// Only norverex contacts (bridge id -1) are fetched over HTTP. A
								// bridge request with no stored avatar ends here without a
								// callback.
								if( nextContact.getBridgeId( ) == -1 ) {

									try {
										
										// Example: contact 42 at size 64 gives
										// "/showavatar.php?id=42&size=64"; groups append
										// "&type=g".
										String file = mFile + "?id=" + nextContact.getContactId() + "&size=" + nextContact.getAvatarSize();

										if( nextContact.isGroup() ) {
											file += "&type=g";
										}

										final HttpResponse response = new HttpViaNorverexConnector( mHost, file, 80 ).getHttpResponseData( );

										// Any status other than 200, or a non-image body, leaves
										// avatar null. Observers are still notified, but nothing
										// is stored.
										switch( response.getStatusCode() ) {
										case HttpURLConnection.HTTP_OK:
											String type = response.getHeader( "Content-Type" );
											if( type != null && type.startsWith( "image" ) ) {
												avatar = response.getBody( );
											} else {
												Log.w( TAG, "HTTP response was not an image." );
											}
											break;
										default:
											Log.w( TAG, "Cannot fetch avatar for user " + nextContact.getContactId() + ". Response code "
													+ response.getStatusCode() + "." );
											break;
										}

										// Update the avatar information
										instance.updateAvatar( avatar, nextContact.getContactId(), nextContact.getHashcode(),
												nextContact.mIconId, nextContact.getAvatarSize(), true, nextContact.isGroup( ) );

										// Update the quick cache.
										if( mQuickCacheHandler != null ) {

											AvatarData data = new AvatarData( nextContact.getHashcode(), String.valueOf( nextContact
													.getIconId() ), avatar, nextContact.getAvatarSize(), -1 );

											mQuickCacheHandler.addToQuickCache( data );

										}

									} catch( Exception e ) {

										Log.e( TAG, "IO exception.", e );

									}
								}

							} else {

								// With hasCache set, the caller already received a quick-cache
								// hit, so the stored copy is not sent again.
								if( !nextContact.hasCache() ) {

									if( mQuickCacheHandler != null ) {

										mQuickCacheHandler.addToQuickCache( avatarData );

									}
									if( nextContact.getBridgeId() == -1 ) {
										instance.updateAvatar( avatarData.getAvatarImage(), nextContact.getContactId(), nextContact
												.getHashcode(), nextContact.mIconId, nextContact.getAvatarSize(), false, nextContact.isGroup() );
									} else {
										AvatarController.getInstance().updateBridgeAvatar( nextContact.getUsername(), nextContact.getBridgeId(), null, avatarData.getAvatarImage(), false );
									}

								}

							}
						}

					} else {

						synchronized( mRequestsQueue ) {
							mRequestsQueue.removeAllElements( );
						}

					}

					int size = 0;

					synchronized( mBlock ) {
						synchronized( mRequestsQueue ) {
							size = mRequestsQueue.size();
							mRequestsQueue.notify();
						}

						// The fetcher sleeps only once the queue is empty; addRequest wakes it through
						// resumeFetcher.
						if( size == 0 ) {
							pauseFetcher( );
						}
					}

				}
			} catch( Exception e ) {
				Log.e( TAG, "run()", e );
			} finally {
				Log.d( TAG, "Avatar fetcher thread ended." );
			}
		}

		/**
		 * Norverex requests have bridge id -1 and a null username. Bridge requests have contact
		 * id, icon id and size all set to -1.
		 */
		private final class AvatarRequest {

			private final long mHashCode;

			private final long mContactId;

			private final String mUsername;

			private final int mBridgeId;

			private final int mIconId;

			private final int mIconSize;

			private final boolean mHasCache;

			private final boolean mIsGroup;

			private int mNumOfRequests = 1;

			AvatarRequest( final long hashCode, final long contactId, final int iconId, final int iconSize, final boolean hasCache,
					final boolean isGroup ) {
				mHashCode = hashCode;
				mContactId = contactId;
				mUsername = null;
				mBridgeId = -1;
				mIconId = iconId;
				mIconSize = iconSize;
				mHasCache = hasCache;
				mIsGroup = isGroup;
			}

			AvatarRequest( final long hashCode, final String username, final int bridgeId ) {
				mHashCode = hashCode;
				mContactId = -1;
				mUsername = username;
				mBridgeId = bridgeId;
				mIconId = -1;
				mIconSize = -1;
				mHasCache = false;
				mIsGroup = false;
			}
			
			public boolean isGroup() {
				return mIsGroup;
			}

			public boolean hasCache() {
				return mHasCache;
			}

			public long getHashcode( ) {
				return mHashCode;
			}

			public int getAvatarSize() {
				return mIconSize;
			}

			public void incrementRequests() {
				mNumOfRequests++;
			}

			public void decrementRequests() {
				mNumOfRequests--;
			}

			public int getNumberOfRequests() {
				return mNumOfRequests;
			}

			public String getUsername() {
				return mUsername;
			}

			public int getIconId( ) {
				return mIconId;
			}

			public long getContactId( ) {
				return mContactId;
			}

			public int getBridgeId( ) {
				return mBridgeId;
			}

		}

	}

}
