/*
 * Holds one bus timing result as plain strings: route, direction, stop, the last update, and two
 * bus times. It is filled either through the full constructor or through the no-argument one plus
 * setters.
 */
package com.oblaria.plus.model;

public class BusInfo {
	
	private String route;
	private String direction;
	private String stop;
	private String lastUpdate;
	/**
	 * This is the first of two times, and both are kept as given text with no parsing.
	 */
	private String busTime1;
	private String busTime2;

	public BusInfo(String route, String direction, String stop, String lastUpdate, String busTime1, String busTime2) {
		this.route = route;
		this.direction = direction;
		this.stop = stop;
		this.lastUpdate = lastUpdate;
		this.busTime1 = busTime1;
		this.busTime2 = busTime2;
	}
	
	/**
	 * Leaves every field null until the setters are called.
	 */
	public BusInfo() { }

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getStop() {
		return stop;
	}

	public void setStop(String stop) {
		this.stop = stop;
	}

	public String getBusTime1() {
		return busTime1;
	}

	public void setBusTime1(String busTime1) {
		this.busTime1 = busTime1;
	}

	public String getBusTime2() {
		return busTime2;
	}

	public void setBusTime2(String busTime2) {
		this.busTime2 = busTime2;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
}
