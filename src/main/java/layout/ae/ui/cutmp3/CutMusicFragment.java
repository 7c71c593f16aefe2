/*
 * Lets the user mark a start and end point in one audio file on a range seek bar, preview it
 * through MusicPresenter, and hand the chosen range back. startFragment checks that the file
 * exists, builds the fragment through newInstance and adds it to the back stack. onCreateView then
 * binds the views, reads the path and name back from the arguments, creates the presenter and
 * attaches the listeners. The presenter drives the seek bar and play button through the public
 * setters. Confirming builds a MusicCutItem and either gives it to onMusicCut and pops the
 * fragment, or returns it as JSON in the activity result and finishes the activity.
 */
package layout.ae.ui.cutmp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrirel.R;
import com.elrirel.utils.FileUtils;

import app.callback.ActionCallback;

import java.io.File;

import fragments.FragmentCallbacks;

public class CutMusicFragment extends Fragment implements View.OnClickListener, FragmentCallbacks {
    ImageButton btnPlay;
    ImageButton btnCutterSure;
    ImageView backBt;
    CustomRangeSeekBar rangeSeekbar;
    TextView musicName;

    /**
     * Created in init() while the view is built, so it stays null until onCreateView has run;
     * onDestroy checks for that.
     */
    public MusicPresenter mPresenter;
    private String mSelMp3Path = "";
    String mSelMp3Name = "";
    /**
     * When set, a confirmed cut is delivered in-process and only this fragment closes. When null,
     * the cut goes back to the caller as an activity result instead.
     */
    public ActionCallback<MusicCutItem> onMusicCut;

    private void initListener() {
        backBt.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnCutterSure.setOnClickListener(this);
        rangeSeekbar.setThumbListener(this.mThumbListener);
    }

    /**
     * Path and name are also stored in the arguments, so they survive when the system recreates
     * the fragment from saved state.
     */
    public static CutMusicFragment newInstance(String path, String fileName) {
        CutMusicFragment fragment = new CutMusicFragment();
        fragment.mSelMp3Path = path;
        fragment.mSelMp3Name = fileName;
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("fileName", fileName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null, adding nothing, when there is no activity or when the file is missing; in the
     * second case it also shows a toast.
     */
    public static CutMusicFragment startFragment(FragmentActivity context, int container, String path, String musicName) {
        if (context == null) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(context, R.string.file_error, Toast.LENGTH_LONG).show();
            return null;
        }

        FragmentManager fragmentManager = context.getSupportFragmentManager();
        CutMusicFragment fragment = CutMusicFragment.newInstance(path, musicName);
        // The current time makes each opening's tag and back-stack name distinct, for example
        // "InputTextFragment" followed by the millisecond count.
        String tag = "InputTextFragment" + System.currentTimeMillis();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.add(container, fragment, tag);
        // Being on the back stack lets the back key or popBackStack remove this fragment and show
        // the screen beneath it again.
        transaction.addToBackStack(tag);
        transaction.commit();

        return fragment;
    }

    public boolean canExit() {
        return true;
    }

    public float getSeekBarAbsoluteMaxValue() {
        return rangeSeekbar.getAbsoluteMaxValue();
    }

    public int getSeekbarCurrentMinValue() {
        // intValue truncates toward zero, so 1234.9 becomes 1234; the two selected-value getters
        // below do the same.
        return Float.valueOf(rangeSeekbar.getCurrentAbsoluteMinValue()).intValue();
    }

    public int getSeekbarSelectedMaxValue() {
        return Float.valueOf(rangeSeekbar.getSelectedAbsoluteMaxValue()).intValue();
    }

    public int getSeekbarSelectedMinValue() {
        return Float.valueOf(rangeSeekbar.getSelectedAbsoluteMinValue()).intValue();
    }

    /**
     * Order matters: the views must be found before init() sets the title and before
     * initListener() registers on them, or those calls hit null fields.
     */
    public void init(View view) {
        backBt = (ImageView) view.findViewById(R.id.back_bt);
        btnPlay = view.findViewById(R.id.btn_play);
        btnCutterSure = view.findViewById(R.id.btn_cutter_sure);
        rangeSeekbar = view.findViewById(R.id.range_seekbar);
        musicName = view.findViewById(R.id.music_name);
        init();
        initListener();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_play) {
            mPresenter.playToggle();
        } else if (id == R.id.btn_cutter_sure) {
            // When the presenter reports no usable selection, confirming does nothing.
            if (mPresenter.isSelectedMp3(getActivity())) {
                // The stored name is derived from the path here rather than taken from
                // mSelMp3Name.
                MusicCutItem cutItem = new MusicCutItem(getSeekbarSelectedMinValue(), getSeekbarSelectedMaxValue(), mSelMp3Path, FileUtils.getFileNameFromPath(mSelMp3Path));
                if (onMusicCut != null) {
                    onMusicCut.doAction(cutItem);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // The receiver reads the result as a fastjson string under the key
                    // "MusicCutItem".
                    String result = com.alibaba.fastjson.JSON.toJSONString(cutItem);
                    Bundle bundle = new Bundle();
                    bundle.putString("MusicCutItem", result);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    // This ends the whole hosting activity, not just this fragment.
                    getActivity().finish();
                }
            }
        } else if (id == R.id.back_bt) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_cut_music, viewGroup, false);
        init(inflate);

