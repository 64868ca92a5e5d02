/*
 * Shows a minutes-before-arrival picker for one stop and route and, on confirmation, hands the
 * choice to SetAlertThread. The activity copies agency, stop, route and coordinates from its
 * launching intent into static fields. It then opens RouteAlertDialogFragment2 with those values
 * packed into the fragment's arguments, so the fragment rebuilds from its own Bundle rather than
 * from the statics. Each button logs an analytics event, dismisses the dialog and closes the host
 * activity when that host is RouteAlertDialog2.
 */
package com.oblaria.plus.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.oblaria.plus.R;
import com.oblaria.plus.util.GoogleAnalyticsApp;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class RouteAlertDialog2 extends FragmentActivity {

    /**
     * Static, so these are shared by every instance of this activity and overwritten by each
     * onCreate; the dialog reads its values from the fragment arguments, not from these fields.
     */
    static Activity mContext;
    static Spinner spinner2;
    static String agencyId = null;
    static String stopId = null;
    static String routeid = null;
    static String lat = null;
    static String lng = null;
    static List<Integer> alertDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the launching intent to carry extras; a key missing from the Bundle leaves the
        // matching field null, and that null is passed on to the dialog.
        Bundle extras = getIntent().getExtras();
        agencyId = extras.getString("agencyId");
        stopId = extras.getString("stopId");
        routeid = extras.getString("routeid");
        lat = extras.getString("lat");
        lng = extras.getString("lng");

        // After a restart the fragment manager brings the dialog back by itself.
        if (savedInstanceState == null) {
            showDialog(agencyId, stopId, routeid, lat, lng);
        }
    }

    /**
     * The tag "dialog" lets the fragment manager find and restore this fragment after a
     * configuration change, which is why onCreate skips this call when saved state exists.
     */
    void showDialog(String selectedAgency, String stopId, String routeId, String lat, String lng) {
        DialogFragment newFragment = RouteAlertDialogFragment2.newInstance(
                selectedAgency, stopId, routeId, lat, lng);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    public static class RouteAlertDialogFragment2 extends DialogFragment {

        String mAgency, mStop, mRoute, mLat, mLng;
        Activity mContext;
        private Tracker tracker;

        /**
         * Values go into the argument Bundle because the framework recreates fragments through the
         * no-argument constructor and gives back only these arguments; null values stay null.
         */
        public static RouteAlertDialogFragment2 newInstance(String agency, String stop, String route, String lat, String lng) {
            RouteAlertDialogFragment2 frag = new RouteAlertDialogFragment2();
            Bundle args = new Bundle();
            args.putString("agency", agency);
            args.putString("stop", stop);
            args.putString("route", route);
            args.putString("lat", lat);
            args.putString("lng", lng);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Keeps the host activity for this dialog only; the set-alert runnable uses it as its
            // context.
            mContext = getActivity();
            mAgency = getArguments().getString("agency");
            mStop = getArguments().getString("stop");
            mRoute = getArguments().getString("route");
            mLat = getArguments().getString("lat");
            mLng = getArguments().getString("lng");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = mContext.getLayoutInflater();

            View alertLayout = inflater.inflate(R.layout.route_alert_dialog_2, null);
            final WheelView mins = (WheelView) alertLayout.findViewById(R.id.mins);

            // Offers 0 to 59 shown with two digits, so 7 appears as "07"; because the range starts
            // at 0, the wheel's item index equals the minute value shown.
            final NumericWheelAdapter numberAdapter = new NumericWheelAdapter(getActivity(), 0, 59, "%02d");
            mins.setViewAdapter(numberAdapter);

            // Wrapping lets the user scroll past 59 straight back to 00 instead of stopping at
            // either end.
            mins.setCyclic(true);

            builder.setTitle("Set Alert");
            builder.setMessage("Remind Me (mins) Before Arrival");

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog
            // layout
            builder.setView(alertLayout)
                    // Add action buttons
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The item index is used directly as the lead time, so index
                                    // 10 means 10 minutes.
                                    final int selectedTime = mins.getCurrentItem();
                                    Handler handler = new Handler();
                                    // A Handler created here binds to the main thread's looper, so
                                    // the runnable runs on the main thread after this click
                                    // returns, not on a new thread. It holds its own activity
                                    // reference, and finishing the host below does not clear the
                                    // queued runnable.
                                    handler.post(new SetAlertThread(mContext, mAgency, mStop, mRoute, mLat, mLng, selectedTime));
                                    getHomeTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Alert Dialog Activate")
                                            .setAction("Alert Set")
                                            .setLabel("Setting Alert On")
                                            .build());
                                    dismiss();
                                    // Runs after dismiss so that a standalone host screen closes
                                    // together with its dialog.
                                    finishHost();
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    getHomeTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("Alert Dialog Activate")
                                            .setAction("Alert Set")
                                            .setLabel("Setting Alert Cancel")
                                            .build());
                                    dismiss();
                                    finishHost();
                                }
                            }
                    );
            return builder.create();
        }

        /**
         * Closes the RouteAlertDialog2 screen that stands only for this dialog; another host, such
         * as the home screen, stays.
         */
        final void finishHost() {
            if (mContext instanceof RouteAlertDialog2) {
                mContext.finish();
            }
        }

        /**
         * Creates the tracker on first use and caches it in the field. The cast requires the app's
         * Application class to be GoogleAnalyticsApp; any other class throws ClassCastException.
         */
        final Tracker getHomeTracker() {
            if (tracker == null) {
                GoogleAnalyticsApp application = (GoogleAnalyticsApp) getActivity().getApplication();
                tracker = application.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
            }
            return tracker;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Ties analytics session timing to the fragment's visibility and reports the host
            // activity as the screen; onStop reports the matching stop.
            GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
        }

        @Override
        public void onStop() {
            super.onStop();
            GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
        }
    }
}
