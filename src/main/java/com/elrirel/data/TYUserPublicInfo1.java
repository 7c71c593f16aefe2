/*
 * Public user profile that stores gender as an int and offers a check for each value.
 */
package com.elrirel.data;

public class TYUserPublicInfo1 {
    public TYUserPublicInfo1() {
    }

    public String userId;
    public String nickName;
    public String userImageUrl;
    public int gender;
    public String userqqgroup;
    public String userNotice;
    /**
     * The codes are 1 for female, 0 for male and 2 for other; any other value makes all three
     * checks false.
     */
    public boolean isFemale() {
        return gender == 1;
    }
    public boolean isMale() {
        return gender == 0;
    }
    public boolean isOther() {
        return gender == 2;
    }
    public TYUserPublicInfo1(String userId, String nickName, String userImageUrl) {
        this.userId = userId;
        this.nickName = nickName;
        this.userImageUrl = userImageUrl;
    }
}
