/*
 * Menu action that starts a login-for-result on the page's host activity, handing itself to a
 * MasterRefreshCallback so the page refreshes afterward.
 */
package app.apprentice;

public class MasterRefreshRunnable implements Runnable {
    public final UserPageFragment page;

    public MasterRefreshRunnable(UserPageFragment page) {
        this.page = page;
    }

    @Override
    public void run() {


        RegisterLoginLauncher.INSTANCE.loginForResult(page.fragmentId, page.getHostActivity().getSupportFragmentManager(), new MasterRefreshCallback(MasterRefreshRunnable.this));

    }
}
