/*
 * Login result variant that carries gender as an int and converts into the enum-based
 * TYLoginReturnData by matching that int against eTYGender ordinals.
 */
package com.elrirel.data;

public class TYLoginReturnDataWithIntGender {

    public String access_token;
    public String token_type;
    public String userName;
    public String userId;
    public int gender;
    public String userPic;
    public String userNotice;
    public String userqqgroup;
    public String loginSource;

    /**
     * Builds a new object and copies the fields one by one.
     */
    public TYLoginReturnData toLoginReturnData() {
        TYLoginReturnData returnData = new TYLoginReturnData();
        returnData.access_token = access_token;
        returnData.token_type = token_type;
        returnData.userId = userId;
        returnData.userName = userName;
        // Ordinals follow the enum order, so 0 gives Male and 1 gives Female; anything else, such
        // as 7 or -1, falls back to Other.
        if (gender == eTYGender.Male.ordinal()) {
            returnData.gender = eTYGender.Male;
        } else if (gender == eTYGender.Female.ordinal()) {
            returnData.gender = eTYGender.Female;
        } else {
            returnData.gender = eTYGender.Other;
        }
        returnData.userPic = userPic;
        returnData.userNotice = userNotice;
        returnData.userqqgroup = userqqgroup;
        return returnData;
    }
}
