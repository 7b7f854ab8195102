/*
 * Asks the application to pull a promotion update on each start command, logs any exception it
 * throws instead of letting it escape, then stops itself for that start id and returns
 * START_NOT_STICKY so a killed service is not recreated.
 */
package com.att.featuredapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by the alarm that the widget schedules; each start pulls a promotion update.
 */
public class AlarmService extends Service {

    private static final String sTag = AlarmService.class.getName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ((PromoApplication) getApplication()).pullPromotionUpdate(null);
        } catch (Exception e) {
            Log.w(sTag, "Promotion update failed", e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
