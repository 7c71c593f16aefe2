/*
 * Defines a tab page of works that can build its fragment, load, refresh, count and delete works,
 * and report changes to a listener.
 */
package layout.aftereffects.ui.works;

import androidx.fragment.app.Fragment;

import app.callback.ActionCallback;

public interface WorkFrame{
    Fragment createFragment();
    String getName();
    void refresh();
    void setListener(WorkFrameListener listener);
    void setMode(int mode);
    int getWorkCount();
    void loadWorks(boolean sortByModified, ActionCallback<WorkItem2> callback);
    boolean isActionVisible();
    int getTitleRes();
    void deleteAll();
}
