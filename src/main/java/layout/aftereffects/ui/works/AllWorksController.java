/*
 * Builds and drives a tabbed screen of works in which each tab owns a WorkFrame that lists
 * projects or templates inside a ViewPager. initViews must run first: initTopViews wires the
 * cancel, refresh and delete-all buttons, then initTabs adds tabs from the options and sets the
 * titles that createFrame later matches. The pager adapter creates frames lazily as pages are
 * requested and stores them in workFrames in tab order. Tab selection, page swipes and frame
 * change callbacks all update the shared title and action views for whichever frame is current.
 */
package layout.aftereffects.ui.works;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppLogger;
import app.util2.AppUtils;

public class AllWorksController implements WorkFrameListener{
    public FragmentActivity activity;
    public AllWorksSettings.Options options;
    public WorkPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    /**
     * Passed to every frame created by createFrame through setMode.
     */
    public int mode;
    public TextView titleView;
    public TextView deleteAllView;
    public TextView extraActionView;
    public ViewPager viewPager;
    /**
     * Filled only by WorkPagerAdapter as pages are first requested, so it can be shorter than the
     * tab count; every lookup bounds-checks its index first.
     */
    public List<WorkFrame> workFrames = new ArrayList<WorkFrame>();
    public Fragment parentFragment;
    public String projectsTitle;
    public String templatesTitle;

    public AllWorksController(FragmentActivity activity, Fragment parentFragment, int mode,AllWorksSettings.Options options){
        this.activity = activity;
        this.mode = mode;
        this.parentFragment = parentFragment;
        // A null options argument falls back to the defaults, so the other methods can read
        // options without null checks.
        this.options = options != null ? options : AllWorksSettings.Options.createDefault();
    }

    @Override
    public void onFrameChanged(WorkFrame frame){
        // Frames that are not on the visible page are ignored; indexOf returns -1 for an unknown
        // frame, which never equals a pager position. For a current frame named "A" holding 3
        // works the title reads "A(3)".
        if(workFrames.indexOf(frame) == viewPager.getCurrentItem()){
            titleView.setText(String.format("%s(%d)", frame.getName(), frame.getWorkCount()));
        }
    }


    public void refreshCurrent(){
        WorkFrame frame = getCurrentFrame();
        if(frame != null){
            frame.refresh();
        }
    }

    /**
     * Tabs are matched by their text, so projectsTitle and templatesTitle must already be set by
     * initTabs; any other title throws.
     */
    public WorkFrame createFrame(String title){
        WorkFrame frame = null;
        if(TextUtils.equals(title,projectsTitle)){
            frame = new WorksFragment();
        }else if(TextUtils.equals(title,templatesTitle)){
            frame = new WorksFragment(true);
        }else{
            throw new IllegalStateException("workframe title is not valid," + title);
        }
        frame.setListener(this);
        frame.setMode(mode);
        // Loading starts as soon as the frame is created, using the edit mode and callback from
        // options.
        frame.loadWorks(options.showEdit, options.callback);
        return frame;
    }

    public WorkFrame getCurrentFrame(){
        // Returns null while the current page has no frame yet, which happens before the adapter
        // has created it.
        int index = viewPager.getCurrentItem();
        return (index >= 0 && index < workFrames.size()) ? workFrames.get(index) : null;
    }

