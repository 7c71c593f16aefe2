/*
 * Featured tag with an image, a resource count and a category.
 */
package com.elrirel.data;

public class MyFeatureResourceTag extends TYResourceIdentity {
	public String imageUrl;
	public int resCount;
	public String tagName;//显示的 tag 名字，用于查找
	public String catagory;
	/**
	 * Compares by tagName only, not by resId; a null tagName matches nothing.
	 */
	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof MyFeatureResourceTag){
			MyFeatureResourceTag tag = (MyFeatureResourceTag) o;
			return tagName != null && tagName.equals(tag.tagName);
		}
		return false;
	}
}
