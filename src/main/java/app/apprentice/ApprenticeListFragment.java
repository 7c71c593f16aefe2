/*
 * Shows a paged, pull-to-refresh list of the apprentices of one master user id inside a tab
 * fragment. newInstance stores that id on the field and in the arguments bundle, then adds the
 * fragment to the given container on the back stack. onCreateView inflates the layout, restores
 * the id from the arguments if needed, and builds the list. The list asks UserDataLayer for each
 * page by masterId and fills each row.
 */
package app.apprentice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.base.MeTabFragment;
import app.recycler2.CommonViewHolder;

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import layout.common.recycleview.MyLoadItemList;
import layout.user.ApprenticeItem;

public class ApprenticeListFragment extends MeTabFragment {

    public ApprenticeListFragment() {
        super("徒弟列表");
    }

    public static ApprenticeListFragment newInstance(FragmentManager fragmentManager, int containerId, String userId) {
        ApprenticeListFragment f = new ApprenticeListFragment();
        f.masterId = userId;
        Bundle args = new Bundle();
        args.putString("masterId", userId);
        f.setArguments(args);
        // The millisecond timestamp gives each opened instance its own tag and back-stack entry
        // name, so opening the list twice does not reuse a name.
        String name = "ApprenticeListFragment" + System.currentTimeMillis();
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).add(containerId, f, name).addToBackStack(name).commit();
        return f;
    }
    public PullLoadMoreRecyclerView listView;
    public MyLoadItemList<ApprenticeItem> itemList;
    public String masterId;

    public void initList(View view) {
        listView = view.findViewById(R.id.list);
        itemList = new MyLoadItemList<>(getContext(), listView, R.layout.apprentice_item, new MyLoadItemList.ItemCallback<ApprenticeItem>() {
            @Override
            public void requestPage(boolean clearCache, int page, int pageSize, UserDataLayer.ResultCallback callback) {
                UserDataLayer.getApprenticeList(clearCache, masterId, page, pageSize, callback);
            }

            @Override
            public void bindItem(CommonViewHolder itemHolder, ApprenticeItem item, int position) {
                itemHolder.setText2(R.id.nickName, item.nickName);
                itemHolder.setText2(R.id.userId, item.userId);
                // contributeMoney is held in hundredths, so 1234 is shown as "12.34".
                itemHolder.setText2(R.id.money, String.format("%.2f", (float) item.contributeMoney / 100));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_apprentice_list, container, false);
        bindViews(v, R.string.apprenticelist);
        // A fragment rebuilt by the system goes through the no-argument constructor with masterId
        // unset, so the id is read back from the arguments bundle.
        if (masterId == null && getArguments() != null) {
            masterId = getArguments().getString("masterId");
        }
        // requestPage reads masterId each time a page is fetched, so the id is settled before the
        // list is built.
        initList(v);
        return v;
    }



}
