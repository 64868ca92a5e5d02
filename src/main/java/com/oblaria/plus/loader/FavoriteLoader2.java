/*
 * Turns each saved favorite into a one-item group keyed by its row position, collected in a sparse
 * array returned to the caller. loadInBackground walks the data source's favorite cursor, builds a
 * WebFeed per row and passes it to createData, which titles the group with the route and stop name
 * and appends it to the shared groups field. The cursor and the source are closed whatever
 * happens.
 */
package com.oblaria.plus.loader;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.model.FavoriteGroup;
import com.oblaria.plus.model.WebFeed;

public class FavoriteLoader2 extends SimpleResultLoader<SparseArray<FavoriteGroup<WebFeed>>> {

	/**
	 * Kept as a field that createData fills; each load starts it anew, so a deleted favorite
	 * leaves no group behind.
	 */
	private SparseArray<FavoriteGroup<WebFeed>> groups = new SparseArray<FavoriteGroup<WebFeed>>();
	private InternalDataSource cdb;

    public FavoriteLoader2(Context context) {
        super(context);
        cdb = new InternalDataSource(context);
    }

    @Override
    public SparseArray<FavoriteGroup<WebFeed>> loadInBackground() {
        groups = new SparseArray<FavoriteGroup<WebFeed>>();
        Cursor cursor = null;
        try {
        	int i = 0;

        	cdb.open();
    		cursor = cdb.getAllFavorite();

			while (!cursor.isAfterLast()) {
				// Column 4 packs two values split on ';'. Part 1 is the fourth constructor
				// argument and part 0 the last, so a value without ';' throws and ends the load
				// with only the groups built so far.
				String[] values = cursor.getString(4).split(";");

				long id = Long.parseLong(cursor.getString(0));
				WebFeed feed = new WebFeed(id, cursor.getString(2), cursor.getString(3), values[1], cursor.getString(5), cursor.getString(6), values[0]);
				createData(i, feed);

				i++;
				cursor.moveToNext();
			}
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	if (cursor != null)
        		cursor.close();
    		cdb.close();
		}
        
		return groups;
    }

    public void createData(int position, WebFeed feed) {
        FavoriteGroup<WebFeed> group = new FavoriteGroup<WebFeed>(feed.getRoute() + " at " + feed.getStopName());
        group.children.add(feed);

        groups.append(position, group);
    }
}