    public void initTopViews(View root) {
        ImageView btnCancel = root.findViewById(R.id.btn_cancel);
        // With autoFinish the cancel button pops the fragment back stack; otherwise it is made
        // INVISIBLE, which keeps its layout space.
        if(options.autoFinish){
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }else{
            btnCancel.setVisibility(View.INVISIBLE);
            if(AppUtils.isRefreshEnabled()){
                // extraActionView stays null unless this branch runs, which is why tabListener
                // checks it before use.
                extraActionView = root.findViewById(R.id.textView232);
                extraActionView.setVisibility(View.VISIBLE);
                extraActionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshCurrent();
                    }
                });
            }
        }
        deleteAllView = root.findViewById(R.id.deleteall);
        // Delete-all acts on the frame of the current page and does nothing when that frame has
        // not been created yet.
        if(options.showDelete) {
            deleteAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = viewPager.getCurrentItem();
                    if (index >= 0 && index < workFrames.size()) {
                        workFrames.get(index).deleteAll();
                    }
                }
            });
        }else{
            deleteAllView.setVisibility(View.GONE);
        }
        titleView = root.findViewById(R.id.workstitle);


    }

    public void initTabs(View root) {
        tabLayout = root.findViewById(R.id.tabLayout);
        // Unselected tabs show white text and the selected tab shows red.
        tabLayout.setTabTextColors(Color.WHITE, Color.RED);
        tabLayout.setSelectedTabIndicatorColor(Color.RED);
        projectsTitle = getContext().getString(R.string.projects);
        templatesTitle = getContext().getString(R.string.aetemplates);
        if(options.showProjectsTab) {
            tabLayout.addTab(tabLayout.newTab().setText(projectsTitle));
        }
        if(options.showTemplatesTab) {
            tabLayout.addTab(tabLayout.newTab().setText(templatesTitle));
        }
        viewPager =
                root.findViewById(R.id.viewPager);
        // The adapter's page count is fixed to the number of tabs added just above, so tabs added
        // later get no page.
        pagerAdapter = new WorkPagerAdapter(
                parentFragment.getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // The page change listener moves the tab selection on swipes, and tabListener moves the
        // pager on tab taps, keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    public void initViews(View root){
        initTopViews(root);
        initTabs(root);
    }

    public FragmentActivity getActivity(){
        return activity;
    }

    public Context getContext(){
        return activity;
    }


    /**
     * Can be called more than once; exceptions from the tab layout are only logged.
     */
    public void releaseTabs(){
        try {
            if (tabLayout != null) {
                tabLayout.removeOnTabSelectedListener(tabListener);
                tabLayout.removeAllTabs();
            }
        }catch (Exception ex){
            AppLogger.error("AllWorksFragment",ex);
        }
    }

    public TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int pos = tab.getPosition();
            // A tab whose frame has not been created yet is ignored, including the pager move.
            if (pos >= 0 && pos < workFrames.size()) {
                viewPager.setCurrentItem(pos);
                WorkFrame frame = workFrames.get(pos);
                if (frame != null) {
                    titleView.setText(String.format("%s(%d)", frame.getName(), frame.getWorkCount()));
                    if(options.showDelete) {
                        // The delete-all label is replaced by the frame's own string resource, but
                        // only when the delete button is in use.
                        deleteAllView.setText(getContext().getString(frame.getTitleRes()));
                    }
                    if(extraActionView != null){
                        if(frame.isActionVisible()){
                            extraActionView.setVisibility(View.VISIBLE);
                        }else{
                            extraActionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    @SuppressWarnings("deprecation")
    public class WorkPagerAdapter extends FragmentStatePagerAdapter {
        public int count;
        /**
         * Uses the older FragmentStatePagerAdapter constructor, hence the suppressed deprecation
         * warning on the class.
         */
        public WorkPagerAdapter(FragmentManager fm, int count) {
            super(fm);
            this.count = count;
        }

        // Frames are created lazily from the tab titles the first time a page is requested
        private Fragment getOrCreateFrame(int pos){
            // An existing frame is asked for a new Fragment each time the pager requests its page,
            // while the frame object itself is reused.
            if(workFrames.size() > pos){
                return workFrames.get(pos).createFragment();
            }else{
                TabLayout.Tab tab = tabLayout.getTabAt(pos);
                String title = tab.getText().toString();
                WorkFrame frame = createFrame(title);
                // The new frame is appended, so its index in workFrames matches pos only when pos
                // equals the list's size at that moment.
                workFrames.add(frame);
                return frame.createFragment();
            }
        }



        @Override
        public int getCount() {
            return count;
        }


        @Override
        public Fragment getItem(int position) {
            return getOrCreateFrame(position);
        }
    }
}
