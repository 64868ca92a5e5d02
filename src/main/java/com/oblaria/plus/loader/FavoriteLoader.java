/*
 * Reads every saved favorite from the local data source as a list of string maps during a
 * background load, opening the source first and closing it whatever happens.
 */
package com.oblaria.plus.loader;

import android.content.Context;

import com.oblaria.plus.database.InternalDataSource;

import java.util.ArrayList;
import java.util.Map;

public class FavoriteLoader extends SimpleResultLoader<ArrayList<Map<String, String>>> {
	
	private InternalDataSource cdb;

    public FavoriteLoader(Context context) {
        super(context);
        cdb = new InternalDataSource(context);
    }

    @Override
    public ArrayList<Map<String, String>> loadInBackground() {
        // This empty list is what is returned when opening or reading throws.
        ArrayList<Map<String, String>> favorites = new ArrayList<Map<String, String>>();
        
        try {
            cdb.open();
            favorites = cdb.getAllFavoriteList();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
    		cdb.close();
		}
        
		return favorites;
    }

}
