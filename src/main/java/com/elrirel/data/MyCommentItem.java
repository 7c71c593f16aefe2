/*
 * A comment on a resource, with its author, one optional media attachment, vote counts, nested
 * replies and the user it answers.
 */
package com.elrirel.data;

import java.util.ArrayList;
import java.util.Date;

public class MyCommentItem extends TYResourceIdentity{

	public Date modifiedTime;
	public String resourceId;
	public String parentResId;
	public int parentResType;
	public TYUserPublicInfo authorInfo;
	public String commentText;//评论文本
	public String commentMediaUrl;//先支持单个 评论媒体附件 http url
	public String commentMediaPreviewUrl;//先支持单个 评论媒体附件 小图，缩略图
	public long likeCount;
	public long dislikeCount;
	public MySize mediaSize;
	public ArrayList<MyCommentItem> childrenComments;

	public TYUserPublicInfo towhoInfo;

	/**
	 * Builds a fresh item holding only what a new post needs: ids, parent type, text, media and
	 * reply target. Author, time, counts and children stay unset, and mediaSize and towhoInfo are
	 * shared with this item, not copied.
	 */
	public MyCommentItem toPostNewComment(){
		MyCommentItem item = new MyCommentItem();
		item.resourceId = resourceId;
		item.parentResId = parentResId;
		item.resId = resId;
		item.parentResType = parentResType;
		item.commentText = commentText;
		item.commentMediaUrl = commentMediaUrl;
		item.commentMediaPreviewUrl = commentMediaPreviewUrl;
		item.mediaSize = mediaSize;
		item.towhoInfo = towhoInfo;
		return item;
	}
}
