package com.oblaria.plus.alert;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.oblaria.plus.database.InternalDataSource;

import java.util.Calendar;

/**
 * Schedules the alert broadcast and stores the alert record. It runs on whichever thread executes
 * it; the dialogs post it to a UI-thread handler.
 */
public class SetAlertThread implements Runnable {

    Context mContext;
    String agent, stopId2, selectedBus, latt, lng;
    String finalAlertTime;
    int selectedTime;

    public SetAlertThread(Context context, String agency, String stopId, String RouteId, String lat, String lang, int alertDelay) {
        mContext = context;
        agent = agency;
        stopId2 = stopId;
        selectedBus = RouteId;
        latt = lat;
        lng = lang;
        selectedTime = alertDelay;
    }

    /**
     * Only this constructor sets finalAlertTime; the others leave it null, and null is what
     * setAlerts receives.
     */
    public SetAlertThread(Context context, String agency, String stopId, String RouteId, String lat, String lang, int alertDelay, String alertTime) {
        mContext = context;
        agent = agency;
        stopId2 = stopId;
        selectedBus = RouteId;
        latt = lat;
        lng = lang;
        selectedTime = alertDelay;
        finalAlertTime = alertTime;
    }

    public SetAlertThread(Activity context, String agency, String stopId, String RouteId, String lat, String lang, int alertDelay) {
        mContext = context;
        agent = agency;
        stopId2 = stopId;
        selectedBus = RouteId;
        latt = lat;
        lng = lang;
        selectedTime = alertDelay;
    }

    @Override
    public void run() {

        Calendar calendar = Calendar.getInstance();
        // The broadcast fires about three seconds from now, whatever selectedTime is; the delay is
        // only stored.
        calendar.add(Calendar.SECOND, 3);

        Intent intent = new Intent(mContext, AlertReceiver.class);
        // The same intent and request code 0 are used every time, so all alerts share one
        // PendingIntent, and a new alarm replaces the pending one instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Uses wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        InternalDataSource cd = new InternalDataSource(mContext);
        // The data source must be opened before the write and is closed right after it.
        cd.open();
        cd.setAlerts(agent, stopId2, selectedBus, latt, lng, selectedTime, finalAlertTime);
        cd.close();


    }
}
