/*
 * Debug screen whose onCreate only runs the base Activity setup; it has no layout or behavior of
 * its own.
 */
package com.att.featuredapps.debug;

import android.app.Activity;
import android.os.Bundle;

public class HistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
