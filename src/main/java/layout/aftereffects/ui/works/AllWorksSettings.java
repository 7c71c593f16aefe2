/*
 * Shows a works page as a fragment whose behaviour comes from an Options object. show builds the
 * fragment with a container id and options, stores both in its arguments, and adds it over that
 * container on the back stack. onCreate reads them back, onCreateView hands the inflated layout to
 * an AllWorksController built from the activity, this fragment, the container id and the options,
 * and onDestroy releases that controller's tabs.
 */
package layout.aftereffects.ui.works;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrirel.R;

import app.callback.ActionCallback;
import fragments.FragmentCallbacks;

import java.io.Serializable;

public class AllWorksSettings extends Fragment implements FragmentCallbacks {
    /**
     * Used both as the fragment tag and as the back-stack entry name in show.
     */
    public static String TAG = "AEWorksFragment";
    public int containerId;
    public Options listener;
    public AllWorksController controller;

    /**
     * Used when the system recreates the fragment; onCreate then takes containerId and listener
     * back from the arguments.
     */
    public AllWorksSettings() {
    }

    /**
     * Keeps the values in fields for immediate use and in the arguments so a recreated instance
     * gets them back; the transient callback inside the options is not written when the arguments
     * are serialized.
     */
    public AllWorksSettings(int container, Options callback) {
        containerId = container;
        listener = callback;
        Bundle args = new Bundle();
        args.putInt("containerId", container);
        args.putSerializable("options", callback);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // For an instance made by the two-argument constructor these are the same values it
            // already holds.
            containerId = args.getInt("containerId");
            listener = (Options) args.getSerializable("options");
        }
    }

    /**
     * A null activity does nothing and null options become createDefault(); each call adds a new
     * instance without looking for one already tagged TAG.
     */
    public static void show(FragmentActivity activity, int container, Options supplyBlock) {
        if (activity == null)
            return;

        if (supplyBlock == null)
            supplyBlock = Options.createDefault();

        Options block = supplyBlock;
        FragmentManager fm = activity.getSupportFragmentManager();
        AllWorksSettings worksFrag = new AllWorksSettings(container, block);
        FragmentTransaction trans = fm.beginTransaction();
        // Only enter and exit animations are set, so popping this entry runs no custom animation.
        trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // add, not replace: whatever already sits in the container stays underneath, and Back pops
        // this entry.
        trans.add(worksFrag.containerId, worksFrag, TAG);
        trans.addToBackStack(TAG);
        trans.commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_all_works, container, false);
        // Built after inflation from the fields onCreate filled, so it sees the restored container
        // id and options.
        controller = new AllWorksController(getActivity(), this, containerId, listener);
        controller.initViews(ret);
        return ret;
    }

    /**
     * 判断返回时是否要关闭
     */
    public boolean shouldCloseOnBack() {
        // With no options the page does not close on Back.
        if (listener != null) {
            return listener.autoFinish;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is null when no view was ever created.
        if (controller != null) {
            controller.releaseTabs();
        }
    }

    /**
     * Field defaults give autoFinish false, showFilter and both tab flags true, and every other
     * flag false.
     */
    public static class Options implements Serializable {
        public boolean autoFinish = false;
        public boolean showTitle;
        public boolean showDelete;
        public boolean showEdit;
        public boolean showUpload;
        public boolean showFilter = true;
        public boolean showExport;
        /** Which tabs the works page shows: own projects, and bought templates. */
        public boolean showProjectsTab = true;
        public boolean showTemplatesTab = true;
        /**
         * May be null; createDefault sets none. Not written when the options are saved.
         */
        public transient ActionCallback<WorkItem2> callback;

        /**
         * Turns on title, edit, delete, upload and export and turns the filter off; autoFinish
         * stays false and no callback is set.
         */
        public static Options createDefault() {
            Options ret = new Options();
            ret.showTitle = true;
            ret.showEdit = true;
            ret.showDelete = true;
            ret.showUpload = true;
            ret.showFilter = false;
            ret.showExport = true;
            return ret;
        }
    }
}
