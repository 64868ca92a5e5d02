/*
 * Holder for a news id and its message. MainActivity compares the id, as text, with the stored one
 * to decide whether to show the message.
 */
package com.oblaria.plus.model;

/**
 * The app news status: an id that changes with each new message, and the message.
 */
public class NewStatus {

	private int id;
	private String msg;

	public NewStatus(int id, String msg) {
		this.id = id;
		this.msg = msg;
	}

	public int getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}

}
