package com.att.featuredapps.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.att.featuredapps.PromoApplication;

/**
 * Started by the widget; asks the widget providers to show the current promotion, which starts
 * their timed rotation.
 */
public class WidgetViewUpdaterService extends Service {

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcast(new Intent(PromoApplication.ACTION_WIDGET_UPDATE));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
