/*
 * Shows one web page, given by the URL extra of the starting intent, in a full-screen WebView.
 * Cache, form data, history and cookies are cleared before loading, and a cancelable progress
 * dialog is shown from page start to page finish; cancelling it closes the activity.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norverex.android.R;
import com.melmelia.norverex.Log;

/**
 * Provides the User with the ability to Browse WebSites Embedded in Norverex
 *
 */
public class WebViewActivity  extends ActivityBase 
{

	private static final String TAG = WebViewActivity.class.getSimpleName();
    // Progress Dialogue
    private final int KDlgIdLoadProgress = 0;
    
    String mUrlPath = null;
    
    WebView mWebView = null;
    
    public WebViewActivity()
    {
    	
    }

    

	@Override
	public int getNorverexActivityAccessFlags() 
	{
		return 6;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Requires the starting intent to carry extras with a URL string; with no extras at all,
		// getExtras returns null and this line throws.
		mUrlPath = this.getIntent().getExtras().getString("URL");
		
		// Initialise our WebView
		mWebView = new WebView(this);
		
		// Hook what we can
		mWebView.setWebViewClient(new CustomWebViewClient());
		
		// Remove all cookies and cache from the WebView
		try
		{
			// Any exception while clearing is ignored, so the page still loads.
			mWebView.clearCache(true);
			mWebView.clearFormData();
			mWebView.clearHistory();
			if (CookieManager.getInstance().hasCookies())
				CookieManager.getInstance().removeAllCookie();
		}
		catch (Exception ex) {}
		
		final WebSettings settings = mWebView.getSettings();
		
		settings.setUseWideViewPort(true);
		
		settings.setBuiltInZoomControls(true);
		
		mWebView.loadUrl(mUrlPath);
		
		setContentView(mWebView);
	}
	
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	
    	Dialog dialogue = null;	// Default to no Dialog    	
    	// Only the load progress id builds a dialog; any other id returns null.
    	switch (id)
    	{            
            // Open Progress Dialogue
            case KDlgIdLoadProgress:
            	ProgressDialog loading = new ProgressDialog(this);
                
                loading.setTitle(getString(R.string.loading));
                loading.setMessage(getString(R.string.please_wait));
                loading.setCancelable(true);
                
                // Cancelling removes the dialog and then finishes the activity, so backing out of
                // a slow load leaves the page.
                loading.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {                	

    					@Override
    					public void onCancel(DialogInterface dialog) 
    					{
    		                 try
    		                 {
    		                     removeDialog(KDlgIdLoadProgress);
    		                 }
    		                 catch (IllegalArgumentException e)
    		                 {
    		                     Log.e(TAG, "progress Dialogue.onClick", e);
    		                 }

    		                 finish();
    					}
                	
                   
                });
                
                dialogue = loading;
                
                break;            
    	}            
        
        return dialogue;        
    }

    private class CustomWebViewClient extends WebViewClient 
    {
        
        // Whether the progress dialog is currently shown for a page load
        boolean isLoading = false;
    	/**
    	 * Links from a WebView other than mWebView are loaded into mWebView instead; returning
    	 * false lets mWebView follow its own links itself.
    	 */
    	public boolean shouldOverrideUrlLoading(WebView view, String url) 
    	{
    		// Load URLs coming from other views in the main WebView
            if (view != mWebView)
            {
            	// Load the URL
                mWebView.loadUrl(url);
                
                return true;
            }
            
            return false;
    	}

    	@Override
    	public void onPageFinished(WebView view, String url) 
    	{
    		super.onPageFinished(view, url);
    		
    		// The flag pairs each shown dialog with one removal, so a finish without a matching
    		// start removes nothing.
    		if(isLoading)
    		{
    			mUiHandler.removeActivityDialog(KDlgIdLoadProgress);
    			isLoading = false;
    		}
    	}



		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// Shows the dialog only when none is up, so a second start before a finish does not
			// stack dialogs.
			if(!isLoading)
			{
				showDialog(KDlgIdLoadProgress);
				isLoading = true;
			}
		}
    }
}
