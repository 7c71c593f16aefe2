/*
 * Login callback that, once a user arrives, refreshes the user page on the UI thread and then runs
 * the stored runnable only when the page's isLoggedIn() returns false.
 */
package app.apprentice;

import com.elrirel.data.TYUserPublicInfo;

import app.callback.ActionCallback;

import app.util2.ThreadPools;

public class LoginRefreshCallback   implements ActionCallback<TYUserPublicInfo> {
    public final UserPageFragment page;
    public final Runnable runnable;

    public LoginRefreshCallback(UserPageFragment page,final Runnable run) {
       this.page=page;
        this.runnable=run;

    }

    @Override
    public void doAction(TYUserPublicInfo t) {
ThreadPools.runOnUiThread(()->{
    page.refreshUserInfo();

    if (!page.isLoggedIn()) {
        runnable.run();

    }
});

    }
}
