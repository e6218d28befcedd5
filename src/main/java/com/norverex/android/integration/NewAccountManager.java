/*
 * Runs the two-step flow for creating a new account: first fetching a captcha image from the
 * registration server, then submitting the user's details along with the captcha answer. A single
 * shared instance holds the current stage, the captcha key, the last server reply and the image
 * bytes. Each step runs on its own ConnectorThread, and the listener is told the result when the
 * thread finishes. Calls must go in order: requestCapture moves NOT_STARTED to CAPTURE_READY, and
 * only then can registerAccount move on to REGISTERED. A failed step falls back one stage, and
 * cancel or close can stop the running thread.
 */
package com.norverex.android.integration;

import android.content.Context;

import com.norverex.android.R;
import com.melmelia.norverex.Log;
import com.melmelia.norverex.main.connectors.HttpResponse;
import com.melmelia.norverex.main.connectors.HttpViaNorverexConnector;

import java.io.IOException;
import java.lang.ref.SoftReference;

public class NewAccountManager
{
    /**
     * Stages advance NOT_STARTED, FETCHING_CAPTURE, CAPTURE_READY, REGISTERING, REGISTERED;
     * nothing in this class ever sets STAGE_INVALID.
     */
    public enum Stage
    {
        STAGE_NOT_STARTED,
        STAGE_FETCHING_CAPTURE,
        STAGE_CAPTURE_READY,
        STAGE_REGISTERING,
        STAGE_REGISTERED,
        STAGE_INVALID
    }

    /**
     * ERROR_NONE means success, both as the immediate return value of the start methods and as the
     * outcome passed to the listener.
     */
    public enum Error
    {
        ERROR_NONE,
        ERROR_CANCELED,
        ERROR_UNKNOWN,
        ERROR_INCORRECT_CAPTURE,
        ERROR_INVALID_KEY,
        ERROR_INVALID_STATE
    }

    public interface Listener
    {
        /**
         * aStage is the stage the finished operation ran in (FETCHING_CAPTURE or REGISTERING), not
         * the stage the manager moved to afterwards; call getCurrentStage for that.
         */
        void onNewAccountResult(Stage aStage, Error aError, String aMessage);
    }

    private static final String TAG = NewAccountManager.class.getName();

    /**
     * Volatile so the unlocked null checks in createInstance and destroyInstance see a fully built
     * instance written by another thread.
     */
    private static volatile NewAccountManager mInstance = null;
    private static Object mInstanceLock = new Object();

    private final String ERROR_SERVER_NO_ERROR = "ok";
    private final String ERROR_SERVER_INCORRECT_CAPTCHA = "incorrect_captcha";
    private final String ERROR_SERVER_INVALID_KEY = "invalid_key";
    private final String ERROR_SERVER_NO_CAPTCHA = "no_captcha";

    /**
     * Held softly, so a listener that nothing else references can be collected and then silently
     * stops receiving results.
     */
    protected SoftReference<Listener> mListener = null;
    protected Stage mCurrentStage = Stage.STAGE_NOT_STARTED;

    /**
     * Set per capture request and sent again as captcha_key on registration, so the server can
     * match the answer to the image it issued.
     */
    private String mRandomKey = null;
    /**
     * Guards only mCurrentStage; the other result fields are written by the worker thread without
     * this lock.
     */
    private Object mSyncLock = new Object();
    private String mServerMessage = null;
    private Error mLastServerError = null;
    byte[] mImageData = null;
    /**
     * The most recently started worker, taken and cleared by close and cancel.
     */
    protected ConnectorThread mThread = null;

    private NewAccountManager()
    {

    }

    public static NewAccountManager createInstance()
    {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing callers from each creating one.
        if (null == mInstance)
        {
            synchronized (mInstanceLock)
            {
                if (null == mInstance)
                {
                    mInstance = new NewAccountManager();
                }
            }
        }
        return mInstance;
    }

