/*
 * Serializable summary of a user's master profile and VIP status, the apprentice count, and money
 * earned through apprentices.
 */
package com.elrirel.data;

import java.io.Serializable;

import layout.user.UserVipStatus;

public class UserRelationsData implements Serializable {
    public TYUserPublicInfo1 masterPublicInfo;
    public UserVipStatus masterVipStatus;

    public long ApprenticeCount;
    public long MoneyFromApprentice;
    public long MoneyFromApprenticeOfApprentice;
}
