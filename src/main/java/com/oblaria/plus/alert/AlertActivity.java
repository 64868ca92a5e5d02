/*
 * Lists the stored bus alerts and lets the user switch each one on or off in place. The activity
 * hosts one list fragment, and that fragment starts a loader. When the loader delivers rows, the
 * fragment wraps them in the adapter. The adapter's toggle listener writes enable or disable
 * straight to the alert table. Rows are maps read by "route", "stop", "direction", "status" and
 * "_id", and status "0" means off.
 */
package com.oblaria.plus.alert;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.Toast;

import com.oblaria.plus.R;
import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.loader.AlertLoader;
import com.oblaria.plus.util.GoogleAnalyticsApp;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Map;

public class AlertActivity extends FragmentActivity {
   /**
    * The list fragment shows this text through setEmptyText when the loader returns no rows,
    * because no adapter is set in that case.
    */
   static final String EmptyList = "No Alerts available. Please add Bus arrival time alerts from Home or Favorite by selecting the Add Alert option";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // On recreation the fragment manager restores the fragment already attached to
      // android.R.id.content, so a new list is added only when that container is empty; adding it
      // every time would stack two lists.
      FragmentManager fm = getSupportFragmentManager();

      /* Create a ListFragment */
      if (fm.findFragmentById(android.R.id.content) == null) {
         AlertListFragment list = new AlertListFragment();
         fm.beginTransaction().add(android.R.id.content, list).commit();

      }

   }

   /**
    * Keeps its own InternalDataSource, which is opened for writing only for the length of one
    * toggle and closed in the listener's finally block.
    */
   public static class AlertAdapter extends ArrayAdapter<Map<String, String>> {
      final Activity context;
      ArrayList<Map<String, String>> resList;
      InternalDataSource cdb;

      /**
       * Rows always inflate R.layout.alert, and the list passed in serves both as the backing list
       * and as resList for getView lookups.
       */
      public AlertAdapter(Activity context, int alert, ArrayList<Map<String, String>> result) {
         super(context, R.layout.alert, result);
         this.context = context;
         this.resList = result;
         cdb = new InternalDataSource(context);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View rowView = convertView;

         // reuse views
         if (rowView == null) {
            // A null convertView means there is no recycled row, so a new row is inflated and its
            // child views are cached in a ViewHolder kept as the row's tag.
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.alert, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.busText = (TextView) rowView.findViewById(R.id.alertBus);
            viewHolder.stopText = (TextView) rowView.findViewById(R.id.alertStop);
            viewHolder.directionText = (TextView) rowView.findViewById(R.id.alertDirection);
            viewHolder.toggle = (ToggleButton) rowView.findViewById(R.id.alertToggle);
            // The listener is attached once per inflated row and reads the alert id from the
            // button tag at click time. getView clears that tag while it sets the toggle and then
            // writes the shown alert's id, so binding writes nothing and a recycled row acts on
            // the alert it currently shows.
            viewHolder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                  // Any exception while writing or sending the event is swallowed and the finally
                  // block still closes the data source. Only switching off shows a toast, because
                  // the receiver removes alerts whose status is not "1" on its next run.
                  try {
                     if (isChecked) {// we enable the alert
                        if (buttonView.getTag() != null) {
                           cdb.openWrite();
                           cdb.enableAlert(buttonView.getTag());
                        }
                     } else {// we disable the existing alert
                        if (buttonView.getTag() != null) {
                           cdb.openWrite();
                           cdb.disableAlert(buttonView.getTag());
                           Toast.makeText(context, "Alert will be removed on next check ", Toast.LENGTH_SHORT).
                                 show();

                        }
                     }
                     // Google Analytics Tracker Access
                     Tracker tracker = ((GoogleAnalyticsApp) context.getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
                     tracker.send(new HitBuilders.EventBuilder().setCategory("Alert Activity").setAction("Alert " +
                           "button").setLabel("Toggle button pressed").build());
                  } catch (Exception e) {
                     return;
                  } finally {
                     cdb.close();
                  }
               }
            });

            rowView.setTag(viewHolder);
         }

         // fill data
         ViewHolder holder = (ViewHolder) rowView.getTag();
         // ListView offsets positions for the header before calling the adapter, so position 0
         // here is the first alert.
         Map<String, String> s = resList.get(position);
         holder.busText.setText(s.get("route"));
         holder.stopText.setText(s.get("stop"));
         holder.directionText.setText(s.get("direction"));

         holder.toggle.setTag(null);
         if (s.get("status").equals("0")) {
            holder.toggle.setChecked(false);
            holder.toggle.setTag(s.get("_id"));
         } else {
            holder.toggle.setChecked(true);
            holder.toggle.setTag(s.get("_id"));
         }

         return rowView;
      }

      /**
       * Caches one row's four child views so that rebinding a recycled row needs no findViewById
       * calls.
       */
      class ViewHolder {
         public TextView stopText;
         public TextView busText;
         public TextView directionText;
         public ToggleButton toggle;
      }
   }

   public static class AlertListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<ArrayList<Map
         <String, String>>> {
      private TextView headerText;
      private ViewGroup header;
      private AlertAdapter adapter;
      private FragmentActivity mContext;
      private Tracker tracker;

      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         mContext = getActivity();
         // The header is inflated against the list without being attached, then added as not
         // selectable so tapping it does nothing.
         header = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.header, getListView(), false);
         headerText = (TextView) header.findViewById(R.id.routelist_header);
         // add header to listview programmatically
         getListView().addHeaderView(header, null, false);
         setEmptyText(AlertActivity.EmptyList);
         setHasOptionsMenu(true);
         // The progress indicator shows until onLoadFinished calls setListShown(true), and it does
         // so whether or not any rows arrived.
         setListShown(false);
         // initLoader with id 0 reuses an existing loader and its data after recreation instead of
         // starting another load.
         getLoaderManager().initLoader(0, null, this);
      }

      @Override
      public Loader<ArrayList<Map<String, String>>> onCreateLoader(int id, Bundle args) {
         return new AlertLoader(mContext);
      }

      @Override
      public void onLoadFinished(Loader<ArrayList<Map<String, String>>> loader, ArrayList<Map<String, String>> result) {

         // A null or empty result leaves the list without an adapter, so the empty text is shown
         // instead.
         if (result != null && result.size() > 0) {
            adapter = new AlertAdapter(getActivity(), R.layout.alert, result);
            headerText.setText("Alerts");
            getListView().setAdapter(adapter);

            //  Analytics Tracker
            Tracker tracker = getHomeTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Alert Activity").setAction("Alert List").
                  setLabel("Alert view is open").build());

         }

         // Show list
         setListShown(true);
      }

      @Override
      public void onLoaderReset(Loader<ArrayList<Map<String, String>>> loader) {
      }

      @Override
      public void onStart() {
         super.onStart();
         // Reports the start and stop of the hosting activity to Google Analytics, so sessions
         // follow the fragment's visibility.
         GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
      }

      @Override
      public void onStop() {
         super.onStop();
         GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
      }

      //  Google Analytics
      private Tracker getHomeTracker() {
         // The tracker is created on first use and cached, so later events reuse it.
         if (tracker == null) {
            GoogleAnalyticsApp application = (GoogleAnalyticsApp) getActivity().getApplication();
            tracker = application.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
         }
         return tracker;
      }
   }

}
