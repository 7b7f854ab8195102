/*
 * Shows a loading screen and decides, each time the activity is created or receives a new intent,
 * where the user goes next. init checks, in order: EULA acceptance, connectivity when no promotion
 * package is stored, and a pending update that has not been declined. Only then does it start one
 * or two PackageLoaderAsyncTask instances. Loaders given mViewLoadingHandler report back through
 * it, and the handler either shows a failure text or opens PromotionActivity. onCreate assigns
 * mApplication and mActivity before init runs, and both the handler and the dialog listeners rely
 * on them.
 */
package com.att.featuredapps.handset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.att.featuredapps.ErrorDetector;
import com.att.featuredapps.HistoryManager;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.activities.PromotionActivity;
import com.att.featuredapps.activities.WelcomeActivity;
import com.att.featuredapps.tasks.PackageLoaderAsyncTask;

/**
 * Main activity which is displayed when the application icon is launched.
 * 
 */
public class AttFeaturedAppsHandset extends Activity 
{
    private static final String sTag = AttFeaturedAppsHandset.class.getName();

    private PromoApplication mApplication;
    /**
     * Holds this same activity, so the anonymous handler and dialog listeners can reach it.
     */
    private Activity mActivity;

    /**
     * Created with no looper argument, so it binds to the looper of the thread constructing the
     * activity; loaders post their result here.
     */
    private Handler mViewLoadingHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Because && binds tighter than ||, this reads as (message non-null and what is 1) or
            // promotionInfos null. Missing promotionInfos therefore shows the failure text
            // whatever the message says.
            if (msg != null && msg.what == 1 || mApplication.promotionInfos == null)
            {
                // Error downloading promotion
                TextView loadingText = (TextView)mActivity.findViewById(R.id.loading_text);
                loadingText.setText("Promotion Download Failed...");
            }
            else
            {
                Intent intent = new Intent();
                intent.setClass(mActivity, PromotionActivity.class);
                Intent callingIntent = mActivity.getIntent();
                // Only launches whose action starts with "PROMOTION_WIDGET" pass their data on.
                // fillIn with flags 0 copies fields from the calling intent only where this intent
                // leaves them unset, so the explicit PromotionActivity class is kept.
                if (callingIntent != null && callingIntent.getAction() != null && callingIntent.getAction().startsWith("PROMOTION_WIDGET"))
                {
                    intent.fillIn(mActivity.getIntent(), 0);
                }
                mActivity.startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading);
        mApplication = (PromoApplication)getApplication();
        mActivity = this;

        init();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Repeats the whole decision chain for an intent delivered to an existing instance.
        init();
    }

    private void init()
    {
        if (!mApplication.hasEulaBeenAccepted())
        {
            Intent i = new Intent();
            i.setClass(this, WelcomeActivity.class);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Finishing removes the loading screen so it is not left beneath the welcome screen.
            finish();
        }
        else if (!ErrorDetector.isConnected(mActivity) && !mApplication.hasDownloadedPromotionPackage())
        {
            createErrorDialogForNetworkError().show();
        }
        else if (mApplication.getUpdateVersionCode() > Integer.parseInt(PromoApplication.APPLICATION_BUILD)
                && mApplication.getUpdateVersionCodeDeclined() != mApplication.getUpdateVersionCode())
        {
            createUpdateDialog().show();
        }
        else 
        {
            // On first start two loaders run concurrently. Only the one given the handler can
            // drive navigation; the second reports to no handler.
            if (mApplication.isFirstStart())
            {
                HistoryManager.addEvent("First run loader");
                PackageLoaderAsyncTask packageLoader = new PackageLoaderAsyncTask(mApplication, mViewLoadingHandler, true);
                packageLoader.execute();

                PackageLoaderAsyncTask downloadPackageLoader = new PackageLoaderAsyncTask(mApplication, null, false);
                downloadPackageLoader.execute();
            }
            else if (mApplication.hasFirstPromotionExpired())
            {
                HistoryManager.addEvent("Expired First Run: Downloaded promotion loader ");
                PackageLoaderAsyncTask packageLoader = new PackageLoaderAsyncTask(mApplication, mViewLoadingHandler, false);
                packageLoader.execute();
            }
            else
            {
                HistoryManager.addEvent("Delay loader: First run still active");
                PackageLoaderAsyncTask packageLoader = new PackageLoaderAsyncTask(mApplication, mViewLoadingHandler, true);
                packageLoader.execute();
            }
        }
    }
    private Dialog createErrorDialogForNetworkError()
    {
        // OK relaunches this activity, which runs init again and rechecks connectivity; Cancel
        // finishes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.network_error_message);
        builder.setTitle(R.string.network_error_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(getResources().getString(R.string.network_ok_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent i = new Intent();
                i.setClass(mActivity, AttFeaturedAppsHandset.class);
                mActivity.startActivity(i);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.network_cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
            }
        });
        return builder.create();
    }

    private Dialog createUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("An update for 'Featured Apps' has been detected. Would you like to download the update?");
        builder.setTitle(R.string.app_name);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.att.featuredapps.handset"));
                // Request code 0 is not handled, since this class does not override
                // onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
        builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Recording the current update code as declined makes the update check in init
                // fail on the next pass, until a newer code arrives.
                mApplication.setUpdateVersionCodeDeclined(mApplication.getUpdateVersionCode());
                Intent i = new Intent();
                i.setClass(mActivity, AttFeaturedAppsHandset.class);
                startActivityForResult(i, 0);
            }
        });
        return builder.create();
    }



}
