/*
 * Drives a home-screen widget that cycles through promotion rows read from a content provider,
 * showing each row's image for that row's own number of seconds. All state is static and shared: a
 * position list sized to the row count, an iterator over it, a bitmap cache and a Handler.
 * onReceive renders the current row through setImageOn and posts a delayed message. The handler
 * then advances the iterator and broadcasts ACTION_WIDGET_UPDATE, and onReceive, on that action,
 * schedules the next step. The flip buttons move the iterator directly, onUpdate resets the shared
 * state, and until the EULA is accepted only a welcome image is shown.
 */
package com.att.featuredapps.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.att.featuredapps.AlarmService;
import com.att.featuredapps.Metrics;
import com.att.featuredapps.PromoApplication;
import com.att.featuredapps.handset.AttFeaturedAppsHandset;
import com.att.featuredapps.handset.R;
import com.att.featuredapps.providers.Columns;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Base widget that flips through the promotions.
 */
public abstract class BaseWidget extends AppWidgetProvider {
    /**
     * Logging tag.
     */
    private static final String sTag = BaseWidget.class.getName();

    /**
     * When false, handleMessage neither advances nor broadcasts, and an ACTION_WIDGET_UPDATE no
     * longer reschedules the timer; flip actions still post a delayed message.
     */
    public static boolean keepWidgetProviderRunning = true;

    /**
     * Handler that updates the promo images in the widget.
     */
    private static WidgetUpdateHandler mHandler;

    /**
     * Row count of the current promotion set, written by setImageOn each time a promotion is
     * shown.
     */
    public static int PROMOTION_COUNT = 0;

    /**
     * Used to keep track of the current positions in the promotion table.
     */
    private static PositionCollection sPosition = new PositionCollection();

    /**
     * Used to iterate through the positions.
     */
    private static PositionIterator sIterator;

    /**
     * Cache of decoded promotion images, keyed by file path.
     */
    private static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * Orientation last laid out in the onReceive branch where the EULA is accepted but the
     * first-run cache id is empty; it starts at 0, so the first defined orientation seen there
     * triggers a layout.
     */
    private static int currentOrientation;

    /**
     * Layout resource used as the root RemoteViews of every update.
     */
    public abstract int getLayoutId();

    /**
     * Timer for automatic flipping: onReceive posts message 0 with a delay of the promotion's
     * slice, and each delivery advances one position and asks for a redraw. The implicit
     * no-argument Handler constructor binds it to the looper of the thread that creates it.
     */
    static class WidgetUpdateHandler extends Handler {

        private Context mContext;
        /**
         * Used to check EULA acceptance at the moment the message is handled, not when it was
         * posted.
         */
        private PromoApplication mApplication;

        public WidgetUpdateHandler(Context context) {
            mContext = context;
            mApplication = (PromoApplication) context.getApplicationContext();

        }

