/*
 * Holder for one stored alert whose values are all set once in the constructor and only read
 * afterwards. Position, times and status are kept as text and idTag as an int. status has no
 * getter, so it is stored but never read through this class.
 */
package com.oblaria.plus.model;

/**
 * One stored arrival alert, as AlertReceiver reads it from the settings table.
 */
public class Alerts {

	private String agency;
	private String stop;
	private String bus;
	private String waitTime;
	private String lat;
	private String lng;
	private String finalTime;
	private String status;
	private int idTag;

	/**
	 * Eight of the nine parameters are Strings, so the compiler does not catch two of them passed
	 * in swapped order. The order is agency, stop, bus, waitTime, lat, lng, finalTime, status,
	 * then idTag.
	 */
	public Alerts(String agency, String stop, String bus, String waitTime, String lat, String lng, String finalTime, String status, int idTag) {
		this.agency = agency;
		this.stop = stop;
		this.bus = bus;
		this.waitTime = waitTime;
		this.lat = lat;
		this.lng = lng;
		this.finalTime = finalTime;
		this.status = status;
		this.idTag = idTag;
	}

	public String getAgency() {
		return agency;
	}

	public String getStop() {
		return stop;
	}

	public String getBus() {
		return bus;
	}

	public String getWaitTime() {
		return waitTime;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getFinalTime() {
		return finalTime;
	}

	public int getIdTag() {
		return idTag;
	}

}
