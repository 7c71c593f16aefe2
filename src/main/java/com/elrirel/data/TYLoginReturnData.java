/*
 * Serializable login result holding the access token, token type, user identity, gender as an
 * enum, picture, notice and group fields.
 */
package com.elrirel.data;

import java.io.Serializable;

public class TYLoginReturnData implements Serializable {
    public String access_token;
    public String token_type;
    public String userName;
    public String userId;
    public eTYGender gender;
    public String userPic;
    public String userNotice;
    public String userqqgroup;
    @Override
    public String toString() {
        // Prints every field, the token included, as key=value pairs wrapped in braces.
        return "{" + "access_token='" + access_token + '\'' + ", token_type='" + token_type + '\'' + ", userName='" + userName + '\'' + ", userId='" + userId + '\'' + ", gender=" + gender + ", userPic='" + userPic + '\'' + ", userNotice='" + userNotice + '\'' + ", userqqgroup='" + userqqgroup + '\'' + '}';
    }
}
