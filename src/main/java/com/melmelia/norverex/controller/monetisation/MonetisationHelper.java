/*
 * Sends product and purchase queries over a JSwitchConnection and blocks the calling thread until
 * a listener has parsed the reply or a 15-second timer wakes it. queryItem and purchaseItem each
 * create their own lock object, pass it to a ProductListener or PurchaseListener, send the query,
 * then wait on that lock. The listener's dataReceived keeps the text between the first '[' and
 * last ']', parses it as JSON, stores the result and notifies the lock. Separately, the helper
 * holds a credit balance and pushes every new value to the registered CreditUpdateListeners.
 */
package com.melmelia.norverex.controller.monetisation;

import com.melmelia.norverex.Log;
import com.melmelia.norverex.integration.UrlResponseListener;
import com.melmelia.norverex.integration.jswitch.JSwitchConnection;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class MonetisationHelper {
			
	public MonetisationHelper(JSwitchConnection jswitch) {
		mJswitch = jswitch;

		mCreditListeners = new Vector();
	}
	
	/**
	 * Reads every field from the nested "value" object; a missing key or wrong type throws
	 * JSONException, which ProductListener catches and turns into FAIL.
	 */
	private Product productFromJson(JSONObject jsonObj) throws JSONException
	{
        JSONObject valueJson = jsonObj.getJSONObject("value");		
        Log.d(TAG, "Parsed JSON: " + valueJson);

		Product retVal = new Product();
		
		retVal.setProductId			(valueJson.getInt	("product_id"));
		retVal.setProductTypeId		(valueJson.getLong	("product_type_id"));
		retVal.setName				(valueJson.getString("name"));
		retVal.setDescription		(valueJson.getString("description"));
		retVal.setTierId			(valueJson.getLong	("tier_id"));
		retVal.setCreditCost		(valueJson.getLong	("credits"));
		retVal.setCreatedOn			(valueJson.getString("created_at"));
		retVal.setLastModified		(valueJson.getString("updated_at"));

		return retVal;
	}
	
	/**
	 * Success depends only on the top-level "name" being "success", and only then is
	 * credit_deducted read, so a failed purchase yields a receipt costing 0; "value" must still be
	 * present or JSONException is thrown.
	 */
	private PurchaseReceipt purchaseFromJson(JSONObject jsonObj) throws JSONException
	{
        JSONObject valueJson = jsonObj.getJSONObject("value");		
        Log.d(TAG, "Parsed JSON: " + valueJson);
        
        int creditSpent = 0;
		boolean success = jsonObj.getString("name").equals("success");

        if(success) {
			creditSpent = valueJson.getInt("credit_deducted");
		}
        PurchaseReceipt retVal = new PurchaseReceipt(creditSpent, success);

		return retVal;
	}

	/**
	 * Filled in by dataReceived on the connection's side and read by the thread waiting in
	 * queryItem once the shared lock is notified.
	 */
	public class ProductListener implements UrlResponseListener {
		public static final int FAIL = -1;
		public static final int SUCCESS = 0;

		public ProductListener(Object lock) {
			super();
			mLock = lock;
		}

		@Override
		public void dataReceived(byte[] data) {
			boolean success = false;
			// Runs once; the loop exists so that break can jump straight to setting the result
			// code and notifying.
			while (true) {
				if (data == null) {
					Log.e(TAG, "dataReceived(): Data is null!!!");
					mResponseCode = FAIL;
					break;
				}

				String dataStr = new String(data);
				// For a body such as [{"value":{...}}] this leaves {"value":{...}}, the single
				// JSON object the parser expects.
				dataStr = easyHttpBodySplit(dataStr);
				try {
	                JSONObject jsonObj = new JSONObject(dataStr);
					mProduct = productFromJson(jsonObj);
					success = true;
					break;
				} catch (JSONException je) {
					Log.e(TAG, "Failed to parse JSON string.", je);
				} catch (NumberFormatException nfe) {
					Log.e(TAG, "Failed to parse JSON string as number.", nfe);
				}
				break;
			}

			if (success) {
				mResponseCode = SUCCESS;
			} else {
				mResponseCode = FAIL;
			}

			// Notifies on failure as well, so queryItem wakes without waiting out the timeout.
			synchronized (mLock) {
				mLock.notify();
			}
}
		
		private String easyHttpBodySplit(String aHttpBody) {
			int start = aHttpBody.indexOf('[');
			int end = aHttpBody.lastIndexOf(']');
			return aHttpBody.substring(start+1, end);
		}
		
		public int getResponseCode() {
			return mResponseCode;
		}
		
		public Product getProduct() {
			return mProduct;
		}
		
		private Object mLock = null;
		/**
		 * Starts as FAIL, so a listener that never received data reports failure.
		 */
		private int mResponseCode = -1;
		private Product mProduct = null;
	}
	
	/**
	 * Same flow as ProductListener, but the parsed reply becomes a PurchaseReceipt for
	 * purchaseItem.
	 */
	public class PurchaseListener implements UrlResponseListener {
		public static final int FAIL = -1;
		public static final int SUCCESS = 0;

		public PurchaseListener(Object lock) {
			super();
			mLock = lock;
		}

		@Override
		public void dataReceived(byte[] data) {
			boolean success = false;
			while (true) {
				if (data == null) {
					Log.e(TAG, "dataReceived(): Data is null!!!");
					mResponseCode = FAIL;
					break;
				}

				String dataStr = new String(data);
				dataStr = easyHttpBodySplit(dataStr);
				try {
	                JSONObject jsonObj = new JSONObject(dataStr);
					mPurchase = purchaseFromJson(jsonObj);
					success = true;
					break;
				} catch (JSONException je) {
					Log.e(TAG, "Failed to parse JSON string.", je);
				} catch (NumberFormatException nfe) {
					Log.e(TAG, "Failed to parse JSON string as number.", nfe);
				}
				break;
			}

			if (success) {
				mResponseCode = SUCCESS;
			} else {
				mResponseCode = FAIL;
			}

			// Notifies on failure as well, so purchaseItem wakes without waiting out the timeout.
			synchronized (mLock) {
				mLock.notify();
			}
}
		
		private String easyHttpBodySplit(String aHttpBody) {
			int start = aHttpBody.indexOf('[');
			int end = aHttpBody.lastIndexOf(']');
			return aHttpBody.substring(start+1, end);
		}
		
		public int getResponseCode() {
			return mResponseCode;
		}
		
		public PurchaseReceipt getPurchase() {
			return mPurchase;
		}
		
		private Object mLock = null;
		private int mResponseCode = -1;
		private PurchaseReceipt mPurchase = null;
	}
	
	public PurchaseReceipt purchaseItem(int itemId, long itemTarget) {
		// block until the server answers or the timeout fires
		final Object lock = new Object();
		String urlPath = "purchase";
		// For example, itemId 12 and itemTarget 34 give basket=12|34.
		String query = "basket=" + itemId + "|" + itemTarget;
		byte[] body = null;
		String[][] headers = null;
		final PurchaseListener listener = new PurchaseListener(lock);
		
		mJswitch.sendUrlQuery(urlPath, query, headers, body, listener);
		
		// Fires once after 15000 ms and notifies the same lock, bounding the wait when no reply
		// comes.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(lock) {
					lock.notify();
					Log.w(TAG, "sendUrlQuery internal timeout. Notified.");
				}
			}
		}, 15000);

		try {
			synchronized(lock) {
				lock.wait();
				// Stops the timer once the wait ends, whether it was woken by the reply or by the
				// timer itself.
				timer.cancel();
			}
		} catch (Exception ex) {
			Log.e(TAG, "sendUrlQuery()", ex);
		}

		// Null if no reply had been parsed when the wait ended.
		return listener.getPurchase();
	}
	
	public Product queryItem(int productId) {
		// block until the server answers or the timeout fires
		final Object lock = new Object();
		String urlPath = "product";
		// For example, productId 7 gives product_id=7.
		String query = "product_id=" + productId;
		byte[] body = null;
		String[][] headers = null;
		final ProductListener listener = new ProductListener(lock);
		
		mJswitch.sendUrlQuery(urlPath, query, headers, body, listener);
		
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(lock) {
					lock.notify();
					Log.w(TAG, "sendUrlQuery internal timeout. Notified.");
				}
			}
		}, 15000);

		try {
			synchronized(lock) {
				lock.wait();
				timer.cancel();
			}
		} catch (Exception ex) {
			Log.e(TAG, "sendUrlQuery()", ex);
		}

		// Null if no reply had been parsed when the wait ended.
		return listener.getProduct();
	}
	
	
	public int getCreditBalance() {
		return mCreditBalance;
	}
	
	public void clean() {
		// Resets the balance without notifying listeners.
		mCreditBalance = 0;
	}
	
	public void setCreditBalance(int balance) {
		mCreditBalance = balance;
		
		// Listeners run synchronously on the caller's thread, in registration order.
		notifyCreditListeners();
	}
	
	private void notifyCreditListeners() {
		for(int i=0; i<mCreditListeners.size(); i+=1) {
			((CreditUpdateListener)mCreditListeners.elementAt(i)).balanceUpdate(mCreditBalance);
		}
	}
	
	public void addCeditListener(CreditUpdateListener ul) {
		// No duplicate check, so a listener added twice gets two calls per update.
		mCreditListeners.addElement(ul);
	}
	
	public void removeCreditListener(CreditUpdateListener ul) {
		// Removes only the first matching registration.
		mCreditListeners.removeElement(ul);
	}
	
	private int mCreditBalance = 0;
	private Vector mCreditListeners;
	private JSwitchConnection mJswitch = null;
	static final String TAG = "MonetisaitonHelper"; 
}
