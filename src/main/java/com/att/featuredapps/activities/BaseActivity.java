/*
 * Abstract base for the app's screens. It holds the mMain and mRoot views that subclasses assign,
 * and it supplies an options menu with one "About" entry that opens AboutActivity with a slide-in
 * animation.
 */
package com.att.featuredapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.att.featuredapps.handset.R;

abstract class BaseActivity extends Activity {

    private static String sTag = BaseActivity.class.getName();
    
    protected ViewGroup mMain;
    protected View mRoot;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {        
        // The menu is rebuilt each time it is prepared, so clearing it first keeps the About entry
        // from being added twice.
        menu.clear();

        int [] appMenu = new int[1];
        
        addToMenu(menu, appMenu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = new Intent();
        
        switch (item.getItemId()) {
        // Id 0 is the item id given to the About entry in addToMenu.
        case 0:
            intent.setClass(BaseActivity.this,
                       com.att.featuredapps.activities.AboutActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_child_bottom,
                                                android.R.anim.fade_out);
            break;
        default:
            break;
        }
        
        // Returns true for every item, so the selection counts as handled even when no case
        // matches.
        return true;
    }
    
    public void addToMenu(Menu menu, int[] appMenu) {

        // Group 0, item id 0, order 0; the id must match case 0 in onOptionsItemSelected.
        menu.add(0, 0, 0, "About").setIcon(R.drawable.about);
    }

}