    public static void destroyInstance()
    {
        if (null != mInstance)
        {
            synchronized (mInstanceLock)
            {
                if (null != mInstance)
                {
                    // close stops any running worker before the reference is dropped, so no thread
                    // keeps writing into a discarded instance.
                    mInstance.close();
                    mInstance = null;
                }
            }
        }
    }

    public static NewAccountManager getInstance()
    {
        // Returns null until createInstance has run, and again after destroyInstance.
        return mInstance;
    }
    
    public void setListener(Listener aNewListener)
    {
    	mListener = (null != aNewListener) ? new SoftReference<Listener>(aNewListener) : null;
    }
    
    public String getLastServerMessage()
    {
    	return mServerMessage;
    }
    
    public Error getLastServerError()
    {
    	return mLastServerError;
    }
    
    public byte[] getImageData()
    {
    	return mImageData;
    }
    
    public Stage getCurrentStage()
    {
    	synchronized (mSyncLock)
        {
            return mCurrentStage;
        }
    }
    
    protected void setCurrentStage(Stage aStage)
    {
    	synchronized (mSyncLock)
        {
            mCurrentStage = aStage;
        }
    }
    
    /**
     * Resets everything to a fresh NOT_STARTED state, whatever stage the manager was in; after
     * this a new requestCapture can start.
     */
    public void close()
    {
    	// The thread is read and cleared first, so a later close or cancel cannot stop the same
    	// thread twice.
    	final NewAccountManager.ConnectorThread theThread;
    	theThread = mThread;
    	mThread = null;
    	if ((null != theThread) && (theThread.isAlive()))
    	{
    		theThread.close();
    	}
    	setCurrentStage(Stage.STAGE_NOT_STARTED);
    	mRandomKey = null;
    	mImageData = null;
    	mServerMessage = null;
    	mLastServerError = null;
    }
    
    /**
     * Stops the running worker and rolls the stage back one step. If no thread is alive, the stage
     * is left as it is.
     */
    public void cancel()
    {
    	final NewAccountManager.ConnectorThread theThread;
    	// The stage is captured before the thread is stopped, because close waits for the thread's
    	// finally block, which itself rewrites the stage; the value set here then replaces it.
    	final Stage theCurrentStage = getCurrentStage();
    	theThread = mThread;
    	mThread = null;
    	if ((null != theThread) && (theThread.isAlive()))
    	{
    		theThread.close();
    		if (theCurrentStage == Stage.STAGE_FETCHING_CAPTURE)
    		{
    			setCurrentStage(Stage.STAGE_NOT_STARTED);    			
    		}
    		else if (theCurrentStage == Stage.STAGE_REGISTERING)
    		{
    			// The captcha and its key are still valid after an interrupted registration, so
    			// the user can resubmit without fetching a new image.
    			setCurrentStage(Stage.STAGE_CAPTURE_READY);
    		}
    	}    	
    }
    
    protected void notifyListener(Stage aStage, Error aError, String aMessage)
    {
    	final SoftReference<Listener> theRef;
    	theRef = mListener;
    	// A null error is never reported, and nothing happens if no listener is set or it has been
    	// collected.
    	if ((null != aError) && (null != theRef))
    	{
    		final Listener theListener;
    		theListener = theRef.get();
    		if (null != theListener)
    		{
    			try
    			{
    				theListener.onNewAccountResult(aStage, aError, aMessage);
    			}
    			catch (OutOfMemoryError ex)
    			{
    				Log.e(TAG, "notifyListener", ex);
    				throw ex;
    			}
    			catch (Throwable tr)
    			{
    				Log.e(TAG, "notifyListener", tr);
    			}
    		}
    	}
    }
    
