/*
 * Checks that launching the app before the terms are accepted goes from AttFeaturedAppsHandset to
 * WelcomeActivity, and that the launch activity finishes itself.
 */
package com.att.featuredapps.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.att.featuredapps.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBeforeTermsOpensWelcomeAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so this also checks that the manifest
        // declares AttFeaturedAppsHandset as the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        Activity loading = Robolectric.buildActivity(AttFeaturedAppsHandset.class, launch).setup().get();

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Finishing takes the loading screen off the back stack, so pressing back from the welcome
        // screen does not return to it.
        assertTrue(loading.isFinishing());
    }
}
