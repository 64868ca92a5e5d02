/*
 * Fetches bus timing info for one feed's agency, route, stop and coordinates through the data
 * source's web-service call, then closes the source.
 */
package com.oblaria.plus.loader;

import android.content.Context;

import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.model.BusInfo;
import com.oblaria.plus.model.WebFeed;

public class BusLoader extends SimpleResultLoader<BusInfo> {
	
	private InternalDataSource cdb;
	private WebFeed feed;

	public BusLoader(Context context, WebFeed feed) {
        super(context);
        this.feed = feed;
        cdb = new InternalDataSource(context);
    }

	@Override
	public BusInfo loadInBackground() {
		// Stays null when the fetch throws, so callers must handle a null result.
		BusInfo buses = null;

		try {
			buses = cdb.getBusTimeFromWebServiceXML(feed.getAgency(), feed.getRoute(), feed.getStop(), feed.getLat(), feed.getLng());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
    		cdb.close();
		}
        
		return buses;
	}

}
