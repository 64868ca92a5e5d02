/*
 * Runs on each alert alarm and reads every stored alert. It removes inactive alerts, and for each
 * active one it starts a background task that works out how many minutes away the bus is. On the
 * main thread, each task then either refreshes an ongoing notification and re-arms the alarm, or
 * removes the alert and opens the dismiss dialog. onReceive keeps the broadcast open with goAsync
 * and counts running checks in checksRunning, so the broadcast finishes only after the last task's
 * onPostExecute. All tasks from one onReceive share the receiver's data source, managers and
 * sender.
 */
package com.oblaria.plus.alert;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.oblaria.plus.MainActivity;
import com.oblaria.plus.R;
import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.model.Alerts;
import com.oblaria.plus.model.BusInfo;
import com.oblaria.plus.util.Log;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class AlertReceiver extends BroadcastReceiver {
   private NotificationCompat.Builder mNotification;
   private NotificationManager nm;

   InternalDataSource cd;
   Context context;
   Intent intent;
   static final int icon = R.drawable.ic_bus_icon;
   AlarmManager am;
   PendingIntent sender;
   /**
    * The %s takes the route when the dismiss dialog text is built.
    */
   String message = "Your bus:%s will be here soon";
   /**
    * sdf reads clock-form arrival times such as "05:45 PM". sdf1 reads stored final times that
    * have no space before the AM/PM marker.
    */
   SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa", Locale.CANADA);
   SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mmaa", Locale.CANADA);

   HashSet<Integer> storedSetNotification = new HashSet<Integer>();

   CharSequence tickerText = "Alert";
   /**
    * The broadcast is kept open until every check started here has ended, so the process is not
    * dropped while a check is still running.
    */
   PendingResult pendingResult;
   /**
    * It is incremented in onReceive and decremented in onPostExecute, both on the main thread, so
    * no locking is needed.
    */
   int checksRunning;

   /**
    * Triggered on every alert alarm; checks each stored alert and either schedules a bus check or removes it.
    */
   @Override
   public void onReceive(Context context, Intent intent) {
      try {
         this.context = context;
         this.intent = intent;
         pendingResult = goAsync();
         cd = new InternalDataSource(context);
         // refreshAlert is static and stays 0 until it is loaded, so the preference is read once
         // per process; its value, "60" by default, is later added as seconds.
         if (MainActivity.refreshAlert == 0) {
            PreferenceManager.setDefaultValues(context, R.xml.preference, false);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            MainActivity.refreshAlert = Integer.parseInt(sp.getString("alert_preference", "60"));
         }

         am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

         // Every rescheduling uses this one PendingIntent, so each am.set replaces the alarm set
         // before it, and a single alarm drives the next check of all alerts.
         sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

         // The alert list is read, and the connection closed, before any task starts.
         cd.open();
         ArrayList<Map<String, String>> arrayList = cd.getAllAlertsList();
         cd.close();

         Log.d("AlertReceiverd", "getAllAlerts: " + arrayList.size());
         for (Map<String, String> alertMap : arrayList) {
            String agency = alertMap.get("agency");
            String stop = alertMap.get("stop");
            String bus = alertMap.get("route");
            String waitTime = alertMap.get("wakeTime");
            String lat = alertMap.get("lat");
            String lng = alertMap.get("lng");
            String finalTime = alertMap.get("finalAlertTime");
            String alertStatus = alertMap.get("status");
            // A non-numeric "_id" throws here and jumps to the catch, which skips the remaining
            // alerts in this run; tasks already started still finish.
            int idDeleteTag = Integer.parseInt(alertMap.get("_id"));

            Log.d("AlertReceiverd", "agency" + agency + "stop:" + stop + " bus:" + bus + " waitime:" + waitTime +
                  " lat:" + lat + " lng:" + lng + " finalTime:" + finalTime + " status:" + alertStatus + " id:" +
                  idDeleteTag);
            Alerts alert = new Alerts(agency, stop, bus, waitTime, lat, lng, finalTime, alertStatus, idDeleteTag);

            // if the alert is active
            if (alertStatus.equals("1")) {
               // The count is raised before execute so that the check after the loop sees this
               // task.
               checksRunning++;
               new BackgroundCheckForBus().execute(alert);
            } else {// remove the alert from the Settings table and then db.
               // Any status other than "1" leads to removal, and the alert id doubles as the
               // notification id.
               removeAlert(idDeleteTag, idDeleteTag);
            }
         }

      } catch (Exception e) { // catching everything just bcoz never want to
         // fail an alarm.
         Log.e("AlertReceiver", "ERROR: There was an error somewhere, but we still received an alarm");
         e.printStackTrace();
      }
      // When no task was started, including after an exception, nothing else will call finish, so
      // it is called here.
      if (checksRunning == 0) {
         pendingResult.finish();
      }
   }

   /**
    * Remove Alert tag from Settings and DB and call notificationManager.cancel
    */
   private void removeAlert(int noticeIndex, Object idDeleteTag) {
      // Cancels the notification posted under the same id, disables the alert and deletes its
      // settings row; Long.parseLong requires a numeric id.
      nm.cancel(noticeIndex);
      cd.openWrite();
      cd.disableAlert(idDeleteTag);
      cd.deleteFromSettings(Long.parseLong(idDeleteTag.toString()));
      cd.close();
   }

   // This is a background job run asynchronously.
   public class BackgroundCheckForBus extends AsyncTask<Alerts, Void, Integer> {
      /**
       * One task checks one alert. doInBackground copies the alert into these fields and returns
       * minutes until the bus, or -1 when no time was found, and onPostExecute reads the same
       * fields.
       */
      private String agency;
      String bus;
      String direction;
      private String lat;
      private String lng;
      String stop;
      int waitTime;
      /**
       * Taken when the task is built in onReceive, this time is the base for the next alarm unless
       * the clock-form branch resets it.
       */
      Calendar currentDate = Calendar.getInstance();
      Calendar calendar = Calendar.getInstance();
      int idTag = 0;
      String finalTime = null;
      boolean busFinalTimeset = false;

      @Override
      protected Integer doInBackground(Alerts... params) {
         idTag = params[0].getIdTag();
         stop = params[0].getStop();
         bus = params[0].getBus();
         agency = params[0].getAgency();
         waitTime = Integer.parseInt(params[0].getWaitTime());
         lat = params[0].getLat();
         lng = params[0].getLng();
         finalTime = params[0].getFinalTime();
         int hrmBusTimeMinusCurrentTime = -1;// initialized with -1 i.e,
         // service not available
         try {
            // A stored final time is put on today's date. While now is not past 17 minutes before
            // it, the task returns that time as minutes past midnight and skips the web lookup.
            // Example: a final time of "06:00PM" at 17:30 gives a cutoff of 17:43, so the task
            // returns 18*60 = 1080.
            if (finalTime != null) {
               Date finalTimeCalendar = new Date();
               Date tempDate = sdf1.parse(finalTime);
               finalTimeCalendar.setHours(tempDate.getHours());
               finalTimeCalendar.setMinutes(tempDate.getMinutes());
               calendar.setTime(finalTimeCalendar);
               int finalTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
               int finalTimeMin = calendar.get(Calendar.MINUTE);
               Log.d("Alert Receiver", "Final Time:" + finalTimeHour + ":" + finalTimeMin + " Current Time:" +
                     currentDate.get(Calendar.HOUR_OF_DAY) + ":" + currentDate.get(Calendar.MINUTE));
               Log.e("####CalendarBEFORE", "" + calendar.getTime());
               // compare against 17 minutes before the final alert time
               calendar.add(Calendar.MINUTE, -17);
               Log.e("####CalendarAFTER", "" + calendar.getTime());
               Log.e("####CalendarCURRENT", "" + currentDate.getTime());
               Log.e("####", "Future  Compaire :" + calendar.compareTo(currentDate));
               Log.e("####", "Current Compaire :" + currentDate.compareTo(calendar));

               // compareTo yields -1, 0 or 1, so "< 1" holds when now is before or at the cutoff.
               if (currentDate.compareTo(calendar) < 1) {
                  busFinalTimeset = true;
                  return finalTimeHour * 60 + finalTimeMin;

               }
            }

            // A null result, or a time that contains "No", leaves the value at -1.
            BusInfo busInfo = cd.getBusTimeFromWebServiceXML(agency, bus, stop, lat, lng);
            if (busInfo != null) {
               String bus1Time = busInfo.getBusTime1();
               String bus1Bus = bus;
               String bus1Direction = stop;
               Log.d("Alert Receiver", "Local BUS:" + bus + " RBus:" + bus1Bus + "  Local Direct:" + direction +
                     " RDirect:" + bus1Direction);
               boolean directionSame = true;
               Log.d("Alert Receiver", "Before setting Bus alert : " + busFinalTimeset + " Bus time:" + bus1Time +
                     " Bus:" + bus1Bus);
               if (!busFinalTimeset && !bus1Time.contains("No")) {
                  if (bus1Bus.equals(bus) && directionSame) {
                     Log.d("Alert Receiver", "Setting Bus alert " + bus + " DirectionSame Match:" + directionSame);
                     // Branches on the form of the time string: one or two characters are plain
                     // minutes such as "7", and "Arriving" or "Departing" count as 0.
                     if (bus1Time.length() > 0 && bus1Time.length() < 3) {
                        hrmBusTimeMinusCurrentTime = Integer.parseInt(bus1Time);
                        Log.d(getClass().getName(), "BUS#1 normal");
                     } else if (bus1Time.startsWith("Arriving") || bus1Time.startsWith("Departing")) {
                        hrmBusTimeMinusCurrentTime = 0;
                        Log.d(getClass().getName(), "BUS#1.5 Arring");
                     } else if (bus1Time.startsWith("in")) {
                        // For "in 12 min", characters 2 to 4 are " 12", which trims to 12.
                        hrmBusTimeMinusCurrentTime = NumberFormat.getNumberInstance(Locale.CANADA).parse(bus1Time
                              .substring(2, 5).trim()).intValue();
                        Log.d(getClass().getName(), "BUS#2 in");
                     } else if (bus1Time.contains(",")) {
                        // one bus at a time
                        hrmBusTimeMinusCurrentTime = Integer.parseInt(bus1Time.split(",")[0].trim());
                        Log.d(getClass().getName(), "BUS#1 split");
                     } else {// parse the current_time and future_time and take
                        // subtract
                        // from it
                        currentDate = Calendar.getInstance();
                        int cHours = currentDate.get(Calendar.HOUR_OF_DAY);
                        int cMinutes = currentDate.get(Calendar.MINUTE);
                        // Clock form: "05:45 PM" read at 17:20 gives 0*60 + (45-20) = 25. A time
                        // earlier than now is tomorrow's, e.g. "12:05 AM" read at 23:50 gives 15.
                        calendar.setTime(sdf.parse(bus1Time));
                        int hours = calendar.get(Calendar.HOUR_OF_DAY);
                        int min = calendar.get(Calendar.MINUTE);
                        int totalHour = (hours - cHours);
                        hrmBusTimeMinusCurrentTime = (min - cMinutes) + (totalHour * 60);
                        if (hrmBusTimeMinusCurrentTime < 0) {
                           hrmBusTimeMinusCurrentTime += 24 * 60;
                        }
                        Log.d(getClass().getName(), "BUS#3 date");
                     }

                     Log.i("Alert Receiver", "Bus Recived " + hrmBusTimeMinusCurrentTime);
                  }
               } else {
                  Log.d(getClass().getName(), "busFinalTimeset: " + busFinalTimeset + " Bus time:" + bus1Time);
               }
            }

         } catch (Exception e) {
            // Any parse or network failure is logged, and the task still returns whatever value
            // was set, which is -1 if none was.
            Log.e("ERROR ", "Parsing Alert Receiver ", e);
         }
         return hrmBusTimeMinusCurrentTime;// external bus time
      }

      @Override
      protected void onPostExecute(Integer hrmBusTimeMinusCurrentTime) {
         // -1 covers no service, an unrecognised time and a failed lookup; each of these shows a
         // toast and removes the alert.
         if (hrmBusTimeMinusCurrentTime == -1) {// Service Not Available
            // remove the alert because either user has make an
            // error or the service not available
            Toast.makeText(context, "No Service avaliable for bus: " + bus, Toast.LENGTH_LONG).show();
            removeAlert(idTag, idTag);
         } else {
            boolean busNotHere = true;
            // A final-time result always counts as not here. Otherwise the bus is not here while
            // it is more than waitTime minutes away: 25 minutes with a waitTime of 10 keeps the
            // alert, while 8 minutes opens the dialog.
            if (busFinalTimeset) {
               busNotHere = busFinalTimeset;
            } else if (hrmBusTimeMinusCurrentTime > waitTime) {
               busNotHere = true;
            } else {
               busNotHere = false;
            }

            Log.d("Alert Receiver", "External bus time:" + hrmBusTimeMinusCurrentTime + " Saved bus wait time:" +
                  waitTime + " Final Time:" + finalTime + " Current time:" + currentDate.getTimeInMillis() + " Sys " +
                  "time:" + System.currentTimeMillis());
            if (busNotHere) {
               // refreshAlert is added in seconds, so the default of 60 re-checks one minute after
               // currentDate.
               currentDate.add(Calendar.SECOND, MainActivity.refreshAlert);
               // The text counts down to when the alert fires rather than to the bus: a bus 25
               // minutes away with a waitTime of 10 shows "in 15min".
               int alertMin = hrmBusTimeMinusCurrentTime - waitTime;
               String alertIn;
               // Example: 90 minutes gives hours 1 and min 30, shown as "in 1h 30min".
               if (alertMin > 60) {
                  int hours = alertMin / 60;
                  int min = alertMin % 60;
                  alertIn = "in " + hours + "h " + min + "min";
               } else {
                  alertIn = "in " + alertMin + "min";
               }

               CharSequence contentTitle = "Bus " + bus + " at " + stop;
               CharSequence contentText = "Alert " + alertIn;

               Intent notificationIntent = new Intent(context, MainActivity.class);
               notificationIntent.setAction("takeMeToAlert");
               // Request code 1 with FLAG_UPDATE_CURRENT gives every alert's notification the same
               // content intent, which opens MainActivity with action "takeMeToAlert" in a fresh
               // task.
               notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT);

               mNotification = new NotificationCompat.Builder(context).setContentTitle(contentTitle).setContentText
                     (contentText).setSmallIcon(R.drawable.ic_bus_icon).setContentIntent(contentIntent);

               // schedule the next check
               am.set(AlarmManager.RTC_WAKEUP, currentDate.getTimeInMillis(), sender);
               Log.d("Alert Receiver", "Bus not here yet ");
               Notification n = null;
               // build() is used above API 15, and older versions use getNotification().
               if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                  n = mNotification.build();
               } else {
                  n = mNotification.getNotification();
               }
               // The notification is ongoing and cannot be cleared, so it stays until the next
               // check replaces it under the alert's id or removeAlert cancels it.
               n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
               nm.notify(idTag, n);
            } else {
               // The alert is removed before the dialog opens so it is not checked again; NEW_TASK
               // is required to start an activity from a receiver context.
               removeAlert(idTag, idTag);

               Intent alertDismissDialogIntent = new Intent(context, AlertDismissDialog.class);
               alertDismissDialogIntent.putExtra("alarm_message", String.format(message, bus));
               alertDismissDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(alertDismissDialogIntent);
            }
         }
         // The last task to finish closes the broadcast that goAsync held open.
         if (--checksRunning == 0) {
            pendingResult.finish();
         }
      }

   }

}
