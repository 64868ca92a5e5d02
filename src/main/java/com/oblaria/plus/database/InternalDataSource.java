/*
 * Stores bus-stop alerts, favorite stops and named settings as rows of one SETTINGS table, told
 * apart by the fieldname column and kept in generic columns value1 to value7 plus status. It also
 * fetches live bus predictions by posting to a prediction page and scraping its HTML with Jsoup,
 * and reads a small news-status JSON document. Alert methods and deleteFromSettings use whatever
 * handle open() or openWrite() last stored, so the caller must open first. The favorite and
 * setting methods open the database themselves and then call close(), which leaves the shared
 * handle closed for later alert calls.
 */
package com.oblaria.plus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblaria.plus.model.BusInfo;
import com.oblaria.plus.model.NewStatus;
import com.oblaria.plus.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InternalDataSource {
	
	// Database fields
	private SQLiteDatabase database;
	/**
	 * One helper backs every handle; close() closes the database the helper opened, so any call
	 * that ends in close() requires a new open() before the shared database field is used again.
	 */
	private DataBaseHelper dbHelper;
	/**
	 * ALERT and FAVORITE are the fieldname values that mark a row's kind, and SETTINGS names the
	 * single table that holds all of them.
	 */
	public static final String ALERT = "alert";
	public static final String FAVORITE = "favorite";
	public static final String SETTINGS = "settings";
	private static final String XML_NextBusURL = "http://www.nextbus.com/webkit/";
	private final String newsStatusUrl = "http://appnews.newsfeed.example/getNewsStatus.json";
	
	private static final String ByLoc = "predsByLoc.jsp";
	private static final String ByStop = "predsForStop.jsp";

	public InternalDataSource(Context context) {
		dbHelper = new DataBaseHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	public void openWrite() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Alerts
	 **/

	public Cursor getAllAlerts() {
		// Alert rows keep the stop in value1, the route in value2, the wake time in value3,
		// latitude and longitude in value4 and value5, the agency in value6 and the final alert
		// time in value7. The cursor is returned at its first row and the caller must close it. On
		// an empty result isAfterLast() is already true, so loops over it do nothing.
		Cursor cursor = database.query(SETTINGS, new String[] { "_id", "fieldname", "value1", "value2", "value3",
				"value4", "value5", "value6", "value7","status" }, "fieldname = ?", new String[] { ALERT }, null,
				null, null);
		cursor.moveToFirst();
		Log.d("GetAllAlerts Size: ", "" + cursor.getCount());		
		return cursor;
	}
	
	public ArrayList<Map<String, String>> getAllAlertsList() {
		ArrayList<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();
		Map<String, String> map;
		Cursor alarmCursor =  getAllAlerts();
		while (!alarmCursor.isAfterLast()) {
			// Cursor indexes follow the projection above: index 0 is _id, index 1 (fieldname) is
			// skipped, and indexes 2 to 9 are value1 to value7 and status.
			map = putAlertData(alarmCursor.getString(0), alarmCursor.getString(2), alarmCursor.getString(3), alarmCursor
				.getString(4), alarmCursor.getString(5), alarmCursor.getString(6),alarmCursor.getString(7),alarmCursor.getString(8),alarmCursor.getString(9));
			fillMaps.add(map);
			alarmCursor.moveToNext();
		}
		alarmCursor.close();
		return fillMaps;
	}
	
	public Cursor getAlertStatus(String stopName,String route,String wakeTime) {
		// A row matches only when stop, route and wake time are all equal. The wake time is bound
		// as a string against value3.
		Cursor cursor = database.query(SETTINGS, new String[] { "_id","status" }, "fieldname = ? AND value1=? AND value2=? AND value3=?", new String[] { ALERT,stopName,route,wakeTime}, null,
				null, null);
		cursor.moveToFirst();
		Log.d("GetAlertStatus Size: ", "" + cursor.getCount());
		return cursor;
	}
	
	public boolean setAlerts(String agency,String stopName,String route,String latt,String lng, int wakeTime, int finalAlertTime){
		// The int is turned into its decimal text, so 5 is stored as "5".
		return setAlerts(agency,stopName,route,latt,lng,wakeTime,""+finalAlertTime);
	}
	
	public boolean setAlerts(String agency,String stopName,String route,String latt,String lng, int wakeTime, String finalAlertTime){
		ContentValues values = new ContentValues();
		values.put("fieldname", ALERT);
		values.put("value6", agency);
		values.put("value1", stopName);
		values.put("value2", route);
		values.put("value3", wakeTime);
		values.put("value4", latt);
		values.put("value5", lng);
		// A null final time leaves value7 out of the insert, so the column keeps its default.
		if (finalAlertTime!=null)
			values.put("value7", finalAlertTime);
		long insertId = database.insert(SETTINGS, null, values);
		// The new row is read back only to log its count. A failed insert gives id -1, which
		// matches no row, and the method returns false.
		Cursor cursor = database.query(SETTINGS, new String[] { "_id", "fieldname", "value1", "value2" }, "_id = "
				+ insertId, null, null, null, null);
		Log.d("SetAlerts insert id: ", "" + insertId);
		Log.d("SetAlerts Size: ", "" + cursor.getCount());
		cursor.close();
		return insertId != -1;
	}
	
	public boolean disableAlert(Object alertId){
		// toString() lets the id arrive as a Long, Integer or String and still be bound as the _id
		// argument.
		String tmpAlertId = alertId.toString();
		ContentValues values = new ContentValues();
		// Status 0 marks an alert as off and 1 as on. The result is true only when some row with
		// that _id was changed.
		values.put("status", 0);
		long rows = database.update(SETTINGS, values, "_id = ?", new String[] { tmpAlertId });
		Log.d("disableAlert : ", "" + rows);
		return (rows >0);
	}
	
	public boolean enableAlert(Object alertId){
		String tmpAlertId = alertId.toString();
		ContentValues values = new ContentValues();
		values.put("status", 1);
		long rows = database.update(SETTINGS, values, "_id = ?", new String[] { tmpAlertId });
		Log.d("enableAlert : ", "" + rows);
		return (rows >0);		
	}
	
	
	/**
	 * Favorite
	 **/

	public Cursor getAllFavorite() {
		Cursor cursor = database.query(SETTINGS, new String[] { "_id", "fieldname", "value1", "value2", "value3",
				"value4", "value5","status" }, "fieldname = ?", new String[] { FAVORITE }, null, null, "value4");
		cursor.moveToFirst();
		Log.d("GetAllFavorite Size: ", "" + cursor.getCount());
		return cursor;
	}
	
	public ArrayList<Map<String, String>> getAllFavoriteList() throws Exception {
		ArrayList<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();
		Map<String, String> map;		
		List<String> busTimes = new ArrayList<String>();
		// A row that can't be read, such as a value3 without ';', throws to the caller.
		Cursor favCursor = getAllFavorite();
		try {
			while (!favCursor.isAfterLast()) {
				// value3 holds "stopName;stop"
				String[] tmp = favCursor.getString(4).split(";");
				// Favorite columns map as follows: index 2 is the agency, 3 the route, 5 and 6
				// latitude and longitude, and 0 the _id. A value3 of "Main St;1234" gives stopName
				// "Main St" and stop "1234".
				map = putFavoriteData(favCursor.getString(2), favCursor.getString(3), tmp[0], favCursor.getString(5), favCursor
						.getString(6), busTimes.size() >= 1 ? busTimes.get(0) : null, busTimes.size() >= 2 ? busTimes.get(1) : null, tmp[1], favCursor.getString(0));	
				fillMaps.add(map);					
				favCursor.moveToNext();
			}
		} finally {
			// The cursor is closed even when a row throws part way through the list.
			favCursor.close();
		}
		return fillMaps;
	}
	
	/**
	 * getFavoriteId opens and closes its own connection, so this check leaves the shared handle
	 * closed.
	 */
	public boolean isFavoriteSaved(String mAgency, String mRoute, String mStopName) {
		if (getFavoriteId(mAgency, mRoute, mStopName) != -1)			
			return true;
		else			
			return false;
	}
	
	public int getFavoriteId(String mAgency, String mRoute, String mStopName) {
		Cursor cursor;
		int id = -1;
		try {
			open();
			// The stop name is matched with LIKE '%name%', so it finds value3 text of the form
			// "stopName;stop". It also finds any stored name that contains the given text, and '%'
			// or '_' in the name act as wildcards. The first matching row's _id is returned.
			// Errors are printed and give -1.
			cursor = database.query(SETTINGS, new String[] { "_id", "fieldname" }, "fieldname = ? AND value1 = ? AND value2 = ? AND value3 like ?",
					new String[] { FAVORITE, mAgency, mRoute, "%" + mStopName + "%" }, null, null, null);		
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				id = cursor.getInt(cursor.getColumnIndex("_id"));			
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			close();
		}
		return id;
		
	}
	
	public void setFavorite(String mStopName,String latt,String lng) {
		// Agency and route are stored as null, and the insert result is dropped.
		setFavorite(null,null,mStopName,latt,lng);
	}
	
	/**
	 * Returns false only when an exception is thrown. The database is closed again in every case.
	 */
	public boolean setFavorite(String agency, String route,String mStopName, String latt, String lng) {
		try {
			openWrite();
			ContentValues values = new ContentValues();
			values.put("fieldname", FAVORITE);
			values.put("value1", agency);
			values.put("value2", route);		
			values.put("value3", mStopName);
			values.put("value4", latt);
			values.put("value5", lng);		
			long insertId = database.insert(SETTINGS, null, values);
			Log.d("SetFavorite insert id: ", "" + insertId);
		} catch (Exception e) {
			return false;
		} finally{
			close();
		}	
		return true;
	}
	
	public boolean updateFavorite(String agency, String route,String mStopName, String latt, String lng) {
		try {
			openWrite();
			ContentValues values = new ContentValues();
			values.put("fieldname", FAVORITE);
			values.put("value1", agency);
			values.put("value2", route);		
			values.put("value3", mStopName);
			values.put("value4", latt);
			values.put("value5", lng);		
			// Every favorite row with this agency and route is overwritten with the new stop name
			// and coordinates. The return value does not depend on how many rows changed, and
			// nothing is inserted when no row matches.
			long rows = database.update(SETTINGS,values , "fieldname = ? AND value1 = ? AND value2 = ?",new String[] { FAVORITE,agency,route });
			Log.d("SetFavorite update id: ", "" + rows);
		} catch (Exception e) {
			return false;
		}	finally{
			close();
		}
		return true;
	}
	
	/**
	 * Settings
	 **/

	public Cursor getSetting(String settingName) {
		// The database is opened here and not closed, so the returned cursor stays readable. The
		// caller closes the cursor.
		open();
		Cursor cursor = database.query(SETTINGS, new String[] { "_id", "fieldname", "value1", "value2", "value3",
				"value4","status" }, "fieldname = ?", new String[] { settingName }, null, null, null);
		cursor.moveToFirst();
		Log.d("GetAllSetting Size: ", "" + cursor.getCount());
		return cursor;
	}

	/**
	 * Works as an upsert: rows with this fieldname are updated, and if none changed a new row is
	 * inserted. Null value2 to value4 are left out, so an update keeps their old values. The
	 * return is the updated-row count: 0 after a fresh insert, 1 when one existing row was
	 * replaced, and -1 on error.
	 */
	public long setSetting(String settingName, String value1, String value2, String value3, String value4) {
		long rows = -1;
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("fieldname", settingName);
			values.put("value1", value1);
			if(value2!=null)
				values.put("value2", value2);
			if(value3!=null)
				values.put("value3", value3);
			if(value4!=null)
				values.put("value4", value4);
			rows = database.updateWithOnConflict(SETTINGS, values, "fieldname = ?", new String[] { settingName }, SQLiteDatabase.CONFLICT_REPLACE);	
			Log.d("SetSetting upgrade id: ", "" + rows);
			if(rows==0){
				long insertId = database.insert(SETTINGS, null, values);
				Log.d("SetSetting insert id: ", "" + insertId);
			}			
		} catch (Exception e) {
			e.printStackTrace();
			rows = -1;
		}	finally{
			close();
		}
		return rows;
	}
	public boolean deleteFromSettings(long rowIndex) {
		try {
			// Uses the shared handle as it stands, so the database must already be open for
			// writing.
			long del = database.delete(SETTINGS, "_id=?", new String[] { rowIndex + "" });
			Log.d("SetFavorite delete id: ", "" + del);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}	
		
	/**
	 * Posts the a, r, s, lat and lng form fields to the stop-prediction page and scrapes the
	 * reply. Any missing element throws IndexOutOfBoundsException, which is printed, and null is
	 * returned. Jsoup treats timeout(0) as no time limit.
	 */
	public BusInfo getBusTimeFromWebServiceXML(String agency, String route, String stop,String lat, String lng) {		
		List<String> data = new ArrayList<String>();
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, String> data1 = new HashMap<String, String>();
		BusInfo busInfo = null;
		data1.put("a",agency);
		data1.put("r",route);
		data1.put("s",stop);
		data1.put("lat",lat);
		data1.put("lng",lng);
		try {
			Connection con = Jsoup.connect(XML_NextBusURL+ByStop).data(data1).userAgent("Mozilla").cookie("auth", "token").timeout(0);
			Document html = con.post();
			
			if(html!=null){
				Elements label = html.getElementsByClass("label");
				Elements values = html.getElementsByClass("value");
				Elements date = html.getElementsByClass("lastUpdated");
				Element buses = html.getElementsByClass("largePrediction").get(0);
				// The prediction text is split on '&' and a "min" suffix is stripped, so "3 min &
				// 12 min" yields "3" and "12". Text without "min", such as "No prediction", is
				// kept as trimmed.
				String[] arr = buses.ownText().split("&");
				for (String s : arr){
					s =  s.trim();
					if(s.contains("min")){
						s = s.split("min")[0].trim();
					}
					data.add(s);
				}
				// The first three "value" elements give route, direction and stop, then come the
				// last-updated text and up to two bus times. A missing time is passed as null.
				busInfo = new BusInfo(values.get(0).ownText(), values.get(1).ownText(),values.get(2).ownText(), date.get(0).ownText(), data.size()>0? data.get(0):null, data.size()>1? data.get(1):null);
				Log.d(getClass().getName(), "Bus Info: Route:" + values.get(0).ownText() + " Direction:"+ values.get(1).ownText() + " Stop:"+ values.get(2).ownText() +" Bus1:" + (data.size()>0? data.get(0):null)  + " Bus2:" + (data.size()>1? data.get(1):null));
				return busInfo;
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return busInfo;
	}
	
	public NewStatus getNewStatus(){
		NewStatus ns = null;
		try{
			// The response body must be a JSON object with an int "id" and a string "msg". A
			// missing key or bad JSON is logged, and null is returned.
			String d = Jsoup.connect(newsStatusUrl).userAgent("Mozilla").timeout(0).execute().body();			
			JSONObject jsonObj = new JSONObject(d);
			ns = new NewStatus(jsonObj.getInt("id"), jsonObj.getString("msg"));
		}catch (JSONException e) {			
			Log.e(getClass().getName(), "Cannot process JSON results", e);
		}catch(Exception e){
			Log.e(getClass().getName(), "News Status error", e);
		}
		return ns;
	}
	
	
	/**
	 * Builds one list row for favorites. The two bus times pass through setBusTimes before they
	 * are stored under bus1 and bus2.
	 */
	private HashMap<String, String> putFavoriteData(String value1, String value2, String value3, String value4,String value5,String value6,String value7,String value8, String value9) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("agency", value1);		
		map.put("route", value2);
		map.put("stopName", value3);
		map.put("lat", value4);
		map.put("lng", value5);	
		map.put("bus1", setBusTimes(value6));
		map.put("bus2", setBusTimes(value7));
		map.put("stop", value8);
		map.put("id", value9);
		return map;
	}
	
	private HashMap<String, String> putAlertData(String value0, String value1, String value2, String value3, String value4,
			String value5, String value6, String value7, String value8) {
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("_id", value0);
		map.put("stop", value1);
		map.put("route", value2);
		map.put("wakeTime", value3);
		map.put("lat", value4);
		map.put("lng", value5);
		map.put("agency",value6);
		map.put("finalAlertTime", value7);
		map.put("status",value8);
		// The log line leaves out value8, the status.
		Log.d("###","value0 " +value0+" value1 " +value1+" value2 " +value2+" value3 " +value3+" value4 " +value4
				+" value5 " +value5+" value6 " +value6+" value7 " +value7);
		return map;
	}
	
	/**
	 * Null stays null, and text starting with "No" becomes "No Bus". A plain integer such as "7"
	 * becomes "7 min". Other text, such as " 7" with a space or "Arriving", fails parseInt and is
	 * returned unchanged.
	 */
	private String setBusTimes(String time) {
		
		if(time!=null){
			try{
				if(time.startsWith("No"))
					time = "No Bus";
				else
					time = Integer.parseInt(time) +" min";
			}catch (NumberFormatException e) {
			}		
		}
		
		
		return time;
	}

}
