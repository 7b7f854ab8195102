/*
 * Wipes data through PromoApplication.cleanAllData on a worker thread. After that returns, it
 * broadcasts the widget-update action and finishes the activity on the UI thread. The constructor
 * arguments must not be null, because onPostExecute uses both.
 */
package com.att.featuredapps.debug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.att.featuredapps.PromoApplication;

/**
 * Clears all application data in the background, then broadcasts a widget
 * update and finishes the given activity.
 */
public class ResetTask extends AsyncTask {

    private ProgressDialog pd;
    private Context mContext;
    private Activity mActivity;
    
    public ResetTask(Context context, Activity activity) {
        super();
        mContext = context;
        mActivity = activity;
    }
    
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        
        // onPostExecute runs only after doInBackground returns, so widgets are told to refresh
        // only after the cleanup has finished.
        Intent i = new Intent(PromoApplication.ACTION_WIDGET_UPDATE);
        mContext.sendBroadcast(i);
        
        mActivity.finish();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The application context is cast, so any Context passed in works as long as its
        // application is a PromoApplication.
        PromoApplication application =
            (PromoApplication) mContext.getApplicationContext();

        application.cleanAllData();
        
        // The result is not used; onPostExecute only triggers the broadcast and the finish.
        return null;
    }
}
