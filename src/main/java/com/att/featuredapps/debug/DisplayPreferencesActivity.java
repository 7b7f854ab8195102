/*
 * Debug screen whose onCreate only runs the base Activity setup and sets no layout. It also has a
 * handler that dismisses a progress dialog when any message arrives, a lookup of the current
 * promotion package path, and a helper that appends padded text lines to mLayout.
 */
package com.att.featuredapps.debug;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.featuredapps.handset.R;

public final class DisplayPreferencesActivity extends Activity {

    /** Holds the text lines added to the DisplayPreferencesActivity dialog box. */
    private LinearLayout mLayout;
    private ProgressDialog progress;

    /**
     * Created when the activity is constructed, so it binds to the main thread's looper. Any
     * message dismisses progress, which must already refer to a dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          progress.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Same lookup as in AboutActivity: the "latest_promotion_file" preference, or
     * "res/xml/<default_phone_package>.xml" when that preference is not set.
     */
    public String getLatestPromotionPackagePath() {

        SharedPreferences prefs =
            getApplicationContext().getSharedPreferences("promotion_config", MODE_PRIVATE);
        String latestFile = prefs.getString("latest_promotion_file", null);
        if (latestFile == null) {
            latestFile = "res/xml/" + getResources().getString(R.string.default_phone_package) + ".xml";
        }

        return latestFile;
    }
    /**
     * Add text to the dialogbox.
     * @param text
     */
    private void addText(String text) {

        // mLayout must be set before this runs. Top padding is 10 here, compared with 5 in
        // AboutActivity's version.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(10, 10, 10, 0);
        mLayout.addView(tv);

    }
}
