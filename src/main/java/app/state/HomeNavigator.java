/*
 * Holds one static HomeNavigatorListener, replaced on each setListener call, that receives a
 * FragmentActivity through onActivityReady.
 */
package app.state;

import androidx.fragment.app.FragmentActivity;

public class HomeNavigator {
    public static void setListener(HomeNavigatorListener listener) {
        HomeNavigator.listener = listener;
    }

    public static HomeNavigatorListener listener;

    public interface HomeNavigatorListener {
        void onActivityReady(FragmentActivity activity);
    }
}
