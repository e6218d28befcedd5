/*
 * Drives a three-step flow through BridgeController for adding a service: fetch the available
 * bridge types, fetch the fields of a chosen type, then register that type with filled-in fields.
 * The current step is kept in mCurrentStage as one of the STAGE_ constants, and each result is
 * reported to a softly held Listener as a stage plus an ERROR_ code. The type list is read once by
 * a Timer task two seconds after the request. Field and registration results arrive through the
 * inner BridgeControllerListener callbacks, which compare the type or bridge id they carry with
 * the one being tracked. cancel steps back one stage and reset returns to the start.
 */
package com.norverex.android.integration;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.constants.OnlineConstants;
import com.melmelia.norverex.controller.BridgeController;
import com.melmelia.norverex.controller.BridgeListener;
import com.melmelia.norverex.model.bridge.Bridge;
import com.melmelia.norverex.model.bridge.BridgeField;
import com.melmelia.norverex.model.bridge.BridgeObserver;
import com.melmelia.norverex.model.bridge.BridgeType;

import java.lang.ref.SoftReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AddServiceManager
{
    /**
     * Result codes passed as aResult: zero for success, and negative values for missing data and
     * for a bridge that came back disabled.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_DATA = -1;
    public static final int ERROR_BRIDGE_STATE_INVALID = -2;
    
    /**
     * Stages are numbered in order of progress; fetchServicesList relies on this order when it
     * compares with >=.
     */
    public static final int STAGE_NOT_STARTED = 0;
    public static final int STAGE_FETCHING_LIST = 1;
    public static final int STAGE_LIST_AVAILABLE = 2;
    public static final int STAGE_FETCHING_FIELDS = 3;
    public static final int STAGE_FIELDS_AVAILABLE = 4;
    public static final int STAGE_REGISTERING_BRIDGE = 5;
    
    public interface Listener
    {
        public void onAddServiceResult(int aStage, int aResult);
    }
    
    private final String TAG = AddServiceManager.class.getSimpleName();
    
    /**
     * Held softly, so the manager does not keep the listener reachable; once the listener is
     * collected, notifications stop without any error.
     */
    protected SoftReference<Listener> mListener = null;
    
    /**
     * Read and written only through the synchronized getter and setter, which lock on this object.
     */
    protected int mCurrentStage = STAGE_NOT_STARTED;
    
    protected Timer mTimer = null;
    
    protected List<BridgeType> mSupportedBridgeTypes = new ArrayList<BridgeType>();
    
    /**
     * One listener object is reused for both the fields request and registration; start and stop
     * attach it to the controller and detach it.
     */
    protected BridgeControllerListener mBridgeControllerListener = new BridgeControllerListener();
    
    protected BridgeType mBridgeType = null;
    
    protected ArrayList<BridgeField> mSupportedBridgeFields = new ArrayList<BridgeField>();
    
    private AddServiceManager()
    {
    }
    
    public void setListener(final Listener aNewListener)
    {
        // Passing null removes the listener.
        mListener = aNewListener != null ? new SoftReference<Listener>(aNewListener) : null;
    }
    
    private static volatile AddServiceManager mInstance = null;
    
    private static Object mInstanceLock = new Object();
    
    /**
     * The volatile field lets the unlocked first check see a fully built instance, and the second
     * check inside the lock stops two threads from each creating one.
     */
    public static AddServiceManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (mInstanceLock)
            {
                if (mInstance == null)
                {
                    mInstance = new AddServiceManager();
                }
            }
        }
        
        return mInstance;
    }
    
    public void reset()
    {
        // cancel runs first while the stage still reflects the pending work, so the matching
        // cleanup happens before the stage is forced back to NOT_STARTED.
        cancel();
        
        synchronized (mSupportedBridgeTypes)
        {
            mSupportedBridgeTypes.clear();
        }
        
        // The timer and the bridge listener are stopped again whatever the stage, which covers the
        // stages that cancel does not handle.
        cancelTimer();

        mBridgeControllerListener.stop();

        synchronized (mSupportedBridgeFields)
        {
            mSupportedBridgeFields.clear();
        }
        
        setCurrentStage(STAGE_NOT_STARTED);
    }
    
    public void cancel()
    {
        // Example: from FETCHING_FIELDS, cancel detaches the listener and returns to
        // LIST_AVAILABLE, keeping the type list. NOT_STARTED, LIST_AVAILABLE and FIELDS_AVAILABLE
        // are left unchanged, and the listener is not told in any case.
        switch (getCurrentStage())
        {
        case STAGE_FETCHING_LIST:
            cancelTimer();
            setCurrentStage(STAGE_NOT_STARTED);
        	break;
        case STAGE_FETCHING_FIELDS:
            mBridgeControllerListener.stop();
            setCurrentStage(STAGE_LIST_AVAILABLE);
        	break;
        case STAGE_REGISTERING_BRIDGE:
            mBridgeControllerListener.stop();
            setCurrentStage(STAGE_FIELDS_AVAILABLE);
        default:
        	break;
        }
    }
    
    public synchronized int getCurrentStage()
    {
        return mCurrentStage;
    }

    protected synchronized void setCurrentStage(int aStage)
    {
        mCurrentStage = aStage;
    }
    
    /**
     * The stage is read at the moment of the call. Anything the listener throws is logged and not
     * passed on.
     */
    protected void notifyListener(int aResult)
    {
        if (mListener != null)
        {
            Listener eventListener = mListener.get();
            if (eventListener != null)
            {
                try
                {
                    eventListener.onAddServiceResult(getCurrentStage(), aResult);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "notifyListener: ", e);
                }
            }
        }
    }
    
    /**
     * A cancelled Timer drops its task if the task has not run, and the Timer cannot be scheduled
     * again, so each fetch creates a new one.
     */
    protected void cancelTimer()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    private static final int KFetchListTimeoutMs = 2000;
    
    public void fetchServicesList()
    {
        // Once the list exists (any stage from LIST_AVAILABLE upward), it is not fetched again.
        // Any field request or registration in progress is dropped, the stage returns to
        // LIST_AVAILABLE, and the listener is told at once with ERROR_NONE.
        if (getCurrentStage() >= STAGE_LIST_AVAILABLE)
        {
            mBridgeControllerListener.stop();
            setCurrentStage(STAGE_LIST_AVAILABLE);
            notifyListener(ERROR_NONE);
        }
        else
        {
            synchronized (mSupportedBridgeTypes)
            {
                mSupportedBridgeTypes.clear();
            }
            
            cancelTimer();
            mTimer = new Timer();
            // The task runs once, KFetchListTimeoutMs (2000 ms) later, on the Timer's own thread,
            // so the listener is called off the caller's thread.
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task cancels its own Timer, so the timer thread ends after this single
                    // run.
                    cancelTimer();

                    int stageValue = STAGE_NOT_STARTED;
                    int errorCode = ERROR_NO_DATA;
                    
                    try
                    {
                        BridgeController pController = BridgeController.getInstance();

                        // Get supported bridge types
                        BridgeType[] bridgetypes = pController.getAvailableBridgeTypes();
                        // A null or empty array leaves errorCode at ERROR_NO_DATA, and the stage
                        // goes back to NOT_STARTED.
                        if (bridgetypes  != null && bridgetypes .length != 0)
                        {
                            synchronized (mSupportedBridgeTypes)
                            {
                                // Add to list
                                for (BridgeType bridge : bridgetypes)
                                {
                                    mSupportedBridgeTypes.add(bridge);
                                }
                                
                                stageValue = STAGE_LIST_AVAILABLE;
                                errorCode = ERROR_NONE;
                            }
                        }
                    }
                    catch (NullPointerException e)
                    {
                        Log.e(TAG, "fetchServicesList.run() ", e);
                    }
                    
                    // The listener is notified before the stage changes, so it receives
                    // STAGE_FETCHING_LIST with the result code; the new stage is visible only
                    // afterwards through getCurrentStage.
                    notifyListener(errorCode);
                    
                    setCurrentStage(stageValue);
                }

            }, KFetchListTimeoutMs);

            setCurrentStage(STAGE_FETCHING_LIST);
        }
    }
    
    public void fetchBridgeFields(BridgeType aBridgeType)
    {
        // The previous type and fields are cleared first, so a null type leaves the manager with
        // no type, an empty list and an unchanged stage.
        mBridgeType = null;

        synchronized (mSupportedBridgeFields)
        {
            mSupportedBridgeFields.clear();
        }
        
        BridgeController pController = BridgeController.getInstance();
        if (pController != null && aBridgeType != null)
        {
            // start attaches the listener only if it is not attached yet, and then tracks this
            // type's id so that replies for other types are ignored.
            mBridgeControllerListener.start(aBridgeType);
            
            mBridgeType = aBridgeType;
            // The stage is set before the request too, so a quick reply's stage is not overwritten.
            setCurrentStage(STAGE_FETCHING_FIELDS);
            pController.requestBridgeFields(aBridgeType);
        }
    }
    
    public List<BridgeType> getSupportedBridgeTypes()
    {
        // The live list is returned; the manager itself changes it only while synchronized on it.
        return mSupportedBridgeTypes;
    }

    public AbstractList<BridgeField> getBridgeFields()
    {
        return mSupportedBridgeFields;
    }

    public BridgeType getBridgeType()
    {
        return mBridgeType;
    }
    
    public void registerBridge(Vector<BridgeField> aFields)
    {
        BridgeController pController = BridgeController.getInstance();

        // Registration needs the stage to be exactly FIELDS_AVAILABLE and at least one field;
        // otherwise nothing happens and the listener is not told.
        if (pController != null && getCurrentStage() == STAGE_FIELDS_AVAILABLE && aFields.size() != 0)
        {
            // Uses the type that fetchBridgeFields saved.
            mBridgeControllerListener.start(mBridgeType);
            pController.registerBridgeFields(mBridgeType, aFields);

            setCurrentStage(STAGE_REGISTERING_BRIDGE);
        }
    }

    protected class BridgeControllerListener implements BridgeListener, BridgeObserver
    {
        private final String TAG = BridgeControllerListener.class.getSimpleName();
        
        /**
         * -1 means the listener is not attached to the controller; any other value is the type id
         * whose callbacks are accepted.
         */
        int mTypeId = -1;
        
        /**
         * Id of a bridge that arrived with a status other than online and is waiting for
         * bridgeToggled; -1 when no bridge is waiting.
         */
        long mObservedBridgeId = -1L;
        
        public void start(BridgeType aBridgeType)
        {
            BridgeController pController = BridgeController.getInstance();
            
            if (aBridgeType != null && pController != null)
            {
                // This check keeps the listener from being added twice when registerBridge calls
                // start again after the fields were fetched.
                if (mTypeId == -1)
                {
                    pController.addBridgeListener(this);
                }

                mTypeId = aBridgeType.getId();
            }
        }
        
        public void stop()
        {
            BridgeController brController = BridgeController.getInstance();
            if (brController != null)
            {
                // A pending registration is cancelled only while a type is tracked, but the
                // listener is removed in every case.
                if (mTypeId != -1)
                {
                    brController.cancelRegistration();
                }
                
                brController.removeBridgeListener(this);
                mTypeId = -1;
                
                // A bridge still waiting for its status is unregistered through a Bridge built
                // from its id alone.
                if (mObservedBridgeId != -1L)
                {
                    Bridge bridge = new Bridge(mObservedBridgeId);
                    brController.unregisterBridge(bridge);
                    mObservedBridgeId = -1L;
                }
            }
        }
        
        @Override
        public void allBridgesRemoved()
        {
            Log.d(TAG, "Bridges removed.");
        }

        @Override
        public void bridgeFieldsRecieved(BridgeType aType, Vector aFields)
        {
            // Replies whose type id differs from the tracked one are ignored.
            if (aType.getId() == mTypeId)
            {
                // With no fields, the listener gets ERROR_NO_DATA while the stage is still
                // FETCHING_FIELDS, and the stage then falls back to LIST_AVAILABLE.
                if (aFields == null || aFields.size() == 0)
                {
                    notifyListener(ERROR_NO_DATA);
                    setCurrentStage(STAGE_LIST_AVAILABLE);
                }
                else
                {
                    Log.d(TAG, "Received fields for " + aType.getName());

                    Comparator<BridgeField> sorter = new Comparator<BridgeField>()
                            {
                                @Override
                                public int compare(BridgeField aObject1, BridgeField aObject2)
                                {
                                   // A null field sorts as position 0. Example: positions 3 and 1
                                   // give 3 - 1 = 2, so the field at position 1 comes first.
                                   int pos1 = aObject1 != null ? aObject1.getPosition() : 0;
                                   int pos2 = aObject2 != null ? aObject2.getPosition() : 0;
                                   
                                   return pos1 - pos2;
                                }
                            };
                    
                    synchronized (mSupportedBridgeFields)
                    {
                        // Fields are appended to the list emptied by fetchBridgeFields and then
                        // sorted by ascending position.
                        mSupportedBridgeFields.addAll(aFields);
                        Collections.sort(mSupportedBridgeFields, sorter);
                    }

                    notifyListener(ERROR_NONE);
                    setCurrentStage(STAGE_FIELDS_AVAILABLE);
                }
            }
        }

        @Override
        public void bridgeReceived(Bridge aBridge)
        {
            if (aBridge != null)
            {
                if (aBridge.getBridgeTypeId() == mTypeId)
                {
                    OnlineConstants.OnlineStatus status = aBridge.getStatus();

                    Log.d(TAG, "Bridge received:" + aBridge.getDisplayName() + ",server error:" + aBridge.getErrorMessage() + " status:" + status.toString());

                    boolean bNotify = false;
                    int error = ERROR_NONE;
                    
                    // Only an online status finishes registration. Any other status keeps the
                    // bridge id and waits for bridgeToggled.
                    if (status.equals(OnlineConstants.STATUS_ONLINE))
                    {
                        bNotify = true;
                        mObservedBridgeId = -1L;
                    }
                    else
                    {
                        mObservedBridgeId = aBridge.getId();
                    }
                    
                    if (bNotify)
                    {
                        // The listener receives STAGE_REGISTERING_BRIDGE with ERROR_NONE, and the
                        // stage then returns to FIELDS_AVAILABLE.
                        notifyListener(error);
                        setCurrentStage(STAGE_FIELDS_AVAILABLE);
                    }
                }
            }
        }

        @Override public void bridgeUpdate(Bridge aBridge){}

        @Override public void bridgeRemoved(long aBridgeId){}

        @Override
        public void bridgeToggled(Bridge aBridge, boolean aEnabled)
        {
            if (aBridge != null)
            {
                // Only the bridge remembered by bridgeReceived is handled.
                if (mObservedBridgeId == aBridge.getId())
                {
                    Log.d(TAG, "Bridge " + aBridge.toString() + " toggled to " + aEnabled);

                    boolean bNotify = true;
                    int error = ERROR_NONE;
                    
                    // A disabled bridge yields ERROR_BRIDGE_STATE_INVALID and is unregistered,
                    // while an enabled one yields ERROR_NONE. Either way tracking is cleared and
                    // the stage returns to FIELDS_AVAILABLE, so registerBridge can be called
                    // again.
                    if (aEnabled == false)
                    {
                        error = ERROR_BRIDGE_STATE_INVALID;
                        
                        BridgeController brController = BridgeController.getInstance();
                        if (brController != null)
                        {
                            brController.unregisterBridge(aBridge);
                        }
                    }

                    if (bNotify)
                    {
                        mObservedBridgeId = -1L;

                        notifyListener(error);
                        setCurrentStage(STAGE_FIELDS_AVAILABLE);
                    }
                }
            }
        }
    }
}
