/*
 * Keeps controller listeners behind weak references and runs a caller-supplied action on each, in
 * order. performListenerAction is the one walk used both for notifications and for identity
 * lookup, and it drops collected listeners as it goes.
 */
package com.melmelia.norverex.controller;

import com.melmelia.norverex.Log;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ControllerListenerManager {

    private final String TAG = "ControllerListenerManager";
    
    /**
     * Listeners array. Uses weak reference so a listener does not prevent the
     * object from getting Garbage Collected
     */
    protected Vector mControllerListeners;

    /**
     * Returning false stops the walk, and performListenerAction returns the position of that
     * listener.
     */
    public interface ListenerAction {
        /**
         * Returns true if the action should be performed on the rest of the
         * listeners
         * 
         * @param aListener
         *            The listener to perform the action on
         * @return true to continue with the next listener
         */
        boolean performAction(Object aListener);
    }

    public ControllerListenerManager() {
        mControllerListeners = new Vector();
    }

    public int performListenerAction(ListenerAction aAction) {
        if (aAction != null) {
            synchronized (mControllerListeners) {
                // The index advances only past a live listener, because removing a cleared
                // reference shifts the next element into the same slot. For example, in [a, dead,
                // b], dead is removed at 1 and then b is visited at 1.
                for (int index = 0; index < mControllerListeners.size();) {
                    WeakReference reference = (WeakReference)mControllerListeners.elementAt(index);
                    Object listener = reference.get();
                    if (listener == null) {
                        mControllerListeners.removeElementAt(index);
                    }
                    else {
                        try {
                            if (!aAction.performAction(listener)) {
                                return index;
                            }
                            index++;
                        }
                        catch (OutOfMemoryError e) {
                            // in case of out of memory errors rethrow the
                            // exception
                            throw e;
                        }
                        catch (Throwable e) {
                            // A failing listener is logged and skipped, so the rest are still
                            // notified.
                            Log.e(TAG, "performListenerAction: Controller listener generated an exception.", e);
                            index++;
                        }

                    }
                }
            }
        }
        // -1 means every listener was visited or the action was null.
        return -1;
    }

    protected int getListenerIndexOf(final Object aListener) {

        ListenerAction compare = new ListenerAction() {
            @Override
            public boolean performAction(Object listener) {
                // This is an identity match, so an equal but distinct object is not found.
                return aListener != listener;
            }
        };
        return performListenerAction(compare);
    }

    public void addControllerListener(Object listener) {
        synchronized (mControllerListeners) {
            // The monitor is reentrant, so the nested lookup keeps the check and the add together,
            // and a listener is never stored twice.
            if (getListenerIndexOf(listener) == -1) {
                mControllerListeners.addElement(new WeakReference(listener));
            }
        }
    }

    public void removeControllerListener(Object listener) {
        synchronized (mControllerListeners) {
            // The index is taken after pruning, so it still points at the matched element.
            int index = getListenerIndexOf(listener);
            if (index >= 0) {
                mControllerListeners.removeElementAt(index);
            }
        }
    }

    /**
     * The count may include listeners that have been collected but not yet pruned.
     */
    public int size() {
        synchronized (mControllerListeners) {
            return mControllerListeners.size();
        }
    }

}
