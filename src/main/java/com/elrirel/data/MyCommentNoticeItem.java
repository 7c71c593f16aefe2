/*
 * Notice of a comment between two users, carrying the comment text, the parent comment text and
 * the emoji resource involved.
 */
package com.elrirel.data;

/**
 * 目前先只支持emoji的评论及通知结构
 */
public class MyCommentNoticeItem  extends TYResourceIdentity{

    public int commentType;//1: emoji
    public TYUserPublicInfo fromAuthorInfo;
    public TYUserPublicInfo toAuthorInfo;
    public int commentStatus;//1 - 已阅读，0-未阅读，
    public String commentId;
    public String commentText;
    public String parentCommentId;
    public String parentCommentText;

    public MyEmojiItem resource;
}
