/*
 * Public user profile with id, nickname, image, gender, login channel, group and notice; it can be
 * built empty, from three strings or from login data.
 */
package com.elrirel.data;

public class TYUserPublicInfo {
    public TYUserPublicInfo() {
    }

    public String userId;
    public String nickName;
    public String userImageUrl;
    public eTYGender gender;
    public eTYLoginCanal canal;
    public String userqqgroup;
    public String userNotice;
    @Override
    public String toString() {
        return "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                '}';
    }

    public TYUserPublicInfo(String userId, String nickName, String userImageUrl) {
        this.userId = userId;
        this.nickName = nickName;
        this.userImageUrl = userImageUrl;
    }
    /**
     * Copies the profile fields from a login result, mapping userName to nickName and userPic to
     * userImageUrl; canal stays null, and data must not be null.
     */
    public TYUserPublicInfo(TYLoginReturnData data){
        this.nickName = data.userName;
        this.userId = data.userId;
        this.gender = data.gender;
        this.userImageUrl = data.userPic;
        this.userqqgroup = data.userqqgroup;
        this.userNotice = data.userNotice;
    }
}
