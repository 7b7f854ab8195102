package com.att.featuredapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.att.featuredapps.handset.R;
import com.att.featuredapps.model.AppInfo;

import java.util.ArrayList;

/**
 * Custom list adapter for the page that displays a list of applications
 * associated with a given promotion.
 */
public class AppInfoAdapter extends ArrayAdapter<AppInfo> {

    /**
     * Class name used as the log tag for icon decode warnings.
     */
    private static final String sTag = AppInfoAdapter.class.getName();
    private Context mContext;
    private ArrayList<AppInfo> mApps;
    /**
     * Positions that have already played their slide-in. mCachedAnimations grows alongside it, and
     * both are emptied only by resetClickStates().
     */
    private ArrayList<Integer> mCachedPositions;
    private ArrayList<Animation> mCachedAnimations;
    /**
     * Set by the caller. Used only to find the last icon, and only when there are more than two
     * apps.
     */
    public int mAppCount;
    private boolean enableClick;
    private boolean mIsActive;
    public boolean mDisableClick;
    public View mView;

    private Handler clickHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Construct the AppInfoAdapter <code>context</code> - the context the list
     * adapted will request data from <code>mApps</code> - an ArrayList of
     * type AppInfo that holds the apps associated with a given promotion
     */
    public AppInfoAdapter(Context context, ArrayList<AppInfo> apps) {
        // Resource id 0 is never inflated because getView below builds its own ImageView.
        super(context, 0, apps);
        mContext = context;
        mApps = apps;
        mCachedPositions = new ArrayList<Integer>();
        mCachedAnimations = new ArrayList<Animation>();
    }

    /**
     * Resets the press and click states and the cached slide-in animations.
     */
    public void resetClickStates() {
        mIsActive = false;
        enableClick = false;
        mCachedPositions.clear();
        mCachedAnimations.clear();
    }

    @Override
    /**
     * This method returns a customized view of the list.  In this case, it is an image view.
     */
    public View getView(int position, View convertView, final ViewGroup parent) {
        if(position > mApps.size()) {
            return convertView;
        }

        final AppInfo info = getItem(position);

        // A new image view is created for every position
        ImageView appView;

        // This is the icon we display
        Bitmap bitmap;

        appView = new ImageView(mContext);
        // Holds the position until the first touch replaces it with the press down time (a Long).
        appView.setTag(new Integer(position));

        try {
            // A null or undecodable image leaves the view blank. An OutOfMemoryError is swallowed
            // silently, and other exceptions only log a warning.
            bitmap = BitmapFactory.decodeByteArray(info.image, 0, info.image.length);
            appView.setImageBitmap(bitmap);
        }
        catch (OutOfMemoryError e) {
        } // Catch invalid image exception
        catch (Exception exception) {
            Log.w(sTag, "Promo icon invalid");
        }

        // Even positions slide in from the left and odd ones from the right, so position 3 uses
        // slide_in_right.
        final Animation animation = AnimationUtils.loadAnimation(mContext,
                position % 2 == 0 ? android.R.anim.slide_in_left : R.anim.slide_in_right);
        animation.setRepeatCount(0);

        // Each position slides in only the first time it is shown
        if (!mCachedPositions.contains(position)) {
            // After resetClickStates() every position is new again and slides in on its next
            // getView.
            mCachedPositions.add(position);
            mCachedAnimations.add(animation);
            appView.setAnimation(animation);
        }

        // Format the view along with passing in the intent for click event
        appView.setFocusableInTouchMode(true);

        // With mAppCount 5, only position 4 is last. With 2 or fewer apps no icon gets the extra
        // 100 px bottom padding.
        final boolean isLast = mAppCount - 1 == position && mAppCount > 2;
        if (isLast) {
            appView.setPadding(0, 0, 0, 100);
        }

        // The adapter's context must be an Activity, otherwise this cast throws.
        final Activity activity = (Activity) mContext;

        appView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(final View v, MotionEvent event) {

                v.requestFocus();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // One field shared by all icons. It always holds the most recently pressed
                        // view.
                        mView = v;
                        // Touches in the bottom padding of the last icon are ignored
                        boolean eligiblePress = false;
                        if (isLast) {
                            // On the last icon, only touches above its bottom padding start a
                            // press.
                            if (event.getY() < v.getHeight() - v.getPaddingBottom()) {
                                eligiblePress = true;
                            }
                        } else {
                            eligiblePress = true;
                        }
                        if (!eligiblePress) {
                            return true;
                        }

                        mIsActive = true;
                        v.setTag(new Long(event.getDownTime()));
                        enableClick = false;

                        // The enlarge effect starts 10 ms after the press, and only if no release
                        // or cancel cleared mIsActive first. Only then does a later release count
                        // as a click.
                        clickHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsActive) {
                                    mView.requestFocus();
                                    // Grows width 1.0 to 1.05 and height 0.95 to 1.05 around the
                                    // centre, and stays enlarged until cleared.
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.05f,
                                            0.95f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF,
                                            .5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setFillAfter(true);
                                    scaleAnimation.setDuration(200);
                                    mView.startAnimation(scaleAnimation);
                                    enableClick = true;
                                } else {
                                    enableClick = false;
                                }
                            }
                        }, 10);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // A release falls through to the click handling below.
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancel, such as the list taking the touch over for a scroll, opens
                        // nothing and just drops the press.
                        if (mView != null) {
                            mView.clearAnimation();
                        }
                        mIsActive = false;
                        enableClick = false;
                        return true;
                    default:
                        return true;
                }

                mIsActive = false;
                // No click unless the press effect was started, so a release within 10 ms of the
                // press does nothing.
                if (!enableClick || mView == null || mView.getAnimation() == null || !mView.getAnimation().hasStarted() ) {
                    v.clearAnimation();
                    return true;
                }

                // A short 2% shrink on release.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f);
                scaleAnimation .setFillAfter(false);
                scaleAnimation.setDuration(150);
                v.startAnimation(scaleAnimation);

                String uri = info.uri;
                // A null uri opens nothing, but the click is still counted below.
                if (uri != null) {
                    // Set up the intent with the application URI
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivityForResult(intent, 0);
                    activity.overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
                // Increment promotion and app Ids metrics
                Metrics.increment(
                        Metrics.METRIC_RELATED_APP_ID_CLICK_COUNT,
                        info.promotionInfo.id,
                        info.id,
                        info.promotionInfo.category,
                        info.category,
                        info.promotionInfo.title,
                        info.title
                );

                // This also clears the slide-in cache, so every icon animates again when next
                // shown.
                resetClickStates();
                v.clearAnimation();
                return true;
            }
        });

        return appView;
    }
}