        @Override
        public void handleMessage(Message msg) {
            // The position advances only once the EULA is accepted and an iterator exists; the
            // broadcast is sent either way so the widget still redraws.
            if (keepWidgetProviderRunning) {
                if (mApplication.hasEulaBeenAccepted()) {
                    if (null != sIterator) {
                        sIterator.next();
                    }
                }
                Intent i = new Intent(PromoApplication.ACTION_WIDGET_UPDATE);
                mContext.sendBroadcast(i);
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Container class for promotion data.
     */
    private static class Holder {
        /**
         * Filename of promotion image.
         */
        String bitmapUri;
        /**
         * Number of promotions in the database.
         */
        int count;

        /**
         * Seconds the promotion stays on screen; onReceive multiplies it by 1000 for the Handler
         * delay.
         */
        int slice;

        /**
         * Id and title are passed to Metrics when the promotion is shown.
         */
        String promoId;
        String title;
    }

    /**
     * Provider class used as the explicit target of the flip broadcasts and as the ComponentName
     * passed to updateAppWidget.
     */
    public abstract Class getImplementation();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        Log.d("onUpdate", "Updating provider: " + appWidgetIds.length);

        // Dropping the cache, the positions and the iterator makes the next onReceive start again
        // at the first row and decode the images again.
        cache.clear();

        sPosition.clear();
        sIterator = null;

        PromoApplication application = (PromoApplication) context.getApplicationContext();

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

        if (application.hasEulaBeenAccepted()) {
            final long interval = (long) (Math.random() * 24 * 60 * 60 * 1000); // random interval of up to 24 hours in milliseconds
            Log.d(sTag, "Setting the schedule time: " + interval);
            // The interval is stored twice, as an absolute next-update time and as the period;
            // e.g. Math.random() of 0.5 gives 43,200,000 ms, which is 12 hours.
            application.setNextPackageUpdateTime(System.currentTimeMillis() + interval);
            application.setPackageUpdateInterval(interval);
            PendingIntent alarmSender = PendingIntent.getService(context, 0, new Intent(context, AlarmService.class), 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // An elapsed-realtime trigger of 0 is already in the past, so AlarmService starts at
            // once and then once per interval, waking the device.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, interval, alarmSender);
        } else {
            // Before the EULA is accepted only the welcome image is shown, so both flip buttons
            // are hidden.
            views.setViewVisibility(R.id.flipper_left_btn, View.GONE);
            views.setViewVisibility(R.id.flipper_right_btn, View.GONE);
        }

        Intent i = new Intent(context, WidgetViewUpdaterService.class);
        context.startService(i);

        Intent flipRightIntent = new Intent(context, this.getImplementation());
        flipRightIntent.setAction("FLIP_RIGHT");
        // Both flip PendingIntents use request code 0; their different actions keep them distinct,
        // so each button delivers its own action to onReceive.
        PendingIntent flipRightPendingIntent = PendingIntent.getBroadcast(context, 0, flipRightIntent, 0);
        views.setOnClickPendingIntent(R.id.flipper_right_btn, flipRightPendingIntent);

        Intent flipLeftIntent = new Intent(context, this.getImplementation());
        flipLeftIntent.setAction("FLIP_LEFT");
        PendingIntent flipLeftPendingIntent = PendingIntent.getBroadcast(context, 0, flipLeftIntent, 0);
        views.setOnClickPendingIntent(R.id.flipper_left_btn, flipLeftPendingIntent);

        if (application.hasEulaBeenAccepted()) {
            animateImageChange(views, context, application);
        } else {
            forceLayoutOfWelcomeImage(views, context);
        }

        // Launch the app
        Intent callingIntent = new Intent(Intent.ACTION_VIEW);
        callingIntent.setClass(context, AttFeaturedAppsHandset.class);
        PendingIntent pa = PendingIntent.getActivity(context, 0, callingIntent, 0);
        views.setOnClickPendingIntent(R.id.promotion_flipper_top, pa);

        ComponentName componentName = new ComponentName(context, this.getImplementation());
        // Updating by ComponentName applies the same views to every placed instance of this
        // provider.
        appWidgetManager.updateAppWidget(componentName, views);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget actions to onUpdate, onEnabled, onDisabled
        // and onDeleted first, so after an update broadcast sIterator is already null here and is
        // rebuilt just below.
        super.onReceive(context, intent);
        PromoApplication application = (PromoApplication) context.getApplicationContext();
        Log.d("onReceive", "Updating provider: " + intent.getAction());

        // Seconds to wait before the next automatic flip; it stays -1 until setImageOn succeeds.
        long slice = -1;

        String action = intent.getAction();

        if (null == mHandler) {
            mHandler = new WidgetUpdateHandler(context);
        }

        // The iterator is dropped by onUpdate and by every PositionCollection.add, so it is
        // rebuilt lazily here at position 0.
        if (null == sIterator) {
            sIterator = (PositionIterator) sPosition.iterator();
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), this.getLayoutId());

        Intent flipRightIntent = new Intent(context, this.getImplementation());
        flipRightIntent.setAction("FLIP_RIGHT");
        PendingIntent flipRightPendingIntent = PendingIntent.getBroadcast(context, 0, flipRightIntent, 0);
        views.setOnClickPendingIntent(R.id.flipper_right_btn, flipRightPendingIntent);

        Intent flipLeftIntent = new Intent(context, this.getImplementation());
        flipLeftIntent.setAction("FLIP_LEFT");
        PendingIntent flipLeftPendingIntent = PendingIntent.getBroadcast(context, 0, flipLeftIntent, 0);
        views.setOnClickPendingIntent(R.id.flipper_left_btn, flipLeftPendingIntent);

        // Flipping is enabled only when the EULA is accepted and a first-run cache id is set.
        if (application.hasEulaBeenAccepted() && !"".equals(application.getFirstRunCacheId())) {
            views.setViewVisibility(R.id.flipper_left_btn, View.VISIBLE);
            views.setViewVisibility(R.id.flipper_right_btn, View.VISIBLE);

            if (action != null && action.startsWith("FLIP_")) {
                // In the case of a flip we keep track of some things
                mHandler.removeMessages(0);
                // The pending timer was removed from the old handler just above; messages belong
                // to the handler that posted them, so replacing the handler first would leave the
                // old timer to fire.
                mHandler = new WidgetUpdateHandler(context);
                // Going to swap to next query
                if ("FLIP_LEFT".equals(action)) {
                    // FLIP_LEFT steps back and FLIP_RIGHT steps forward, both wrapping at the ends
                    // of the position list.
                    sIterator.previous();
                } else if ("FLIP_RIGHT".equals(action)) {
                    sIterator.next();
                }
            }
            animateImageChange(views, context, application);
        } else if (!application.hasEulaBeenAccepted()) {
            forceLayoutOfWelcomeImage(views, context);
        } else {
            Configuration config = context.getResources().getConfiguration();
            // With the EULA accepted but no first-run cache id, the frame is rebuilt only when the
            // orientation has changed since the last rebuild.
            if (config.orientation != currentOrientation) {
                currentOrientation = config.orientation;
                animateImageChange(views, context, application);
            }

        }

        // Launch the app
        Intent callingIntent = new Intent(Intent.ACTION_VIEW);
        callingIntent.setClass(context, AttFeaturedAppsHandset.class);
        PendingIntent pa = PendingIntent.getActivity(context, 0, callingIntent, 0);
        views.setOnClickPendingIntent(R.id.promotion_flipper_top, pa);

        if (application.hasEulaBeenAccepted()) {
            try {
                // On success the loading indicator is hidden and the views are pushed; a result of
                // -1 means no row or no bitmap, and nothing is pushed.
                slice = setImageOn(views, application, context);
                if (slice != -1) {
                    views.setViewVisibility(R.id.promotion_loading, View.INVISIBLE);
                    ComponentName componentName = new ComponentName(context, this.getImplementation());
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    appWidgetManager.updateAppWidget(componentName, views);
                } else {
                    // Set to default
                    if (null == sIterator) {
                        sIterator = (PositionIterator) sPosition.iterator();
                    }
                    // After a failure the iterator restarts at the first row and the next attempt
                    // comes 10 seconds later.
                    sIterator.currentPosition = 0;
                    slice = 10;
                }
            } catch (Exception e) {
                // Set to default
                if (null == sIterator) {
                    sIterator = (PositionIterator) sPosition.iterator();
                }
                sIterator.currentPosition = 0;
                slice = 10;
            }
            // Any pending timer is cancelled here, so the one scheduled below replaces it instead
            // of running beside it.
            mHandler.removeMessages(0);

            // Only ACTION_WIDGET_UPDATE while running, and the flip actions, reschedule; any other
            // action, such as a standard update, leaves the timer cancelled. E.g. a slice of 8
            // gives an 8000 ms delay, and the failure default of 10 gives 10000 ms.
            if (keepWidgetProviderRunning && PromoApplication.ACTION_WIDGET_UPDATE.equals(action)) {
                mHandler = new WidgetUpdateHandler(context);
                // Request will come into this receiver again to flip the promotion
                // We set a timed event here to schedule it
                mHandler.sendEmptyMessageDelayed(0, slice * 1000);
            } else if (action != null && action.startsWith("FLIP_")) {
                mHandler.sendEmptyMessageDelayed(0, slice * 1000);
            }
        } else {
            // Before EULA acceptance the welcome layout is pushed and no timer is scheduled.
            ComponentName componentName = new ComponentName(context, this.getImplementation());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(componentName, views);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(sTag, "onEnabled");
        // Enabling the provider starts WidgetViewUpdaterService, as onUpdate also does.
        Intent i = new Intent(context, WidgetViewUpdaterService.class);
        context.startService(i);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(sTag, "onDisabled");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(sTag, "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Returns null for an empty file name, "" when no row exists at the iterator's current index
     * or the query fails, and otherwise that row's id column. The index used is currentPosition,
     * which matches getCurrent() because the positions hold 0..n-1.
     */
    private static String getId(Context context, String fileName) {
        String id = null;
        if (TextUtils.isEmpty(fileName)) {
            id = null;
        } else {
            id = "";
            Cursor c = null;
            try {
                // We pull the data and then turn it into an entry we can
                // manage.
                c = context.getContentResolver().query(Columns.Promotion.CONTENT_URI, null,
                        "cache_id=" + fileName, null, null);

                if (c.getCount() > 0) {
                    if (sIterator != null && c.moveToPosition(sIterator.currentPosition)) {
                        id = c.getString(c.getColumnIndexOrThrow("id"));
                    }
                }
            } catch (Exception e) {
                // Unable to load content.
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return id;
    }

    /**
     * Returns the number of promotion rows for the cache id, or 0 on failure, and resizes the
     * position list to match. E.g. 3 rows with an empty list fill it with 0, 1, 2; each add clears
     * sIterator, so the next onReceive starts again at the first row.
     */
    private static int getCount(Context context, String fileName) {
        Cursor c = null;
        try {
            // We pull the data and then turn it into an entry we can manage.
            c = context.getContentResolver().query(Columns.Promotion.CONTENT_URI, null,
                    "cache_id=" + fileName, null, null);

            // The list is rebuilt only when its size differs, so a stable row count keeps the
            // current position.
            if (c.getCount() != sPosition.mIntegers.size()) {
                sPosition.clear();
                for (int i = 0; i < c.getCount(); i++) {
                    sPosition.add(i);
                }
            }
            return c.getCount();
        } catch (Exception e) {
            // Unable to load content.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Null for an empty file name, when no row exists at the current position, or when the row
     * can't be read.
     */
    private static Holder getPromoData(Context context, String fileName) {
        Holder holder = null;
        if (TextUtils.isEmpty(fileName)) {
            holder = null;
        } else {
            holder = new Holder();
            Cursor c = null;
            try {
                // We pull the data and then turn it into an entry we can
                // manage.
                c = context.getContentResolver().query(Columns.Promotion.CONTENT_URI, null,
                        "cache_id=" + fileName, null, null);

                // getCurrent() returns the stored position value, which equals the row index
                // because the positions hold 0..n-1; an empty list gives 0, which reads the first
                // row.
                if (c.moveToPosition(sIterator.getCurrent())) {
                    holder.bitmapUri = c.getString(c.getColumnIndexOrThrow("bitmap_uri"));
                    holder.count = c.getCount();
                    holder.slice = c.getInt(c.getColumnIndexOrThrow("slice"));
                    holder.promoId = c.getString(c.getColumnIndexOrThrow("id"));
                    holder.title = c.getString(c.getColumnIndexOrThrow("title"));
                } else {
                    holder = null;
                    // An index past the last row, for example after rows were removed, resets the
                    // iterator to the first row.
                    sIterator.currentPosition = 0;
                }

            } catch (Exception e) {
                // Unable to load content, so there is no promotion to show.
                holder = null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return holder;
    }

    /**
     * Replaces the child of the image frame with a fresh widget_image layout that shows the
     * bundled welcome drawable, opens the main activity when tapped, and hides the loading
     * indicator.
     */
    private static void forceLayoutOfWelcomeImage(RemoteViews views, Context context) {
        Log.d(sTag, "force layout of welcome image");
        views.removeAllViews(R.id.promotion_image_frame);
        // Set the promotion image
        RemoteViews imageViews = new RemoteViews(context.getPackageName(), R.layout.widget_image);
        views.addView(R.id.promotion_image_frame, imageViews);

        views.setViewVisibility(R.id.flipper_promotion_icon, View.VISIBLE);

        views.setImageViewResource(R.id.flipper_promotion_icon, R.drawable.welcome);
        // Set the click intent for going to the expanded view
        Intent callingIntent = new Intent(Intent.ACTION_VIEW);
        callingIntent.setClass(context, AttFeaturedAppsHandset.class);
        PendingIntent pa = PendingIntent.getActivity(context, 0, callingIntent, 0);
        views.setOnClickPendingIntent(R.id.flipper_promotion_icon, pa);

        views.setViewVisibility(R.id.promotion_loading, View.INVISIBLE);

    }

    /**
     * Rebuilds the image frame with a fresh widget_image child and sets its click target; in
     * onReceive the bitmap is then set on the same views by setImageOn.
     */
    private static void animateImageChange(RemoteViews views, Context context,
            PromoApplication application) {
        Log.d(sTag, "animateChange");
        views.removeAllViews(R.id.promotion_image_frame);
        // Animate the image change
        RemoteViews imageViews = new RemoteViews(context.getPackageName(), R.layout.widget_image);
        views.addView(R.id.promotion_image_frame, imageViews);
        // Set the click intent for going to the expanded view
        Intent promotionIntent = new Intent(context, AttFeaturedAppsHandset.class);

        // Source cache id: the welcome set on first start, otherwise the widget set once the first
        // promotion has expired, or else the first-run set. setImageOn repeats this choice, so
        // both read the same rows.
        String iconFileName = application.hasFirstPromotionExpired() ? application
                .getWidgetCacheId()
                : application.getFirstRunCacheId();

        if (application.isFirstStart()) {
            iconFileName = application.getWelcomeCacheId();
        }

        views.setViewVisibility(R.id.flipper_promotion_icon, View.VISIBLE);

        String id = getId(context, iconFileName);

        if (id != null && !"".equals(id)) {
            // The action carries the promotion id, and it also makes each promotion's
            // PendingIntent distinct from the others.
            promotionIntent.setAction("PROMOTION_WIDGET:" + id);
            PendingIntent pa = PendingIntent.getActivity(context, 0, promotionIntent, 0);
            views.setOnClickPendingIntent(R.id.flipper_promotion_icon, pa);
        } else {
            // Default if the ID is not available.
            Intent callingIntent = new Intent(Intent.ACTION_VIEW);
            callingIntent.setClass(context, AttFeaturedAppsHandset.class);
            PendingIntent pa = PendingIntent.getActivity(context, 0, callingIntent, 0);
            views.setOnClickPendingIntent(R.id.flipper_promotion_icon, pa);
        }
    }

    /**
     * Shows the promotion at the iterator's position: it loads the row, refreshes the row count,
     * records a metric and sets the decoded bitmap. Returns the row's slice in seconds, or -1 when
     * there is no row or the image cannot be decoded.
     */
    private long setImageOn(RemoteViews views, PromoApplication application, Context context)
            throws Exception {
        String iconFileName = application.hasFirstPromotionExpired() ? application
                .getWidgetCacheId()
                : application.getFirstRunCacheId();

        if (application.isFirstStart()) {
            iconFileName = application.getWelcomeCacheId();
        }

        Holder holder = getPromoData(context, iconFileName);

        if (holder != null) {

            // Called after getPromoData has used the iterator, because a change in count rebuilds
            // the positions and drops sIterator.
            holder.count = getCount(context, iconFileName);

            // A metrics failure is ignored, so it cannot stop the image from being shown.
            try {
                Metrics.increment(Metrics.METRIC_WIDGET_PRINT_COUNT, holder.promoId, holder.title, null);
            } catch (Exception e) {
            }

            String uri = holder.bitmapUri;
            PROMOTION_COUNT = holder.count;
            long slice = holder.slice;
            // Decoded bitmaps are reused by path; an entry that has been recycled is decoded
            // again.
            Bitmap bm = cache.get(uri);
            if (null == bm || bm.isRecycled()) {
                try {
                    bm = BitmapFactory.decodeFile(uri);
                    // A missing or unreadable file gives null: it is not cached, and -1 makes the
                    // caller retry in 10 seconds.
                    if (null == bm) {
                        return -1;
                    }
                    cache.put(uri, bm);
                } catch (OutOfMemoryError error) {
                    // On OutOfMemoryError every cached bitmap is recycled and the cache is emptied
                    // to release memory, and this attempt gives up with -1.
                    for (Bitmap bit : cache.values()) {
                        bit.recycle();
                    }
                    cache.clear();
                    return -1;
                } catch (Exception e) {
                    Log.w(sTag, "Promo icon invalid");
                    return -1;
                }
            }

            views.setImageViewBitmap(R.id.flipper_promotion_icon, bm);

            return slice;
        }

        return -1;
    }

    /**
     * Ordered list of row indices 0..n-1, filled by getCount; its iterator shares the same Vector,
     * so an existing iterator sees any change to it.
     */
    private static class PositionCollection implements Iterable<Integer> {
        private final Vector<Integer> mIntegers = new Vector<Integer>();

        public PositionCollection() {
        }

        /**
         * Clears the collection.
         */
        public void clear() {
            mIntegers.clear();
        }

        /**
         * Adds a new value to the collection.
         * 
         * @param integer
         *            the value to add
         */
        public void add(Integer integer) {
            this.mIntegers.add(integer);
            // Any change in size invalidates the shared iterator, so onReceive builds a new one at
            // position 0.
            sIterator = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<Integer> iterator() {
            return new PositionIterator(mIntegers);
        }
    }

    /**
     * Cyclic cursor over the position list: next and previous wrap around at both ends, while an
     * empty list leaves the position unchanged and yields 0.
     */
    private static class PositionIterator implements Iterator<Integer> {
        /**
         * Index into mIntegers; onReceive and getPromoData set it back to 0 directly after
         * failures.
         */
        private int currentPosition = 0;
        private final Vector<Integer> mIntegers;

        protected PositionIterator(Vector<Integer> integers) {
            mIntegers = integers;
        }

        @Override
        public boolean hasNext() {
            return currentPosition < mIntegers.size();
        }

        // will not go below 0
        public Integer previous() {
            if (mIntegers.size() == 0) {
                return 0;
            }
            if (currentPosition == 0) {
                // E.g. with 3 positions, previous from 0 moves to 2.
                currentPosition = mIntegers.size() - 1;
            } else {
                currentPosition = currentPosition - 1;
            }
            return mIntegers.elementAt(currentPosition);
        }

        public Integer getCurrent() {
            if (mIntegers.size() == 0) {
                return 0;
            }
            return mIntegers.elementAt(currentPosition);
        }

        @Override
        public Integer next() {
            if (mIntegers.size() == 0) {
                return 0;
            }
            // E.g. with 3 positions, next from 2 gives (2 + 1) % 3 = 0.
            currentPosition = (currentPosition + 1) % mIntegers.size();
            return mIntegers.elementAt(currentPosition);
        }

        @Override
        public void remove() {
        }

    }

}
