/*
 * Follows the same flow as RouteAlertDialog2, but the lead time comes from a spinner of fixed
 * choices and the dialog also shows the stop and route ids. The activity copies the launch
 * intent's extras into static fields and opens RouteAlertDialogFragment with them as arguments;
 * the fragment reads only its arguments. OK posts a SetAlertThread with the chosen minutes. Both
 * buttons dismiss the dialog and finish the activity that hosts the fragment, and no analytics
 * events are sent.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblaria.plus.R;

import java.util.ArrayList;
import java.util.List;

public class RouteAlertDialogSupport extends FragmentActivity {

    static Activity mContext;
    static Spinner spinner2;
    static String agencyId = null;
    static String stopId = null;
    static String routeid = null;
    static String lat = null;
    static String lng = null;
    /**
     * Assigned by the nested fragment, since a static nested class can reach the outer class's
     * static fields directly.
     */
    static List<Integer> alertDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires extras. A missing key yields null, and a null stop or route later throws when
        // the dialog calls toString on it.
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

    void showDialog(String selectedAgency, String stopId, String routeId, String lat, String lng) {
        DialogFragment newFragment = RouteAlertDialogFragment.newInstance(
                selectedAgency, stopId, routeId, lat, lng);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    public static class RouteAlertDialogFragment extends DialogFragment {


        /**
         * mContext and spinner2 here shadow the outer class's static fields of the same names;
         * code inside the fragment uses these instance fields.
         */
        String mAgency, mStop, mRoute, mLat, mLng;
        Activity mContext;
        Spinner spinner2;

        public static RouteAlertDialogFragment newInstance(String agency, String stop, String route, String lat, String lng) {
            RouteAlertDialogFragment frag = new RouteAlertDialogFragment();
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
            mContext = getActivity();
            mAgency = getArguments().getString("agency");
            mStop = getArguments().getString("stop");
            mRoute = getArguments().getString("route");
            mLat = getArguments().getString("lat");
            mLng = getArguments().getString("lng");
            // Rebuilt on every dialog creation so that recreating the dialog does not append the
            // choices a second time. The list holds 5, 10, 15, 20, 30, 45 and 60 minutes in
            // spinner order.
            alertDelay = new ArrayList<Integer>();
            alertDelay.add(5);
            alertDelay.add(10);
            alertDelay.add(15);
            alertDelay.add(20);
            alertDelay.add(30);
            alertDelay.add(45);
            alertDelay.add(60);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = mContext.getLayoutInflater();


            // Pass null as the parent view because its going in the dialog
            // layout
            View alertLayout = inflater.inflate(R.layout.route_alert_dialog, null);

            TextView alertMessage1 = (TextView) alertLayout
                    .findViewById(R.id.routedialogbuslable1);
            // append adds the id after whatever label text the layout already holds.
            alertMessage1.append(mStop.toString());

            TextView alertMessage2 = (TextView) alertLayout
                    .findViewById(R.id.routedialogbuslable2);
            alertMessage2.append(mRoute.toString());

            // Kept in the field so the OK listener can read the selection.
            spinner2 = (Spinner) alertLayout.findViewById(R.id.routedialogspinner2);
            ArrayAdapter<Integer> dataAdapter2 = new ArrayAdapter<Integer>(mContext,
                    android.R.layout.simple_spinner_item, alertDelay);
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner2.setAdapter(dataAdapter2);

            builder.setView(alertLayout)
                    // Add action buttons
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // getSelectedItem returns the Integer itself, and the round
                                    // trip through a String yields the same int, so picking the
                                    // third item gives 15. If the user changes nothing, the
                                    // spinner keeps its first item, 5.
                                    final int selectedTime = Integer.parseInt(String.valueOf(spinner2.getSelectedItem()));
                                    Handler handler = new Handler();
                                    handler.post(new SetAlertThread(mContext, mAgency, mStop, mRoute, mLat, mLng, selectedTime));
                                    dismiss();
                                    // Ends the host activity after the runnable is queued; the
                                    // queued runnable still runs on the main thread because
                                    // finishing does not clear the looper's queue.
                                    mContext.finish();
                                }
                            }
                    )
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                    dismiss();
                                    mContext.finish();
                                }
                            }
                    );
            return builder.create();
        }
    }
}
