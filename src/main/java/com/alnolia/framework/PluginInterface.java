/*
 * Gives callers one shared instance that forwards locale setup, number formatting and network
 * checks to the static helpers. It also decodes URLs and owns a receiver for connectivity
 * broadcasts. registerNetworkReceiver and destroyNetworkReceiver pair up through the stored
 * receiver field, and both report failure as false instead of throwing.
 */
package com.alnolia.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PluginInterface 
{
	private static final PluginInterface instance_  = new PluginInterface();
	private NetworkChangedReceiver networkReceiver_;
		
	public static PluginInterface getInstance() {
		return instance_;
	}
	
	public void setLocale(Context context)
	{
		NumberFormatter.setLocale(context);
	}
	
	public String formatNumber(long number)
	{
		return NumberFormatter.formatNumber(number);
	}
	
	public String formatNumberWithoutCurrency(long number)
	{
		return NumberFormatter.formatNumberWithoutCurrency(number);
	}
	
	public String formatNumberWithoutCurrencyInFloat(float number)
	{
		return NumberFormatter.formatNumberWithoutCurrencyInFloat(number);
	}
	
	public boolean isNetworkAvailable(Context context)
	{
		return DeviceHelper.isNetworkAvailable(context);
	}
	
	public String decodeUrl(String url)
	{
		String decodedUrl = null;
		try {
			decodedUrl = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return decodedUrl;
	}
	
	public boolean registerNetworkReceiver(Context context)
	{
    	boolean result = true;
    	
    	try
    	{
	    	final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// Each call replaces networkReceiver_, so destroyNetworkReceiver can unregister only
			// the receiver from the latest registration.
			networkReceiver_ = new NetworkChangedReceiver();
			context.registerReceiver(networkReceiver_, filter);
    	}
    	catch(Exception ex)
    	{
    		result = false;
    	}
    	
    	return result;
	}
	
	public boolean destroyNetworkReceiver(Context context)
	{
	    boolean result = true;
	    
        // True is returned when nothing was registered. The field is not cleared, so a second call
        // tries to unregister again, and the platform's exception becomes false.
        if(networkReceiver_ != null)
        {
        	try
        	{
        		context.unregisterReceiver(networkReceiver_);
        	}
        	catch(Exception ex)
        	{
        		result = false;
        	}
        }
        
        return result;
        
	}
}
