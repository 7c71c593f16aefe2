/*
 * A hot expression text paired with how many times it has been used.
 */
package com.elrirel.data;

public class MyHotExpressItem {
	public String hotExpress;
	public int useCount;
}
