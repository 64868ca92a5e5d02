/*
 * Asks for a stop name in a dialog and saves it as a favorite. The factory methods put feed fields
 * into the arguments bundle. onCreateDialog reads those fields back and pre-fills the text field
 * with the stop name, or the stop when there is no name. On OK it writes through
 * InternalDataSource, storing the name and stop joined by ";". It calls updateFavorite when a
 * stopName argument exists and setFavorite otherwise, then has each FavoriteFragment2 in the
 * activity requery.
 */
package com.oblaria.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.model.WebFeed;
import com.oblaria.plus.util.Log;

import java.util.List;

public class FavoriteConfirmDialog extends DialogFragment {
	Activity mContext;
	EditText text;
	boolean dialogIsDone = false;

	public static FavoriteConfirmDialog newInstance(){
		FavoriteConfirmDialog f = new FavoriteConfirmDialog();
		// With cancelable false, back presses and outside touches don't close the dialog, so only
		// its buttons do, and retainInstance keeps the same instance across configuration changes.
		f.setCancelable(false);
		f.setRetainInstance(true);
		return f;
	}
   	/**
   	 * This overload stores no stopName, so OK always takes a setFavorite branch and never
   	 * updateFavorite.
   	 */
   	public static FavoriteConfirmDialog newInstance(String agency, String route, String stop, String lat, String lng){
   		FavoriteConfirmDialog f = new FavoriteConfirmDialog();
   		Bundle args = new Bundle();

   		args.putString("agency", agency);
   		args.putString("route", route);
   		args.putString("stop", stop);
   		args.putString("lat", lat);
   		args.putString("lng", lng);

    	f.setArguments(args);
    	f.setCancelable(false);
    	f.setRetainInstance(true);

    	return f;
    }

   	/**
   	 * This overload copies stopName from the feed, so a feed with a non-null name makes OK take
   	 * the updateFavorite branch.
   	 */
   	public static FavoriteConfirmDialog newInstance(WebFeed wf){
   		FavoriteConfirmDialog f = new FavoriteConfirmDialog();
   		Bundle args = new Bundle();

   		args.putString(wf.getClass().getName(), wf.getAgency());

   		args.putString("agency", wf.getAgency());
   		args.putString("route", wf.getRoute());
   		args.putString("stop", wf.getStop());
   		args.putString("stopName", wf.getStopName());
   		args.putString("lat", wf.getLat());
   		args.putString("lng", wf.getLng());

    	f.setArguments(args);
    	f.setCancelable(false);
    	f.setRetainInstance(true);

    	return f;
    }

   	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.fav_confirm, null);

		text = (EditText)layout.findViewById(R.id.fav_conf_edit);
		
		final String agency = getArguments().getString("agency");
		final String route = getArguments().getString("route");
		final String stop = getArguments().getString("stop");
		final String stopName = getArguments().getString("stopName");
		final String lat = getArguments().getString("lat");
		final String lng = getArguments().getString("lng");
		// For example, stopName "Main St" pre-fills "Main St", while a null stopName falls back to
		// the stop value.
		if(stopName!=null){
			text.setText(stopName);
		}
		else if(stop!=null){
			text.setText(stop);
		}

		return new AlertDialog.Builder(getActivity())
		.setView(layout)
		.setTitle("Enter Stop Name")
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable editable = text.getText();
				if(editable!=null && stopName!=null){
					InternalDataSource cdb = new InternalDataSource(mContext);
					// For example, typing "Main St" for stop S1 stores "Main St;S1" as the stop
					// field. An empty field is still a non-null Editable, so it stores ";S1".
					cdb.updateFavorite(agency, route, editable + ";" + stop, lat, lng);
					Log.d(this.getClass().getName(),"updating Favorite: " + agency + " " + route + " " + editable + ";" + stop + " " + lat + " " + lng);
				}
				else if(editable!=null){
					InternalDataSource cdb = new InternalDataSource(mContext);
					cdb.setFavorite(agency, route, editable + ";" + stop, lat, lng);
					Log.d(this.getClass().getName(),"saving Favorite: " + agency + " " + route + " " + editable + ";" + stop + " " + lat + " " + lng);
				}
				else{
					InternalDataSource cdb = new InternalDataSource(mContext);
					cdb.setFavorite(agency, route, stop, lat, lng);
					Log.d(this.getClass().getName(),"saving Favorite: " + agency + " " + route + " " + stop + " " + lat + " " + lng);
				}
				// Each FavoriteFragment2 held by the activity's fragment manager reloads its list
				// and replaces itself with a fresh fragment.
				if(getActivity() instanceof FragmentActivity){
					FragmentManager fm = getActivity().getSupportFragmentManager();
					List<Fragment> fs = fm.getFragments();
					for (Fragment f : fs) {
					    if (f instanceof FavoriteActivity2.FavoriteFragment2) {
					    	((FavoriteActivity2.FavoriteFragment2) f).requery();
					    } else if (f instanceof FavoriteActivity2.FavoriteFragment2) {
					    	((FavoriteActivity2.FavoriteFragment2) f).requery();
					    }
					}
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		}).create();
	}
}
