package com.elrirel.data;

import java.util.ArrayList;

/**
 * Fields shared by the search result items, which compare by resId.
 */
public class MyBaseResourceSearchItem {

	public String resId;

	public String title;
	public String desc ;
	public ArrayList<String> tags;

	/** The subclasses' equals compare by resId, so the hash is taken from it. */
	@Override
	public int hashCode() {
		return resId != null ? resId.hashCode() : 0;
	}
}
