/*
 * Holder for one favorite whose values are set once in the constructor and only read. The id is
 * the long row id of the favorite in the settings table, and the position is kept as text.
 */
package com.oblaria.plus.model;

/**
 * One saved favorite: the settings row id, where the stop is and the name the user gave it.
 */
public class WebFeed {

	private long id;
	private String agency;
	private String route;
	private String stop;
	private String lat;
	private String lng;
	private String stopName;

	/**
	 * All six arguments after id are Strings, so swapped arguments compile without error. The
	 * order is agency, route, stop, lat, lng, stopName.
	 */
	public WebFeed(long id, String agency, String route, String stop, String lat, String lng, String stopName) {
		this.id = id;
		this.agency = agency;
		this.route = route;
		this.stop = stop;
		this.lat = lat;
		this.lng = lng;
		this.stopName = stopName;
	}

	public long getId() {
		return id;
	}

	public String getAgency() {
		return agency;
	}

	public String getRoute() {
		return route;
	}

	public String getStop() {
		return stop;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getStopName() {
		return stopName;
	}

}
