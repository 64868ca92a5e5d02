/*
 * The constructor decides the path: the Context constructor leaves mFragmentManager null, so run
 * starts an activity, while the other two set it, so run shows a dialog fragment built from
 * agency, stop, route and coordinates.
 */
package com.oblaria.plus.alert;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.oblaria.plus.model.WebFeed;

/**
 * Shows the route alert dialog fragment when a FragmentManager is available, otherwise starts the
 * RouteAlertDialog2 activity.
 */
public class AlertThread implements Runnable {
   /**
    * Stays null unless a FragmentManager constructor is used, and run branches on it.
    */
   FragmentManager mFragmentManager = null;
   private String agency = null, stop = null, route = null, lat = null, lng = null, stopName = null;

   Context mContext;

   public AlertThread(Context context, String stop, String route) {
      this.mContext = context;
      this.stop = stop;
      this.route = route;
   }

   public AlertThread(FragmentManager fragmentManager, WebFeed wFeed) {
      this.mFragmentManager = fragmentManager;
      this.agency = wFeed.getAgency();
      this.stop = wFeed.getStop();
      this.route = wFeed.getRoute();
      this.lat = wFeed.getLat();
      this.lng = wFeed.getLng();
      this.stopName = wFeed.getStopName();
   }

   public AlertThread(FragmentManager fragmentManager, String agency, String stop, String route, String lat, String
         lng, String stopName) {
      this.mFragmentManager = fragmentManager;
      this.agency = agency;
      this.stop = stop;
      this.route = route;
      this.lat = lat;
      this.lng = lng;
      this.stopName = stopName;
   }

   @Override
   public void run() {

      if (mFragmentManager != null) {
         RouteAlertDialog2.RouteAlertDialogFragment2 newFragment = RouteAlertDialog2.RouteAlertDialogFragment2
               .newInstance(agency, stop, route, lat, lng);
         // show commits a fragment transaction that adds the dialog under the tag "dialog".
         newFragment.show(this.mFragmentManager, "dialog");
      } else {
         Intent intentRouteAlertDialog = new Intent(mContext, RouteAlertDialog2.class);
         // Only "stopId" and "routeid" are passed to the activity.
         intentRouteAlertDialog.putExtra("stopId", stop);
         intentRouteAlertDialog.putExtra("routeid", route);
         mContext.startActivity(intentRouteAlertDialog);

      }// else

   }
}
