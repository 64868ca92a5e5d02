package com.oblaria.plus.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The children list is never replaced, only its contents change.
 */
public class FavoriteGroup {
	
	public String string;
	public final List<WebFeed> children = new ArrayList<WebFeed>();
	
	public FavoriteGroup(String string) {
		this.string = string;
	}

}
