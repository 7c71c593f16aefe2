/*
 * Answers any user-info notification by reloading the current user from the data layer and
 * redrawing the given fragment. The notification name and values are not read.
 */
package app.apprentice;

import analytics.NotificationCenter;

import app.util2.ThreadPools;

import com.elrirel.mode.EmojiDataLayer;

import java.util.Map;

public class UserInfoChangedListener implements NotificationCenter.NamedObserver {
    private final UserInfoFragment fragment;

    public UserInfoChangedListener(UserInfoFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public void onNotification(String name, Map<String, Object> values) {
        // refreshUserInfo sets view contents, so the reload and refresh are run through the UI
        // thread.
        ThreadPools.runOnUiThread(()-> {
                fragment.userInfo = EmojiDataLayer.getInstance().getUserInfo();
                fragment.refreshUserInfo();
            });
    }
}
