/*
 * Lists audio files from external storage, newest first, and opens CutMusicFragment for a tapped
 * file or SearchMusicFragment for search. Loading runs on a background pool. loadFile first
 * filters the cached list from AppSetting, dropping missing files and duplicate paths or md5s, and
 * shows what remains. When that cache was empty, fully removed, or a scan is forced, addDataToDB
 * then walks the storage root for new files, posts them to the main thread in batches and persists
 * the list through saveData. A sliding loading indicator marks a load in progress, and FeatureFlag
 * can force one full rescan.
 */
package layout.ae.ui.cutmp3;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elrirel.R;
import com.elrirel.utils.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import analytics.AppSetting;
import app.async.Predicate;
import app.config2.FeatureFlag;
import app.keyframe.MusicAdapter;
import app.ui.StatusBarUtils;
import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ListUtils;
import app.util2.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import layout.common.languageSetting.BaseLanguageActivity;

public class FileChooserActivity extends BaseLanguageActivity {
    final String TAG = "AudioFileChooseer";
    private final static int REQUEST_LINKMEDIAPLAYERFORVISUALVIEW = 1;
    /**
     * Root directory that addDataToDB scans.
     */
    String mSdcardRootPath;
    // 显示布局
    RecyclerView rlMusice;

    MusicAdapter mAdapter;
    FloatingActionButton btnUpdate;
    private ObjectAnimator mMoveAnim;
    /**
     * End x of the indicator's slide: screen width minus the refresh button's measured width minus
     * 10dp.
     */
    private int mUpdateBtnLeft;
    AVLoadingIndicatorView aviLoading;