    /**
     * Returns ERROR_NONE once a fetch has started, or ERROR_INVALID_STATE if a flow is already
     * under way; the real outcome arrives later through the listener and getLastServerError.
     */
    public Error requestCapture(final Context context)
    {
    	Error theResult;
    	// Checking and changing the stage under one lock means only one of several concurrent
    	// callers can start a fetch.
    	synchronized (mSyncLock)
        {
            if (mCurrentStage == Stage.STAGE_NOT_STARTED)
            {
            	mCurrentStage = Stage.STAGE_FETCHING_CAPTURE;
            	theResult = Error.ERROR_NONE;
            }
            else
            {
            	Log.d(TAG, "requestCapture: Invalid stage. Current stage:" + mCurrentStage.name());
            	theResult = Error.ERROR_INVALID_STATE;
            }
        }
    	
    	if (Error.ERROR_NONE == theResult)
		{
			// Earlier results are cleared before the worker starts, so stale values are not read
			// while the new request is in flight.
			mServerMessage = null;
            mLastServerError = null;
            mImageData = null;
    		// The key is the decimal text of the current millisecond clock, so each request gets a
    		// new key.
    		mRandomKey = String.valueOf(System.currentTimeMillis());
			final NewAccountManager.ConnectorThread t = new NewAccountManager.ConnectorThread()
			{
				@Override
				public void run()
				{
					HttpViaNorverexConnector theConnection = null;
					// Starts as UNKNOWN so that any path that does not explicitly succeed,
					// including a caught IOException, is reported as a failure.
					Error theOperationError = Error.ERROR_UNKNOWN;
					
					try
					{
						String params = "request_captcha=" + mRandomKey + "&app_id=" + context.getString(R.string.default_app_identifier);
                        Log.d(TAG, "requestCapture: sending parameters - " + params);

                        theConnection = createConnection(context, params);
						
	                    HttpResponse response = theConnection.getHttpResponseData();
	                    String errorMessage = null;
	                    // A null response is treated as cancellation, and throwing jumps straight
	                    // to the finally block with ERROR_CANCELED.
	                    if (null == response)
	                    {
	                    	Log.d(TAG, "requestCapture: operation cancelled");
	                    	theOperationError = Error.ERROR_CANCELED;
	                    	throw new IOException();
	                    }
	                    
	                    if (response.getStatusCode() == 200 /* OK */) 
	                    {
	                    	String theContentType = response.getHeader("Content-Type");
	                        if ( theContentType.startsWith( "text" ) )
	                        {
	                            errorMessage = new String( response.getBody() );
	                            errorMessage = errorMessage.toLowerCase();

	                            // A text body of "no_captcha" counts as success with no image, so
	                            // the stage still becomes CAPTURE_READY while mImageData stays
	                            // null; any other text becomes the message, and the error stays
	                            // UNKNOWN.
	                            if (errorMessage.equals(ERROR_SERVER_NO_CAPTCHA))
	                            {
	                            	theOperationError = Error.ERROR_NONE;
	                            	errorMessage = null;
	                            }
	                        }
	                        else if (theContentType.startsWith( "image" ) )
	                        {
	                        	theOperationError = Error.ERROR_NONE;
	                        	mImageData = response.getBody();
	                        }
	                        else
	                        {
	                        	Log.e(TAG, "requestCapture: Unknow server reply type: " + theContentType);
	                        	errorMessage = theContentType;
	                        }
	                    }
	                    else
	                    {
	                        // On a non-200 status the response's own message is reported, and the
	                        // error stays UNKNOWN.
	                        errorMessage = response.getMessage();
	                        Log.d(TAG, "Have not received OK from the server: " + errorMessage);
	                    }
	                    
	                    errorMessage = parseMessage(errorMessage);
	                    
	                    // These are only written when no IOException was thrown; on that path they
	                    // keep the null values set before the thread started.
	                    mServerMessage = errorMessage;
	                    mLastServerError = theOperationError;
					}
					catch (IOException ex)
	                {
						Log.e(TAG,"requestCapture:run()", ex);                    
	                }
					finally
					{
						if (null != theConnection)
	                    {
	                    	theConnection.close();
	                    }
						
						// Any failure returns the flow to NOT_STARTED, so the caller must request
						// a new captcha.
						if (theOperationError != Error.ERROR_NONE)
						{
							NewAccountManager.this.setCurrentStage(Stage.STAGE_NOT_STARTED);
						}
						else
						{
							NewAccountManager.this.setCurrentStage(Stage.STAGE_CAPTURE_READY);
						}
						
						try
	                    {
	                        // The listener is told from the worker thread, after the stage has
	                        // already been updated.
	                        notifyListener(Stage.STAGE_FETCHING_CAPTURE, theOperationError, mServerMessage);
	                    }
	                    catch( Throwable tr )
	                    {
	                        Log.e(TAG, "requestCapture().run().finally", tr );
	                    }
					}
				}
			};
			t.start();
			// The thread is stored only after start, so a cancel arriving in between finds no
			// thread to stop.
			mThread = t;
		}
    	
    	return theResult;
    }
    
