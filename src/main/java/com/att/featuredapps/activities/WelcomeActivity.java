/*
 * First-run screen that asks the user to accept the license terms. On accept, it checks
 * connectivity through ErrorDetector. If offline, it shows an error dialog; if online, it records
 * acceptance in PromoApplication, starts AttFeaturedAppsHandset and finishes. Decline only
 * finishes, the agreement link opens EulaActivity, and Back broadcasts the application-close
 * action. In the offline dialog, OK relaunches this screen so the user can try again, and Cancel
 * closes it.
 */
package com.att.featuredapps.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.att.featuredapps.ErrorDetector;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.handset.AttFeaturedAppsHandset;
import com.att.featuredapps.handset.R;

public final class WelcomeActivity extends BaseActivity {

    private static String sTag = WelcomeActivity.class.getName();
    
    /**
     * Set to this in onCreate; the click listeners and dialog callbacks use it as the context for
     * intents and as the activity to finish.
     */
    private Activity    mActivity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = this;
        final PromoApplication application = (PromoApplication) getApplication();

        setContentView(R.layout.welcome);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mMain = (ViewGroup) findViewById(R.id.welcome);
        mMain.setPadding(0,0,0,0);

        TextView tv = (TextView) findViewById(R.id.eula_text_view);
        // Without LinkMovementMethod, links embedded in the text would display but not respond to
        // taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        ImageButton eulaBtn = (ImageButton) findViewById(R.id.welcome_eula_btn);
        eulaBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                //  Start the main activity
                if(!ErrorDetector.isConnected(mActivity))
                  createErrorDialogForNetworkError().show();
                else {
                  // Acceptance is recorded only on the online path, so an offline tap stores
                  // nothing and only shows the dialog.
                  application.acceptTerms();

                  Intent i = new Intent();
                  i.setClass(mActivity, AttFeaturedAppsHandset.class);
                  startActivity(i);
  
                  // Finishing removes the welcome screen from the back stack, so Back from the
                  // main screen does not return here.
                  finish();
                  overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        ImageButton eulaDeclineBtn = (ImageButton) findViewById(R.id.welcome_decline_btn);
        eulaDeclineBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without calling acceptTerms, so the terms remain unaccepted.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        TextView fullEulaBtn = (TextView) findViewById(R.id.agreement_link);
        fullEulaBtn.setOnClickListener( new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(WelcomeActivity.this, EulaActivity.class);
                WelcomeActivity.this.startActivity(i);
                WelcomeActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        try {
            // Replaces the default Back behavior: broadcasts the application-close action, then
            // finishes. Any exception from either step is caught and ignored.
            Intent i = new Intent(PromoApplication.INTENT_CLOSE_APPLICATION);
            sendBroadcast(i);

            finish();
        } catch(Exception ex) {

        }
    }

    /**
     * Builds the dialog but does not show it; the caller calls show().
     */
    private Dialog createErrorDialogForNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.network_error_message);
        builder.setTitle(R.string.network_error_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setPositiveButton(getResources().getString(R.string.network_ok_btn),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog
                                                          , int which) {
                                          Intent i = new Intent();
                                          i.setClass(mActivity,
                                                      WelcomeActivity.class);
                                          // A new WelcomeActivity is started before this one
                                          // finishes, so the retry begins from a fresh screen that
                                          // checks connectivity again on the next accept.
                                          mActivity.startActivity(i);
                                          mActivity.finish();
                                        }
                                    });
        builder.setNegativeButton(getResources().getString(R.string.network_cancel_btn),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog
                                                          , int which) { mActivity.finish(); }
                                    });
        return builder.create();
    }

}
