/*
 * Shows the saved favorites as an expandable list of groups inside a fragment that fills the
 * activity's content view. The fragment starts loader 0, and the loader's SparseArray of groups
 * becomes a FavoriteExpandableListAdapter. A long press on a row opens a menu for that group's
 * first feed. The menu can start an alert, rename the feed through FavoriteConfirmDialog, or
 * delete it from the database. After a delete, requery reloads the loader and swaps in a fresh
 * fragment. onStart and onStop report the screen to Google Analytics.
 */
package com.oblaria.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.oblaria.plus.alert.AlertThread;
import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.loader.FavoriteLoader2;
import com.oblaria.plus.model.FavoriteGroup;
import com.oblaria.plus.model.WebFeed;
import com.google.android.gms.analytics.GoogleAnalytics;

public class FavoriteActivity2 extends SherlockFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Sherlock_Light);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // another here would put a second list in the same container.
        if (fm.findFragmentById(android.R.id.content) == null) {
        	FavoriteFragment2 list = new FavoriteFragment2();
            fm.beginTransaction().add(android.R.id.content, list).commit();
        }
    }

     /**
      * The same SparseArray drives the adapter, and the long-press handler reads it back through
      * adapter.getGroup.
      */
     public static class FavoriteFragment2 extends SherlockFragment implements LoaderManager.LoaderCallbacks<SparseArray<FavoriteGroup<WebFeed>>> {
	 	InternalDataSource cdb;

		/**
		 * The entries' order matches cases 0 to 3 in openDialogFavorite, so reordering the array
		 * changes which action each entry runs.
		 */
		static final CharSequence[] itemsBus = { "Add Alert", "Rename", "Delete", "Close" };
		static final CharSequence EmptyList = "No Favorites avialable. Please add favorite from Home screen by selecting the favorite start button";

		 ExpandableListView listView;
		 private TextView emptyView;

		private ViewGroup header;
		private TextView headerText;

		FavoriteExpandableListAdapter adapter;
		/**
		 * Holds the feed of the latest long press, and the Add Alert and Rename actions read it
		 * when they are clicked.
		 */
		WebFeed wFeed;

		FragmentActivity mContext;
		FragmentManager mFragmentManager;
		
		FavoriteConfirmDialog favoriteConfirmDialog;

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState ) {

			View v = inflater.inflate(R.layout.favorite2, null);
			listView = (ExpandableListView) v.findViewById(R.id.favoriteExpandableListView);

			emptyView = (TextView)v.findViewById(R.id.favoriteExpandableTextEmpty);

			// The header takes the list as parent only for its layout params, with attachToRoot
			// false, and it is attached later by addHeaderView.
			header = (ViewGroup) inflater.inflate(R.layout.header, listView, false);
			headerText = (TextView) header.findViewById(R.id.routelist_header);
        	return v;
        }

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			mContext = getActivity();
			mFragmentManager = getActivity().getSupportFragmentManager();
			cdb = new InternalDataSource(mContext.getApplicationContext());

			// The header is added here, before onLoadFinished sets the adapter, because ListView
			// on older platform versions rejects header views added after setAdapter.
			listView.addHeaderView(header);

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@SuppressWarnings("unchecked")

	            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	            	// A group row, or a child row, stands for its group's first feed, so every group
	            	// is expected to hold at least one feed. The header stands for none.
	            	long packed = listView.getExpandableListPosition(position);
	            	if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_NULL)
	            		return false;
	            	WebFeed wf = ((FavoriteGroup<WebFeed>) adapter.getGroup(ExpandableListView.getPackedPositionGroup(packed))).children.get(0);
	            	openDialogFavorite(parent, view, position, id, wf);
	            	// Returning true consumes the long press, so no click is delivered for the
	            	// same touch.
	            	return true;
	            }
	        });

			setHasOptionsMenu(false);
			// initLoader with id 0 reuses a loader already running under that id, and requery
			// restarts that same id.
			getLoaderManager().initLoader(0, null, this);
		}
		final void openDialogFavorite(final AdapterView<?> parent, final View view, final int position, final long id, final WebFeed feed){
			// The id is captured when the menu opens, so Delete removes this feed even if wFeed is
			// replaced before OK is pressed.
			final long dialogId = feed.getId();
			this.wFeed = feed;
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setTitle("Favorite");
			dialog.setItems(itemsBus, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	switch(item){
					case 0:
						AlertThread at = new AlertThread(getFragmentManager(), wFeed);
						new Thread(at).start();
						break;
			    	case 1:
						// The dialog's OK handler saves the name and then calls requery on each
						// FavoriteFragment2 it finds in the activity.
						favoriteConfirmDialog = FavoriteConfirmDialog.newInstance(wFeed);
						favoriteConfirmDialog.show(mFragmentManager, "dialog");
						break;
					case 2:
			    		new AlertDialog.Builder(mContext)
		                .setTitle("Delete Favorite")
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// The database is opened for writing only around the delete, and
		                    	// requery then reloads the list without the removed feed.
		                    	cdb.openWrite();
		                		cdb.deleteFromSettings(dialogId);
		                		cdb.close();
		                		requery();
		                    }
		                })
		                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	dialog.dismiss();
		                    }
		                }).show();
			    		break;
			    	case 3:
			    		dialog.dismiss();
			    		break;
			        }
			    }
			});
			AlertDialog alert = dialog.create();
			alert.show();
		}

	   	public Loader<SparseArray<FavoriteGroup<WebFeed>>> onCreateLoader(int id, Bundle args) {
	   		return new FavoriteLoader2(mContext);
	   	}

	   	public void onLoadFinished(Loader<SparseArray<FavoriteGroup<WebFeed>>> loader, SparseArray<FavoriteGroup<WebFeed>> result) {

	   		// An empty result sets no adapter, and an AdapterView with a null adapter counts as
	   		// empty, so setEmptyView shows the message in place of the list.
	   		if (result.size() > 0) {
	   			headerText.setText("Favorites");
	   			adapter = new FavoriteExpandableListAdapter(mContext, result);
	   			listView.setAdapter(adapter);
	   		}
	   		else{
	   			emptyView.setText(EmptyList);
	   			listView.setEmptyView(emptyView);
	   		}
	   	}

	   	/**
	   	 * Nothing is released here, so the adapter keeps a reference to the last delivered array.
	   	 */
	   	public void onLoaderReset(Loader<SparseArray<FavoriteGroup<WebFeed>>> loader) {
	   	}
	   	
	   	public void requery(){
	   		// forceLoad makes the restarted loader deliver fresh data at once. A new fragment is
	   		// then swapped into the container that holds this one.
	   		getLoaderManager().restartLoader(0, null, this).forceLoad();
	   		getFragmentManager().beginTransaction().replace(getId(), new FavoriteFragment2()).commit();
	   	}
		@Override
		public void onStart() {
			super.onStart();
			// The start report is paired with the stop report in onStop for the same activity.
			GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
		}

		@Override
		public void onStop() {
			super.onStop();
			GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
		}
	}
 }