    // Removes all "\r" characters and converts the first character to uppercase
    private String parseMessage(String aMessage)
    {
    	// Null is returned unchanged, and a string that is empty after stripping stays empty. For
    	// example, "incorrect_captcha\r" becomes "Incorrect_captcha".
    	if (null != aMessage)
    	{
    		aMessage = aMessage.replace("\r", "");
    		final int theMsgLen = aMessage.length();
    		if (theMsgLen > 0)
    		{
    			StringBuilder sb = new StringBuilder(aMessage);            
                sb.replace(0, 1, sb.substring(0, 1).toUpperCase());
                aMessage = sb.toString();
    		}    		
    	}
    	return aMessage;
    }
    
    /**
     * Needs a non-null user name and password and a prior successful requestCapture; it returns
     * ERROR_UNKNOWN or ERROR_INVALID_STATE immediately otherwise, without changing the stage.
     */
    public Error registerAccount(final String aUserName, final String aPassword,
			    		 final String aCapture, final String aAffiliateId, final Context context)
    {
    	Error theResult;
		
		if ((null != aUserName) && (null != aPassword))
		{
			synchronized (mSyncLock)
	        {
				if (mCurrentStage == Stage.STAGE_CAPTURE_READY)
				{
					mCurrentStage = Stage.STAGE_REGISTERING;
					theResult = Error.ERROR_NONE;
				}
				else
				{
					Log.d(TAG, "requestCapture: Invalid stage. Current stage:" + mCurrentStage.name());
	            	theResult = Error.ERROR_INVALID_STATE;
				}
	        }
			
			if (Error.ERROR_NONE == theResult)
			{
				mServerMessage = null;
	            mLastServerError = null;
				final NewAccountManager.ConnectorThread t = new NewAccountManager.ConnectorThread()
				{
					@Override
					public void run()
					{
						HttpViaNorverexConnector theConnection = null;
						Error theOperationError = Error.ERROR_UNKNOWN;
						
						try
						{
							String params = "email=" + aUserName + "&password=" + aPassword + "&captcha_key=" + mRandomKey +
		                    "&app_id=" + context.getString(R.string.default_app_identifier) + "&captcha_response=";
		                    
		                    // The captcha_response parameter is always sent, with an empty value
		                    // when no answer is given.
		                    if ((null != aCapture) && (0 != aCapture.length()))
		                    {
		                        params += aCapture;                    
		                    }
		                    
		                    // The a_id parameter is added only when an affiliate id is supplied.
		                    if (null != aAffiliateId)
		                    {
		                        params += "&a_id=" + aAffiliateId;
		                    }
		
		                    // The password is masked so it never reaches the log
		                    Log.d(TAG, "registerAccount: sending parameters - "
		                            + params.replace("&password=" + aPassword, "&password=***"));

                            theConnection = createConnection(context, params);

		                    HttpResponse response = theConnection.getHttpResponseData();
		                    String errorMessage = null;
		                    if (null == response)
		                    {
		                    	Log.d(TAG, "registerAccount: operation cancelled");
		                    	theOperationError = Error.ERROR_CANCELED;
		                    	throw new IOException();
		                    }
		                    
		                    if (response.getStatusCode() == 200 /* OK */) 
		                    {
		                    	String theContentType = response.getHeader("Content-Type");
		                        if (theContentType.startsWith( "text" ) )
		                        {
		                        	errorMessage = new String( response.getBody() );
		                            errorMessage = errorMessage.toLowerCase();
		
		                            // Only the exact lowercase replies "ok", "incorrect_captcha"
		                            // and "invalid_key" are mapped; any other text keeps
		                            // ERROR_UNKNOWN and is passed on as the message.
		                            if (errorMessage.equals(ERROR_SERVER_NO_ERROR))
		                            {
		                                errorMessage = null;
		                                theOperationError = Error.ERROR_NONE;                                
		                            }
		                            else if (errorMessage.equals(ERROR_SERVER_INCORRECT_CAPTCHA))
		                            {
		                                theOperationError = Error.ERROR_INCORRECT_CAPTURE;
		                            }
		                            else if (errorMessage.equals(ERROR_SERVER_INVALID_KEY))
		                            {
		                                theOperationError = Error.ERROR_INVALID_KEY;
		                            }
		                            else
		                            {
		                                Log.e(TAG, "registerAccount: Unknown server error: " + errorMessage);
		                            }
		                        }
		                        else
		                        {
		                        	Log.e(TAG, "registerAccount: Unknown server reply type: " + theContentType);
		                        }
		                    }
		                    else
		                    {
		                        errorMessage = response.getMessage();
		                        Log.d(TAG, "Have not received OK from the server: " + errorMessage);
		                    }
		                    
		                    errorMessage = parseMessage(errorMessage);
		                    
		                    mServerMessage = errorMessage;
		                    mLastServerError = theOperationError;
						}
						catch (IOException ex)
		                {
							Log.e(TAG,"registerAccount:run()", ex);
		                }
						finally
						{
							if (null != theConnection)
		                    {
		                    	theConnection.close();
		                    }
							
							// Any failure, including a wrong captcha, returns to CAPTURE_READY
							// with the same key, so registration can be retried without fetching a
							// new image.
							if (theOperationError != Error.ERROR_NONE)
							{
								NewAccountManager.this.setCurrentStage(Stage.STAGE_CAPTURE_READY);
							}
							else
							{
								NewAccountManager.this.setCurrentStage(Stage.STAGE_REGISTERED);
							}
							
							try
		                    {
		                        notifyListener(Stage.STAGE_REGISTERING, theOperationError, mServerMessage);
		                    }
		                    catch( Throwable tr )
		                    {
		                        Log.e(TAG, "registerAccount().run().finally", tr );
		                    }
						}
					}
				};
				t.start();
				mThread = t;
			}
		}
		else
		{
			theResult = Error.ERROR_UNKNOWN;
		}
		
		return theResult;
    }
    
    /**
     * A worker that its owner can stop through close: close interrupts the thread and then blocks
     * until it ends.
     */
    protected abstract class ConnectorThread extends Thread
    {
        private final String TAG = ConnectorThread.class.getName();

        public void close()
        {
        	if (isAlive())
        	{
        		interrupt();
        	}
            
            try
            {
                // join runs even when the thread has already finished, in which case it returns at
                // once.
                join();
            }
            catch (InterruptedException ex)
            {
                Log.e(TAG, "close", ex);
            }
        }

        /**
         * Creates a connection to the registration host with the given query.
         *
         * @param context
         * @param query
         * @return connection
         * @throws IOException
         */
        protected HttpViaNorverexConnector createConnection(Context context, String query) throws IOException
        {
            // Host, file and port all come from string resources, and the port is parsed from its
            // text form.
            return new HttpViaNorverexConnector(context.getString(R.string.default_registration_host),
                    context.getString(R.string.default_registration_file) + "?" + query,
                    Integer.parseInt(context.getString(R.string.default_registration_port)));
        }
    }
}
