/*
 * Login channels: none, Facebook or WeChat, at ordinals 0 to 2.
 */
package com.elrirel.data;

public enum eTYLoginCanal {
    eTYLoginCanal_none,
    eTYLoginCanal_facebook,
    eTYLoginCanal_weChat;

}
