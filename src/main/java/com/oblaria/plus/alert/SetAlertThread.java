/*
 * Records one alert on whatever thread executes it. It schedules a wake-up broadcast to
 * AlertReceiver three seconds after run starts, then stores the alert's details through
 * InternalDataSource.
 */
package com.oblaria.plus.alert;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.oblaria.plus.database.InternalDataSource;

import java.util.Calendar;

public class SetAlertThread implements Runnable {

    Context mContext;
    String agency, stopId, selectedBus, lat, lng;
    /**
     * Stays null unless the eight-argument constructor sets it, and setAlerts then receives that
     * null.
     */
    String finalAlertTime;
    int selectedTime;

    public SetAlertThread(Context context, String agency, String stopId, String routeId, String lat, String lng, int alertDelay) {
        mContext = context;
        this.agency = agency;
        this.stopId = stopId;
        selectedBus = routeId;
        this.lat = lat;
        this.lng = lng;
        selectedTime = alertDelay;
    }

    public SetAlertThread(Context context, String agency, String stopId, String routeId, String lat, String lng, int alertDelay, String alertTime) {
        mContext = context;
        this.agency = agency;
        this.stopId = stopId;
        selectedBus = routeId;
        this.lat = lat;
        this.lng = lng;
        selectedTime = alertDelay;
        finalAlertTime = alertTime;
    }

    /**
     * Callers passing an Activity bind to this overload because it is the more specific type; it
     * stores the same fields as the Context version.
     */
    public SetAlertThread(Activity context, String agency, String stopId, String routeId, String lat, String lng, int alertDelay) {
        mContext = context;
        this.agency = agency;
        this.stopId = stopId;
        selectedBus = routeId;
        this.lat = lat;
        this.lng = lng;
        selectedTime = alertDelay;
    }

    @Override
    public void run() {

        Calendar calendar = Calendar.getInstance();
        // The alarm time is always three seconds ahead, independent of selectedTime, which is only
        // written to storage.
        calendar.add(Calendar.SECOND, 3);

        Intent intent = new Intent(mContext, AlertReceiver.class);
        // Request code 0 with the same intent yields an equal PendingIntent on every run, and
        // AlarmManager.set replaces an alarm with an equal PendingIntent, so only the latest
        // schedule stays pending.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        // Opened, written and closed in this order on each run; setAlerts has to come between open
        // and close.
        InternalDataSource cd = new InternalDataSource(mContext);
        cd.open();
        cd.setAlerts(agency, stopId, selectedBus, lat, lng, selectedTime, finalAlertTime);
        cd.close();


    }
}