        return inflate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback pauses whenever the fragment stops, and the icon is reset to "play" so it
        // matches when the user comes back.
        mPresenter.pause();
        setPlayBtnWithStatus(false);
    }

    public void resetSeekBarSelValue() {
        rangeSeekbar.restorePercentSelectedMinValue();
        rangeSeekbar.restorePercentSelectedMaxValue();
    }

    /**
     * true shows the pause icon, which marks playback as running; false shows the play icon.
     */
    public void setPlayBtnWithStatus(boolean z) {
        if (z) {
            btnPlay.setImageResource(R.drawable.jc_pause_normal);
        } else {
            btnPlay.setImageResource(R.drawable.jc_play_normal);
        }
    }

    public void setSeekBarEnable(boolean z) {
        rangeSeekbar.setEnabled(z);
    }

    public void setSeekBarMaxValue(int i) {
        rangeSeekbar.setAbsoluteMaxValue(i);
    }

    /**
     * Shows the playback position on the seek bar; the boolean (whether it lies in the selected
     * range) is passed back from the seek bar unchanged.
     */
    public boolean setSeekBarProgressValue(int seekMillis) {
        return rangeSeekbar.setSelectedAbsoluteMinValue(seekMillis);
    }

    public boolean shouldShowRequestPermissionRationale(@NonNull String str) {
        return super.shouldShowRequestPermissionRationale(str);
    }

    /**
     * Only dragging the minimum thumb has an effect: it asks the presenter to seek to the new
     * start. All other thumb events are ignored.
     */
    private CustomRangeSeekBar.ThumbListener mThumbListener = new CustomRangeSeekBar.ThumbListener() {
        @Override
        public void onClickMaxThumb() {

        }

        @Override
        public void onClickMinThumb(Number left, Number right) {

        }

        @Override
        public void onMaxMove(Number left, Number right) {

        }

        @Override
        public void onMinMove(Number left, Number right) {
            mPresenter.seekToForIsMin();
        }

        @Override
        public void onUpMaxThumb() {

        }

        @Override
        public void onUpMinThumb(Number left, Number right) {

        }
    };


    /**
     * Argument values override the fields, so a fragment the system recreated (fields back to "")
     * still gets its path and name. When a key is absent, the current field value is kept.
     */
    private void init() {
        Bundle args = getArguments();
        if (args != null) {
            mSelMp3Path = args.getString("path", mSelMp3Path);
            mSelMp3Name = args.getString("fileName", mSelMp3Name);
        }
        musicName.setText(mSelMp3Name);
        // A new presenter is made each time the view is created, with this fragment acting as its
        // view.
        mPresenter = new MusicPresenter(getContext(), this);
        mPresenter.setmSelMp3Path(mSelMp3Path);
    }

}
