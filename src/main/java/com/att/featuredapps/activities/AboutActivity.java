/*
 * Shows a portrait, title-less info screen built from lines of text appended to a LinearLayout.
 * The lines show the version, the build, whether the EULA was accepted and the current promotion
 * package path, plus the last download time and next update-check time when those are set. The
 * values come from the PromoApplication instance and from the "promotion_config" shared
 * preferences. A link opens EulaActivity, and the done button closes the screen with a slide-down
 * transition. addText works only after mLayout has been looked up in onCreate.
 */
package com.att.featuredapps.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.handset.R;

import java.text.SimpleDateFormat;

public class AboutActivity extends BaseActivity {

    /**
     * Holds the text lines added to the AboutActivity dialog box.
     */
    private LinearLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView; requesting them
        // later throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final PromoApplication application = (PromoApplication) getApplication();

        setContentView(R.layout.about);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // mMain is the field inherited from BaseActivity; clearing its background and padding lets
        // the layout fill the window edge to edge.
        mMain = (ViewGroup) findViewById(R.id.about);
        mMain.setBackgroundDrawable(null);
        mMain.setPadding(0,0,0,0);

        // Must be assigned before any addText call below, which appends to this container.
        mLayout = (LinearLayout) findViewById(R.id.about_items);

        addText("Application Version: " + PromoApplication.APPLICATION_VERSION);
        addText("Build Number: " + PromoApplication.APPLICATION_BUILD);
        addText("EULA accepted: " + ((application.hasEulaBeenAccepted()) ? "Yes" : "No"));
        addText("Promotion Package: " + getLatestPromotionPackagePath());
        // A zero timestamp means nothing has been downloaded yet, so the line is left out rather
        // than showing the epoch.
        if(application.getLatestPromotionTimestampLocal() != 0) {
          // DateFormat.format(Object) treats the long as epoch milliseconds and formats it in the
          // device's default locale and time zone, ending with a numeric zone offset.
          SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z"); 
          addText("Last Download Time: " + df.format(application.getLatestPromotionTimestampLocal())); 
        }
        // Same zero check as above: no line is shown when no next update check is scheduled.
        if(application.getNextPackageUpdateTime() != 0) {
          SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z"); 
          addText("Next Update Check: " + df.format(application.getNextPackageUpdateTime())); 
        }
        // A plain TextView used as a tappable link to the full agreement text.
        TextView fullEulaBtn = (TextView) findViewById(R.id.eula_link);
        fullEulaBtn.setOnClickListener( new View.OnClickListener() {
				
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(AboutActivity.this, EulaActivity.class);
                AboutActivity.this.startActivity(i);
                AboutActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        ImageButton btn = (ImageButton) findViewById(R.id.about_done_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so the exit animation replaces the default close
                // transition.
                overridePendingTransition(R.anim.slide_out_down, android.R.anim.fade_out);
            }
        });

    }

    /**
     * Add text to the dialogbox.
     * @param text
     */
    private void addText(String text) {

        // Each call adds a new TextView at the bottom of mLayout, so lines appear in the order the
        // calls are made in onCreate.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(10, 5, 10, 0);
        tv.setTextColor(getResources().getColor(R.color.dark));
        mLayout.addView(tv);

    }

    /**
     * Returns the path stored under "latest_promotion_file". If that key is absent, it builds a
     * default path from a string resource; for example, a resource value of "phone" gives
     * "res/xml/phone.xml".
     */
    private String getLatestPromotionPackagePath() {

        SharedPreferences prefs =
            getApplicationContext().getSharedPreferences("promotion_config", MODE_PRIVATE);
        String latestFile = prefs.getString("latest_promotion_file", null);
        if (latestFile == null) {
            latestFile = "res/xml/" + getResources().getString(R.string.default_phone_package) + ".xml";
        }

        return latestFile;
    }

}
