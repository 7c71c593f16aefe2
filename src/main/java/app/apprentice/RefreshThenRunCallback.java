/*
 * Login callback used by ensureLoggedIn: it ignores the user object, refreshes the page's UI on
 * the UI thread, then runs the follow-up runnable if one was given; null means refresh only.
 */
package app.apprentice;

import com.elrirel.data.TYUserPublicInfo;

import app.callback.ActionCallback;

import app.util2.ThreadPools;

public class RefreshThenRunCallback implements ActionCallback<TYUserPublicInfo> {
    public final UserPageFragment page;
    public final Runnable runnable;

    public RefreshThenRunCallback(UserPageFragment userPageFragment, Runnable run) {
        this.page = userPageFragment;
        this.runnable = run;
    }

    @Override
    public void doAction(TYUserPublicInfo t) {
        ThreadPools.runOnUiThread(()->{
            page.refreshUserInfo();

            if (runnable != null) {
                runnable.run();
            }
        });

    }
}
