/*
 * A tag string with a list of hidden tags that neither constructor sets.
 */
package com.elrirel.data;

import java.util.ArrayList;

public class MyTag {
	public String tag ;
	ArrayList<String> hidenTags;

	public MyTag(){

	}

	public MyTag(String mytag){
		this.tag = mytag;
	}
}
