/*
 * Robolectric tests of the welcome, terms and About activities of the handset build. They click
 * the real buttons, then check the stored terms state, the next activity each screen starts,
 * whether the screen finishes, and the broadcasts sent. Offline behavior is produced by removing
 * the active network from the shadow ConnectivityManager. The About checks read each TextView
 * inside about_items in order.
 */
package com.att.featuredapps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.handset.AttFeaturedAppsHandset;
import com.att.featuredapps.handset.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The welcome, terms and About screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private PromoApplication mApplication;

    @Before
    public void setUp() {
        mApplication = (PromoApplication) RuntimeEnvironment.getApplication();
    }

    private static String started(Activity activity) {
        // Takes the next started intent off the shadow's queue, so each call sees a later start.
        // It fails with a NullPointerException if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void acceptRecordsTheTermsAndOpensTheLoadingScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Accepting while online records acceptance, leaves the declined flag unset, starts
        // AttFeaturedAppsHandset and finishes the welcome screen.
        welcome.findViewById(R.id.welcome_eula_btn).performClick();
        assertTrue(mApplication.hasEulaBeenAccepted());
        assertFalse(mApplication.hasEulaBeenDeclined());
        assertEquals(AttFeaturedAppsHandset.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void acceptOfflineOffersRetryAndCancel() {
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, accepting does not record the terms and shows the network
        // error dialog instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_eula_btn).performClick();
        assertFalse(mApplication.hasEulaBeenAccepted());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.network_error_message), shadowOf(dialog).getMessage());
        // The positive button retries by starting WelcomeActivity again and finishing this one.
        // Idling runs any work the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());

        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        again.findViewById(R.id.welcome_eula_btn).performClick();
        // On a second welcome screen, the negative button just finishes that screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void declineAndBackCloseWithoutAccepting() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_decline_btn).performClick();
        assertTrue(welcome.isFinishing());
        assertFalse(mApplication.hasEulaBeenAccepted());

        WelcomeActivity back = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Back finishes the screen, and its first broadcast is INTENT_CLOSE_APPLICATION.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(PromoApplication.INTENT_CLOSE_APPLICATION,
                shadowOf(mApplication).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void agreementAndEulaLinksOpenTheTermsViewer() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome agreement link and About's EULA link both open EulaActivity.
        welcome.findViewById(R.id.agreement_link).performClick();
        assertEquals(EulaActivity.class.getName(), started(welcome));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.eula_link).performClick();
        assertEquals(EulaActivity.class.getName(), started(about));

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        WebView webView = (WebView) eula.findViewById(R.id.webview);
        // The terms come from the bundled asset eula.html.
        assertEquals("file:///android_asset/eula.html", shadowOf(webView).getLastLoadedUrl());
        eula.findViewById(R.id.eula_done_btn).performClick();
        assertTrue(eula.isFinishing());
        // Done finishes the viewer with slide_out_down as the enter animation of the pending
        // transition.
        assertEquals(R.anim.slide_out_down, shadowOf(eula).getPendingTransitionEnterAnimationResourceId());
    }

    private static List<String> lines(AboutActivity about) {
        // Each child of about_items is read as a TextView, one line of text per child.
        LinearLayout items = (LinearLayout) about.findViewById(R.id.about_items);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            lines.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    @Test
    public void aboutListsVersionTermsPackageAndUpdateTimes() {
        // The update times are private to the app, as targets from Android 7 on require.
        mApplication.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        // A fresh state gives exactly four lines: the version, the build number, terms accepted
        // No, and the bundled default phone package. No time lines appear before a download.
        List<String> lines = lines(Robolectric.buildActivity(AboutActivity.class).setup().get());
        assertEquals("Application Version: 1.0", lines.get(0));
        assertEquals("Build Number: 1", lines.get(1));
        assertEquals("EULA accepted: No", lines.get(2));
        assertEquals("Promotion Package: res/xml/default_phone_package.xml", lines.get(3));
        assertEquals(4, lines.size());

        mApplication.acceptTerms();
        mApplication.setPromotionPackageLocation("/promo/1/primary.xml");
        mApplication.setDateOfLatestPromotionPackage(2000);
        // Setting a package date and a next check one minute ahead adds Last Download Time and
        // Next Update Check as the fifth and sixth lines. The package line now shows the stored
        // location.
        mApplication.setNextPackageUpdateTime(System.currentTimeMillis() + 60000);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        lines = lines(about);
        assertEquals("EULA accepted: Yes", lines.get(2));
        assertEquals("Promotion Package: /promo/1/primary.xml", lines.get(3));
        assertTrue(lines.get(4).startsWith("Last Download Time: "));
        assertTrue(lines.get(5).startsWith("Next Update Check: "));
        TextView line = (TextView) ((LinearLayout) about.findViewById(R.id.about_items)).getChildAt(0);
        // The lines are drawn in the dark colour resource.
        assertEquals(about.getResources().getColor(R.color.dark), line.getCurrentTextColor());

        // The done button just finishes the About screen.
        about.findViewById(R.id.about_done_btn).performClick();
        assertTrue(about.isFinishing());
    }
}
