/*
 * Pairs a category id with the name shown for it.
 */
package com.elrirel.data;

public class CatagoryItem {
	public String cataId;
	public String showName;

	public CatagoryItem(){

	}

	public CatagoryItem(String cataId, String showName) {
		this.cataId = cataId;
		this.showName = showName;
	}

	/**
	 * With only an id, the id also serves as the display name.
	 */
	public CatagoryItem(String cataId) {
		this.cataId = cataId;
		this.showName = cataId;
	}
}
