/*
 * A titled group whose child list starts empty and is filled by callers.
 */
package com.oblaria.plus.model;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroup<T> {
	
	public String string;
	public final List<T> children = new ArrayList<T>();
	
	public FavoriteGroup(String string) {
		this.string = string;
	}

}