    /**
     * Bound to the adapter through SortedListAdapterCallback, so adding and clearing raise adapter
     * notifications. In this class it is changed only from runnables posted to the main thread.
     */
    SortedList<MusicInfo> mMusicList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
        mSdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        setContentView(R.layout.activity_filechooser_show);
        /********************** 控件初始化与点击事件注册 ***************************/
        ImageView back = (ImageView) findViewById(R.id.back_bt);
        ImageView search = (ImageView) findViewById(R.id.search_bt);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooserActivity.this.finish();
            }
        });
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchMusicFragment.startFragment(FileChooserActivity.this, R.id.Music_Chooser_fragment_container, mMusicList);
            }
        });
        rlMusice = (RecyclerView) findViewById(R.id.rl_musice);
        aviLoading = (AVLoadingIndicatorView) findViewById(R.id.avi_loading);
        btnUpdate = (FloatingActionButton) findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData(true);
            }
        });

        mUpdateBtnLeft = AppUtils.getScreenWidth(this) - btnUpdate.getMeasuredWidth() - AppUtils.scaleIntDp(10);

        // 设置适配器
        mAdapter = new MusicAdapter(this, null);
        mAdapter.setOnMusicClickListener(new MusicAdapter.OnMusicClickListener() {
            @Override
            public void onClick(MusicInfo item) {
                FileChooserActivity.this.clickItem(item);
            }
        });
        rlMusice.setLayoutManager(new LinearLayoutManager(this));
        rlMusice.setAdapter(mAdapter);
        mMusicList = new SortedList<MusicInfo>(MusicInfo.class, new SortedListAdapterCallback<MusicInfo>(mAdapter) {
            @Override
            public boolean areItemsTheSame(MusicInfo item1, MusicInfo item2) {
                return false;
            }

            @Override
            public boolean areContentsTheSame(MusicInfo item1, MusicInfo item2) {
                // Two entries count as the same content when their file paths match.
                return item1.getFilepath().equals(item2.getFilepath());
            }

            @Override
            public int compare(MusicInfo o1, MusicInfo o2) {
                // The sign of the long difference is compared rather than cast to int, which
                // avoids truncation. Example: o1 at 2000 and o2 at 1000 gives 1000 > 0, so it
                // returns -1 and the newer o1 sorts first.
                long retult = o1.lastModified - o2.lastModified;
                if (retult > 0) {
                    return -1;
                }
                if (retult == 0) {
                    return 0;
                }
                return 1;
            }
        });
        mAdapter.setMusicList(mMusicList);


        //标志位为真时强制重新扫描，并清除标志位
        if (FeatureFlag.getEnabled()) {
            FeatureFlag.setEnabled(false);
            refreshData(true);
        } else {
            refreshData(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the worker thread started by loadFile. The map and md5 set already hold the kept
     * cached entries and are extended here, so the scan adds only new files. The one-element array
     * lets the anonymous callback reach a list whose contents it replaces batch by batch.
     */
    final void addDataToDB(final Map<String, MusicInfo> currentdatas, final Set<String> md5files) {
        final List<MusicInfo>[] tmplist = new List[1];
        tmplist[0] = new ArrayList<MusicInfo>(100);
        lastupdatetime = System.currentTimeMillis();
        //现在扫描所有的文件，如果有不在界面上的音频文件，更新进数据库
        int count = Mp3ScanUtils.scanMp3File(getBaseContext(), mSdcardRootPath, new Mp3ScanUtils.OnMp3Found() {
            @Override
            public boolean isContinued(String file) {
                //直接进行同名文件过滤
                return !currentdatas.containsKey(file);
            }

            @Override
            public boolean onFound(MusicInfo item) {
                // Entries under one byte are rejected.
                if (item.fileSize < 1) {
                    return false;
                }
                //增加文件列表md5校验过滤
                if (currentdatas.containsKey(item.filepath) || (item.md5 != null && md5files.contains(item.md5))) {
                    return false;
                } else {
                    if (!TextUtils.isEmpty(item.md5)) {
                        md5files.add(item.md5);
                    }
                    currentdatas.put(item.filepath, item);
                }
                tmplist[0].add(item);
                // Items are flushed at most about once a second. Example: items found 0.2s to 1.1s
                // after the last flush all go out when the 1.1s item arrives. A copy is posted
                // because tmplist[0] is cleared right away on this thread.
                if (System.currentTimeMillis() - lastupdatetime > 1000) {
                    final List<MusicInfo> curlist = new ArrayList<>(tmplist[0]);
                    tmplist[0].clear();
                    lastupdatetime = System.currentTimeMillis();
                    ThreadPools.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            mMusicList.addAll(curlist);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                return true;
            }
        });


        // Whatever remains after the scan goes out in one final batch; the list is no longer added
        // to at that point.
        if (tmplist[0].size() > 0) {
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    mMusicList.addAll(tmplist[0]);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        AppLogger.error(TAG, "found new audio count:%d", count);
        // The list is persisted only when the scan reports new files.
        if (count > 0) {
            saveData();
        }
    }

    /**
     * Time of the last batch flush, written from the scanning thread.
     */
    long lastupdatetime;

    private void clickItem(MusicInfo info) {
        CutMusicFragment.startFragment(FileChooserActivity.this, R.id.Music_Chooser_fragment_container, info.getFilepath(), info.getTitle());
    }


    /**
     * The indicator slides from 0 to mUpdateBtnLeft every 2 seconds and repeats until
     * stopLoadingAnim cancels it. Its visibility also serves as refreshData's busy check.
     */
    private void startLoadingAnim() {
        aviLoading.setVisibility(View.VISIBLE);
        mMoveAnim = ObjectAnimator.ofFloat(aviLoading, "translationX", 0, mUpdateBtnLeft);
        mMoveAnim.setDuration(2000);
        mMoveAnim.setRepeatCount(ValueAnimator.INFINITE);
        mMoveAnim.start();
    }

    final void stopLoadingAnim() {
        // Relies on startLoadingAnim having set mMoveAnim.
        mMoveAnim.cancel();
        aviLoading.setVisibility(View.GONE);
    }

    /**
     * Ends the loading display and redraws the list from mMusicList as it is now.
     */
    public void getMusicList() {
        stopLoadingAnim();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void loadFile(final boolean forceScan) {
        ThreadPools.submitNonNetwork(new Runnable() {
            @Override
            public void run() {
                //先进行本地文件过滤，并添加到当前展示列表中去
                List<MusicInfo> musics = AppSetting.getInstance().getMusicList();
                final Map<String, MusicInfo> map = new HashMap<>();
                final Set<String> md5files = new HashSet<>();
                if (musics != null && musics.size() > 0) {
                    AppLogger.error(TAG, "cached list,size:%d", musics.size());
                    // The predicate returns true to remove an entry. Files whose available size is
                    // not positive are removed, and so is any entry whose path, or non-empty md5,
                    // was already kept. Example: two entries with the same md5 but different paths
                    // keep only the first one.
                    int removecount = ListUtils.removeWhere(musics, new Predicate<Boolean, MusicInfo>() {
                        @Override
                        public Boolean Func1(MusicInfo item) {
                            if (FileUtils.getAvailableSize(item.filepath) > 0) {
                                //同名文件覆盖先加上
                                if (!map.containsKey(item.filepath) && (TextUtils.isEmpty(item.md5) || !md5files.contains(item.md5))) {
                                    map.put(item.filepath, item);
                                    if (!TextUtils.isEmpty(item.md5)) {
                                        md5files.add(item.md5);
                                    }
                                    return false;
                                } else {
                                    return true;//删除这个同名文件放弃添加
                                }
                            } else {
                                AppLogger.error(TAG, "audio file not already exist,%s", item.filepath);
                                return true;
                            }
                        }
                    });
                    AppLogger.error(TAG, "removed not exist audiofiles:%d", removecount);
                    if (musics.size() > 0) {
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing before adding replaces the shown rows with the filtered
                                // cache instead of merging into them.
                                mMusicList.clear();
                                mMusicList.addAll(musics);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        // Without a forced scan, the filtered cache is the final result: the
                        // indicator stops, the list is saved only if entries were dropped, and the
                        // disk scan is skipped.
                        if (!forceScan) {
                            ThreadPools.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    stopLoadingAnim();
                                }
                            });
                            if (removecount > 0) {
                                saveData();
                            }
                            return;
                        }
                    } else {
                        // Every cached file is gone: the shown rows and the stored list are emptied.
                        ThreadPools.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                mMusicList.clear();
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        AppSetting.getInstance().saveMusicList(musics);
                    }
                }
                // Reached on a forced scan, an empty or absent cache, or a cache that was entirely
                // removed.
                addDataToDB(map, md5files);
                ThreadPools.postOnMain(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingAnim();
                    }
                });
            }
        });

    }

    /**
     * The flag is passed on as loadFile's forceScan. A call while the indicator is visible returns
     * at once, so loads never overlap.
     */
    public void refreshData(boolean clearData) {
        if (aviLoading.isShown()) {
            return;
        }
        startLoadingAnim();
        loadFile(clearData);
    }

    /**
     * The snapshot is copied on the UI thread, where mMusicList is changed, and written on the
     * background pool, in the list's newest-first order. An empty list is not saved through this
     * path.
     */
    public void saveData() {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mMusicList.size() > 0) {
                    final List<MusicInfo> users = new ArrayList<>();
                    for (int i = 0; i < mMusicList.size(); i++) {
                        users.add(mMusicList.get(i));
                    }
                    ThreadPools.submitNonNetwork(new Runnable() {
                        @Override
                        public void run() {
                            AppSetting.getInstance().saveMusicList(users);
                        }
                    });
                }
            }
        });

    }
}
