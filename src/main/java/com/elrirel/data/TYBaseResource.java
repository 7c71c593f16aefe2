package com.elrirel.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * Common fields for published resources. The length limits in the comments are enforced by the
 * server.
 */
public class TYBaseResource extends TYResourceIdentity {
	public boolean isFeature ;//orCreate
	public boolean isReady;
	public Date modifiedTime;
	public String resDescription;//提供更详细的信息，当前资源的作用，或者用途，但绝大多数 不需要提供；Length : max 256 characters；注意与 title 的区分；
	public String title ;//Length : max 32 characters 不支持 html 标签；检查：如果有 html 标签，服务端自动剔除；
	public long useCount;//如：2 万
	public long useUsers;//如：200
	public int downloadCount;
	public int favoriteCount;
	public int likeCount;

	public ArrayList<String> catagories;//多个 Catagory，使用一个大类最新 ID 即可。
	public ArrayList<MyTag> tags;//每个 TAG 自行可以提供下隐藏 TAG，这些隐藏 TAG 需随着作品发布上传。

	public TYUserPublicInfo userInfo;//orCreate
	/**
	 * When set, unlockAction describes how the resource can be opened.
	 */
	public boolean isNeedUnlock;
	/*
	资源被“锁定”时，用此字段描述打开资源的行为；

    支持多语言描述：
	di：点赞
	ad：观看广告
	buy：购买
	product://1111：定义有购买内容；
	视资源支持的行为而定。例如，不支持点赞，则返回的数据不包含 di key。
	备注：可以不返回，默认可以下载
	 */
	public String unlockAction;
}
