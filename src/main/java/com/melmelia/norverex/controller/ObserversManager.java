package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps each key to a Vector of WeakReferences to observers. The map and every vector in it are
 * accessed only while holding the map's own monitor.
 */
public class ObserversManager {
    private final String TAG = "ObserversManager";
	private Hashtable mObservers;
	
	/**
	* gets number of observers that this instance handles
	* @return number of observers
	*/
	public int size() {
		synchronized (mObservers) {
			return mObservers.size();
		}
	}
	
	/**
	* Convenience function to get the index of the passed observer.
	* Cleared weak references found on the way are removed.
	*
	* @param aWeakVector Vector of weak references to check.
	* @param aObserver Objet to get index of.
	* @return index of aObserver, or -1 if not found.
	*/
	protected int getObserverIndexOf(Vector aWeakVector, Object aObserver) {
		// Callers must hold the mObservers lock, because this method removes cleared entries from
		// the vector.
		if (aWeakVector == null)
			return -1;
		if (aObserver == null)
			return -1;
		if (aWeakVector.size() == 0)
			return -1;
		
		int lIndex = 0;
		// The index only advances past a live entry. Removing a cleared one shifts the next entry
		// into the same slot.
		while (lIndex<aWeakVector.size()) {
			WeakReference lWeakObserver = (WeakReference)aWeakVector.elementAt(lIndex);
			Object lObserver = lWeakObserver.get();
			if (lObserver == null) {
				aWeakVector.removeElementAt(lIndex); // cleanup
			} else {
				// Identity comparison, so two equal but distinct observers are treated as
				// different.
				if (lObserver == aObserver)
					return lIndex;
				else
					lIndex++;
			}
		}
		
		return -1;
	}
	
	/**
	 * Constructor.
	 */
	public ObserversManager() {
		// initialise the observers list
		mObservers = new Hashtable();
	}
	
	/**
	* Registers an observer to listen for events under a specific key.
	*
	* Note that we hold just weak references - this means that when an
	* observer is no longer referenced anywhere other than here, then
	* gc can and will remove the observer.
	*
	* @param aKey The key of the event to listen for.
	* @param aObserver the observer to be registered for the specific event.
	*/
	public void addObserver(Object aKey, Object aObserver) {
		if (aKey == null)
			return;
		if (aObserver == null)
			return;
		
		synchronized (mObservers) {	
			Vector lWeakVector = (Vector)mObservers.get(aKey);
			if (lWeakVector == null) {
				lWeakVector = new Vector();
				mObservers.put(aKey, lWeakVector);
			} else {
				// ensure observer not already registered
				int lObserverIndex = getObserverIndexOf(lWeakVector, aObserver);
				// Already registered under this key. Adding it again would deliver each action to
				// it twice.
				if (lObserverIndex != -1)
					return;
			}
			// Only a weak reference is kept. The caller must hold a strong reference for the
			// observer to keep receiving actions.
			lWeakVector.addElement(new WeakReference(aObserver));
		}
	}
	
    /**
     * Removes the observer from every key and drops keys whose vectors end up empty. A null
     * observer removes nothing.
     */
    public void removeObserver(Object aObserver) {
        synchronized (mObservers) {
            if (mObservers.isEmpty())
                return;

            // Keys are collected first and removed after the loop, so the map is not changed while
            // its key enumeration is in use.
            Vector lKeysToRemove = new Vector();
            Enumeration lKeys = mObservers.keys();
            while (lKeys.hasMoreElements()) {
                Object lKey = lKeys.nextElement();
                Vector lWeakVector = (Vector)mObservers.get(lKey);

                int lObserverIndex = getObserverIndexOf(lWeakVector, aObserver);
                if (lObserverIndex != -1)
                    lWeakVector.removeElementAt(lObserverIndex);

                if (lWeakVector.isEmpty())
                    lKeysToRemove.addElement(lKey);
            }

            lKeys = lKeysToRemove.elements();
            while (lKeys.hasMoreElements())
                mObservers.remove(lKeys.nextElement());

            lKeysToRemove.removeAllElements();
        }
    }

	public void removeObserver(Object aKey, Object aObserver) {
		if (aKey == null)
			return;
		if (aObserver == null)
			return;
		
		synchronized (mObservers) {
			Vector lWeakVector = (Vector)mObservers.get(aKey);
			if (lWeakVector == null)
				return;
			
			int lObserverIndex = getObserverIndexOf(lWeakVector, aObserver);
			
			if (lObserverIndex != -1)
				lWeakVector.removeElementAt(lObserverIndex);
			
			// Drop the key once it has no observers, so dead keys do not accumulate.
			if (lWeakVector.isEmpty()) {
				mObservers.remove(aKey);
			}
		}
	}
	
	public interface ObserverAction {
		public boolean performAction(Object aObserver);
	}
	
	/**
	* Runs the action on every observer registered under the key - see also
	* addObserver to register observers. Observers whose WeakReference has
	* been cleared (due to a gc'ed object) are removed. Stops as soon as the
	* action returns false.
	*
	* @param aKey The key whose observers get the action.
	* @param aAction The action to perform on each observer.
	*/
	public void performObserverAction(Object aKey, ObserverAction aAction) {
		if (aAction == null)
			return;
		if (aKey == null)
			return;
		
		// The lock is held while actions run. Other threads touching this manager wait until
		// delivery finishes.
		synchronized (mObservers) {
			Vector lWeakVector = (Vector)mObservers.get(aKey);
			if (lWeakVector == null)
				return;
	
			int lIndex = 0;
			while(lIndex<lWeakVector.size()) {
				WeakReference lWeakObserver = (WeakReference)lWeakVector.elementAt(lIndex);
				Object lObserver = lWeakObserver.get();
				if (lObserver == null) {
					lWeakVector.removeElementAt(lIndex); // cleanup
				} else {
					try {
						// Returning false stops delivery to the remaining observers under this
						// key.
						if (!aAction.performAction(lObserver))
							return;
					} catch(OutOfMemoryError e) {
						// let the caller handle running out of memory
						throw e;
					} catch (Throwable e) {
						// don't let a poorly implemented observer cause
						// a problem with other observers in the queue
						Log.e(TAG, "performObserverAction: Observer caused an exception.", e);
					}
					// A throwing observer is logged and skipped, not removed.
					lIndex++;
				}
			}
		}
	}
}
