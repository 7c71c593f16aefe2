/*
 * Serializable login data from an external provider, with tokens, platform, profile fields and an
 * anonymous user id.
 */
package com.elrirel.data;

import java.io.Serializable;

public class TYExternalLoginData implements Serializable {
	public String accessToken;
	public String refreshToken;
	public String provider;
	public int clientPlatform;
	public String email;
	public String userId;
	public String userNick;
	public String userPic;
	public eTYGender gender;
	public String signature;
	public String anonymousUserId;


	public TYExternalLoginData() {

	}

	/**
	 * Builds a new instance field by field instead of calling super.clone, so the class does not
	 * need Cloneable. Every one of the eleven declared fields is copied; the object fields are
	 * copied as references.
	 */
	@Override
	public TYExternalLoginData clone() {
		TYExternalLoginData rv = new TYExternalLoginData();
		rv.accessToken = this.accessToken;
		rv.refreshToken = this.refreshToken;
		rv.provider = this.provider;
		rv.userId = this.userId;
		rv.clientPlatform = this.clientPlatform;
		rv.email = this.email;
		rv.userNick = this.userNick;
		rv.userPic = this.userPic;
		rv.anonymousUserId = this.anonymousUserId;
		rv.gender = this.gender;
		rv.signature = this.signature;
		return rv;
	}
}
