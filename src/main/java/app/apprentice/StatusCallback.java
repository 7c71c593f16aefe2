/*
 * Callback that receives either a JSON status response or a membership status.
 */
package app.apprentice;

import com.elrirel.data.TYJsonStatusRes;

import layout.user.UserVipStatus;

public interface StatusCallback {
        public void onJsonStatus(TYJsonStatusRes val);
        public void onVipStatus(UserVipStatus vip);
    }
