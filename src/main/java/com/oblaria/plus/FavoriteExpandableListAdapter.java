/*
 * Adapts the favorites into an expandable list in which each group is a FavoriteGroup and its
 * children are WebFeeds. Group and child rows are cached in MasterViewHolder maps keyed by group
 * position, and one child view is cached per group. Filling a child row runs getChild on its own
 * thread; getChild submits a web request for bus times to a shared two-thread pool and waits for
 * it. The answer is then posted to the UI thread. Group rows carry a delete button that removes
 * the group's first feed and requeries the favorites fragment, and child rows carry alert and
 * refresh buttons.
 */
package com.oblaria.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblaria.plus.alert.AlertThread;
import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.model.BusInfo;
import com.oblaria.plus.model.FavoriteGroup;
import com.oblaria.plus.model.WebFeed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FavoriteExpandableListAdapter extends BaseExpandableListAdapter  {

	/**
	 * Two worker threads, shared by every adapter, carry the bus-time requests.
	 */
	static ExecutorService executor = Executors.newFixedThreadPool(2);
	Set<Integer> isGroupRunning = new HashSet<Integer>();
	Set<Integer> isChildRunning = new HashSet<Integer>();

	/**
	 * The activity supplies the inflater, runOnUiThread for row updates and the fragment manager
	 * used by alerts and requery.
	 */
	public FragmentActivity activity;

	/**
	 * Rows are looked up by group position in these maps, not through convertView, so an entry
	 * outlives view recycling until it is replaced or removed.
	 */
	class MasterViewHolder {
		public HashMap<Integer, View> groupView = new HashMap<Integer, View>();
		public HashMap<Integer, View> childView = new HashMap<Integer, View>();
	}
	class ViewGroupHolder {
		public CheckedTextView favGroupCheckedText;
		public ImageButton favGroupImageButton1;
	}
	class ViewChildHolder {
		public TextView favChildRouteText;
		public TextView favChildDirectionText;
		public TextView favChildStopText;
		public TextView favChildBusText;
		public TextView favChildBusMin;
		public TextView favChildLastUpdate;
		public ImageButton favChildAlertButton;
		public ImageButton  favChildRefreshButton;
	}

	public LayoutInflater inflater;
	InternalDataSource cdb;
	/**
	 * get(groupPosition) looks up by key, not by index, so the groups must be keyed 0 to size-1. A
	 * missing key returns null, and getChildrenCount would then fail on it.
	 */
	private final SparseArray<FavoriteGroup<WebFeed>> groups;

	MasterViewHolder masterViewHolder;

	public FavoriteExpandableListAdapter(FragmentActivity act, SparseArray<FavoriteGroup<WebFeed>> groups) {
		this.activity = act;
		this.groups = groups;
		this.inflater = act.getLayoutInflater();
		cdb = new InternalDataSource(act);
		masterViewHolder = new MasterViewHolder();
	}

	// Fetches the bus times on the worker pool and waits for the result
	public BusInfo getChild(final int groupPosition, final int childPosition) {
		// The callable reads the group and feed on a pool thread, and in setChildView the waiting
		// get runs on that method's own thread, not the UI thread.
		Future<BusInfo> futureBusInfo = executor.submit(new Callable<BusInfo>(){
			public BusInfo call() throws Exception {
				FavoriteGroup<WebFeed> fg = (FavoriteGroup<WebFeed>) getGroup(groupPosition);
				WebFeed feed = fg.children.get(childPosition);
				return cdb.getBusTimeFromWebServiceXML(feed.getAgency(), feed.getRoute(), feed.getStop(), feed.getLat(), feed.getLng());
			}
		});
		BusInfo info;
		try {
			info = futureBusInfo.get();
		} catch (Exception e) {
			e.printStackTrace();
			info = new BusInfo();
		}
		return info;
	}
	public long getChildId(final int groupPosition, final int childPosition) {
		// Every id is 0, which is allowed because hasStableIds returns false.
		return 0;
	}
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		// A new row is built when this group has no cached child view, or when convertView, null
		// included, isn't one of the cached child views. Otherwise the cached view is returned
		// without a new fetch. For example, collapsing group 1 drops its entry, so the next
		// expansion rebuilds the row and fetches the times again.
		if( masterViewHolder.childView.get(groupPosition)==null || !masterViewHolder.childView.containsValue(convertView)){

			View view = inflater.inflate(R.layout.listrow_details, null);
			final ViewChildHolder holder = new ViewChildHolder();
			holder.favChildRouteText = (TextView) view.findViewById(R.id.favChildRouteText);
			holder.favChildDirectionText = (TextView) view.findViewById(R.id.favChildDirectionText);
			holder.favChildStopText = (TextView) view.findViewById(R.id.favChildStopText);
			holder.favChildBusText = (TextView) view.findViewById(R.id.favChildBusText);
			holder.favChildBusMin = (TextView) view.findViewById(R.id.favChildBusMin);
			holder.favChildLastUpdate = (TextView) view.findViewById(R.id.favChildLastUpdate);
			holder.favChildAlertButton = (ImageButton) view.findViewById(R.id.favChildAlertButton);
			holder.favChildRefreshButton = (ImageButton) view.findViewById(R.id.favChildRefreshButton);
			view.setTag(holder);

			// The put replaces any earlier child view cached for this group.
			masterViewHolder.childView.put(groupPosition, view);

			// Filling is asynchronous, so the row is returned with empty text and fills in when
			// the times arrive.
			setChildView(holder, groupPosition, childPosition);

			holder.favChildAlertButton.setOnClickListener(new View.OnClickListener(){
				@SuppressWarnings({ "rawtypes" })
				public void onClick(View v) {
					FavoriteGroup<WebFeed> group = (FavoriteGroup<WebFeed>) getGroup(groupPosition);

					// The alert always uses the group's first feed, whatever childPosition the row
					// was built for.
					AlertThread at = new AlertThread(activity.getSupportFragmentManager(), group.children.get(0));
		       		new Thread(at).start();
				}
			});

			holder.favChildRefreshButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Fetches the times again into this row.
					setChildView(holder, groupPosition, childPosition);
				}
			});
		}
		return masterViewHolder.childView.get(groupPosition);
	}

	/**
	 * getChild waits for the web request, so it runs on a thread of its own and the row is filled
	 * on the UI thread once the times arrive. A null BusInfo leaves the row as it is.
	 */
	private void setChildView(final ViewChildHolder holder, final int group, final int child) {
		new Thread(new Runnable() {
			public void run() {
				final BusInfo busInfo = getChild(group, child);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(busInfo!=null){
							String bus = busInfo.getBusTime1();
							holder.favChildRouteText.setText(busInfo.getRoute());
							holder.favChildDirectionText.setText(busInfo.getDirection());
							holder.favChildStopText.setText(busInfo.getStop());

							// A bus time starting with "No" shows "No Bus" and hides the minutes
							// label and the alert button. Any other value, such as "7", is shown
							// as is with both made visible.
							holder.favChildBusText.setText( bus.startsWith("No") ? "No Bus" : bus);

							holder.favChildLastUpdate.setText(busInfo.getLastUpdate());

							if(!bus.startsWith("No")){
						    	holder.favChildBusMin.setVisibility(View.VISIBLE);
						    	holder.favChildAlertButton.setVisibility(View.VISIBLE);
							}
							else{
								holder.favChildBusMin.setVisibility(View.INVISIBLE);
								holder.favChildAlertButton.setVisibility(View.INVISIBLE);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Rows can't be selected, so a row acts only through its alert and refresh buttons.
	 */
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return false;
	}

	public int getChildrenCount(final int groupPosition) {
		return groups.get(groupPosition).children.size();
	}
	public Object getGroup(final int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public void onGroupCollapsed(final int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// Only the child view is dropped, so the next expansion fetches again while the group row
		// stays cached.
		masterViewHolder.childView.remove(groupPosition);
	}

	public void onGroupExpanded(final int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	public long getGroupId(final int groupPosition) {
		return 0;
	}
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		// Binding runs unless convertView is this group's own cached view, which is returned as is,
		// keeping the text and checked state from its last bind. With no convertView, or for a group
		// with no cached view yet, a new row is inflated.
		if(convertView==null || masterViewHolder.groupView.get(groupPosition)!=convertView){
			if(convertView==null || masterViewHolder.groupView.get(groupPosition)==null){
			View view = inflater.inflate(R.layout.listrow_group, null);
			ViewGroupHolder viewHolder = new ViewGroupHolder();
			viewHolder.favGroupCheckedText = (CheckedTextView) view.findViewById(R.id.favGroupCheckedText);
			viewHolder.favGroupImageButton1 = (ImageButton) view.findViewById(R.id.favGroupImageButton1);
			view.setTag(viewHolder);
			masterViewHolder.groupView.put(groupPosition, view);

			}

			// The holder comes from this group's cached view, not from convertView, so binding
			// always targets the group's own row.
			final ViewGroupHolder holder  = (ViewGroupHolder)masterViewHolder.groupView.get(groupPosition).getTag();
			isGroupRunning.add(groupPosition);

			final FavoriteGroup<WebFeed> group = (FavoriteGroup<WebFeed>) getGroup(groupPosition);
			holder.favGroupCheckedText.setText(group.string);
			holder.favGroupCheckedText.setChecked(isExpanded);

			// Making the button non-focusable lets the row itself still receive clicks for
			// expanding and collapsing.
			holder.favGroupImageButton1.setFocusable(false);

			holder.favGroupImageButton1.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					new AlertDialog.Builder(activity)
	                .setTitle("Delete Favorite")
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	// Delete the favorite and requery
	                    	cdb.openWrite();
	                		// This deletes by the id of the group's first feed, the same feed a
	                		// long press in FavoriteFragment2 acts on.
	                		cdb.deleteFromSettings(group.children.get(0).getId());
	                		cdb.close();

	                		if(activity instanceof FragmentActivity){
	                			FragmentManager fm = activity.getSupportFragmentManager();
	                			List<Fragment> fs = fm.getFragments();
	                			for (Fragment f : fs) {
	                				// Each FavoriteFragment2 found reloads its data and swaps in a
	                				// new fragment, which builds a new adapter.
	                				if (f instanceof FavoriteActivity2.FavoriteFragment2) {
	                					((FavoriteActivity2.FavoriteFragment2) f).requery();
	                				}
	                			}
	                		}
	                    }
	                })
	                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    }
	                }).show();
				}
			});
		}
		return masterViewHolder.groupView.get(groupPosition);
	}
	public boolean hasStableIds() {
		// No ids are stable, in line with getGroupId and getChildId always returning 0.
		return false;
	}
}
