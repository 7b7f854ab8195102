package com.att.featuredapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The purpose of this class is to check for any pre-conditions so that the app
 * operates while leveraging the same checks in multiple places.
 */
public class ErrorDetector {

    public static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
        		context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// With no active network this is null, which counts as not connected.
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	return (networkInfo != null) && networkInfo.isConnected();
    }
    
    public static boolean isWrongVersion(Context context) {
    	// Anything older than Froyo (API 8) counts as the wrong version.
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }
    
    public static boolean hasError(Context context) {
    	// Either failed check alone is enough to report an error.
    	return !isConnected(context) || isWrongVersion(context);
    }
}
