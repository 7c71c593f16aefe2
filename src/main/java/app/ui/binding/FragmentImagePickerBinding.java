/*
 * Binds the fragment_image_picker layout to typed fields, so callers can reach its child views
 * without doing their own lookups. inflate builds the view tree, attaches it to a parent if asked,
 * and passes the root to bind. bind finds each child by resource id in a fixed order and only then
 * calls the constructor, which stores every view in a final field. The root view fills two fields,
 * rootView and rootContainer. If any child id is not found, bind throws with that id's resource
 * name, and no binding is returned.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elrirel.R;

import layout.common.SafeImageView;

/**
 * The public constructor stores whatever views it is given without checking them; bind is the path
 * that confirms each id exists before building an instance.
 */
public final class FragmentImagePickerBinding implements ViewBinding {
    /**
     * The layout root, returned by getRoot; when built through bind this is the same object as
     * rootContainer.
     */
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout PickerFragmentContainer;

    @NonNull
    public final LinearLayout albumLayout;

    @NonNull
    public final ConstraintLayout autoPlayContainer;

    @NonNull
    public final FrameLayout bannerContainer;

    @NonNull
    public final LinearLayout changeHeight;

    @NonNull
    public final SafeImageView changeHeightImage;

    @NonNull
    public final SafeImageView hideButton;

    @NonNull
    public final ImageView imageView87;

    @NonNull
    public final RecyclerView picAllList;

    @NonNull
    public final LinearLayout picChooseNumberLayout;

    @NonNull
    public final TextView picChooseText;

    /**
     * Not looked up by id: bind fills it by casting the root view itself, so it always refers to
     * rootView rather than a separate child.
     */
    @NonNull
    public final ConstraintLayout rootContainer;

    @NonNull
    public final RelativeLayout relativeLayout9;

    @NonNull
    public final ConstraintLayout segmentLayout;

    @NonNull
    public final RecyclerView segmentList;

    @NonNull
    public final TextView segmentcount;

    @NonNull
    public final FrameLayout selectionSpace;

    @NonNull
    public final TextView startText;

    @NonNull
    public final TabLayout tablayout;

    @NonNull
    public final TextView textView280;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ViewPager viewpager;

    /**
     * Arguments are matched by position only, and several neighbours share a type (for example the
     * five TextView parameters), so reordering them here or in bind still compiles but wires
     * fields to the wrong views.
     */
    public FragmentImagePickerBinding(@NonNull ConstraintLayout rootView,
            @NonNull FrameLayout PickerFragmentContainer, @NonNull LinearLayout albumLayout,
            @NonNull ConstraintLayout autoPlayContainer, @NonNull FrameLayout bannerContainer,
            @NonNull LinearLayout changeHeight, @NonNull SafeImageView changeHeightImage,
            @NonNull SafeImageView hideButton, @NonNull ImageView imageView87,
            @NonNull RecyclerView picAllList, @NonNull LinearLayout picChooseNumberLayout,
            @NonNull TextView picChooseText, @NonNull ConstraintLayout rootContainer,
            @NonNull RelativeLayout relativeLayout9, @NonNull ConstraintLayout segmentLayout,
            @NonNull RecyclerView segmentList, @NonNull TextView segmentcount,
            @NonNull FrameLayout selectionSpace, @NonNull TextView startText,
            @NonNull TabLayout tablayout, @NonNull TextView textView280,
            @NonNull TextView titleText, @NonNull ViewPager viewpager) {
        this.rootView = rootView;
        this.PickerFragmentContainer = PickerFragmentContainer;
        this.albumLayout = albumLayout;
        this.autoPlayContainer = autoPlayContainer;
        this.bannerContainer = bannerContainer;
        this.changeHeight = changeHeight;
        this.changeHeightImage = changeHeightImage;
        this.hideButton = hideButton;
        this.imageView87 = imageView87;
        this.picAllList = picAllList;
        this.picChooseNumberLayout = picChooseNumberLayout;
        this.picChooseText = picChooseText;
        this.rootContainer = rootContainer;
        this.relativeLayout9 = relativeLayout9;
        this.segmentLayout = segmentLayout;
        this.segmentList = segmentList;
        this.segmentcount = segmentcount;
        this.selectionSpace = selectionSpace;
        this.startText = startText;
        this.tablayout = tablayout;
        this.textView280 = textView280;
        this.titleText = titleText;
        this.viewpager = viewpager;
    }

    /**
     * Declared as ConstraintLayout rather than View, so callers get the root's concrete type
     * without casting.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentImagePickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater build the root's layout params
        // from parent, while the call still returns the layout root itself instead of the parent.
        View root = inflater.inflate(R.layout.fragment_image_picker, parent, false);
        if (attachToParent) {
            // The root is added before bind runs, so if bind then throws, the view stays attached
            // to parent.
            parent.addView(root);
        }
        // The binding wraps root, not parent, so getRoot always yields the inflated layout.
        return bind(root);
    }

    @NonNull
    public static FragmentImagePickerBinding bind(@NonNull View rootView) {
        // Any missing view breaks out with its id for the error message.
        int id;
        // The success path returns from inside this block, so control reaches the code after it
        // only through a break, that is, only when a lookup came back null.
        missingId: {
            // id is reassigned before every lookup, so after a break it holds the first id that
            // was not found. For example, if both album_ly and tablayout are absent, the error
            // names album_ly because it is checked earlier.
            id = R.id.Picker_fragment_container;
            FrameLayout PickerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (PickerFragmentContainer == null) {
                break missingId;
            }

            id = R.id.album_ly;
            LinearLayout albumLayout = ViewBindings.findChildViewById(rootView, id);
            if (albumLayout == null) {
                break missingId;
            }

            id = R.id.auto_play_container;
            ConstraintLayout autoPlayContainer = ViewBindings.findChildViewById(rootView, id);
            if (autoPlayContainer == null) {
                break missingId;
            }

            id = R.id.bannerContainer;
            FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
            if (bannerContainer == null) {
                break missingId;
            }

            id = R.id.change_height;
            // The LinearLayout field changeHeight is looked up by change_height, and changeHeightImage by
            // change_height_image; the field names do not match their ids.
            LinearLayout changeHeight = ViewBindings.findChildViewById(rootView, id);
            if (changeHeight == null) {
                break missingId;
            }

            id = R.id.change_height_image;
            SafeImageView changeHeightImage = ViewBindings.findChildViewById(rootView, id);
            if (changeHeightImage == null) {
                break missingId;
            }

            id = R.id.hide_bt;
            SafeImageView hideButton = ViewBindings.findChildViewById(rootView, id);
            if (hideButton == null) {
                break missingId;
            }

            id = R.id.imageView87;
            ImageView imageView87 = ViewBindings.findChildViewById(rootView, id);
            if (imageView87 == null) {
                break missingId;
            }

            id = R.id.pic_all_rv;
            RecyclerView picAllList = ViewBindings.findChildViewById(rootView, id);
            if (picAllList == null) {
                break missingId;
            }

            id = R.id.pic_choose_number_ly;
            LinearLayout picChooseNumberLayout = ViewBindings.findChildViewById(rootView, id);
            if (picChooseNumberLayout == null) {
                break missingId;
            }

            id = R.id.pic_choose_tv;
            TextView picChooseText = ViewBindings.findChildViewById(rootView, id);
            if (picChooseText == null) {
                break missingId;
            }

            // The root cannot be found with findChildViewById, which skips rootView, so it is cast
            // directly. The cast runs in the middle of the lookups, so a root of another type
            // fails here before the later ids are checked.
            ConstraintLayout rootContainer = (ConstraintLayout) rootView;

            id = R.id.relativeLayout9;
            RelativeLayout relativeLayout9 = ViewBindings.findChildViewById(rootView, id);
            if (relativeLayout9 == null) {
                break missingId;
            }

            id = R.id.segment_layout;
            ConstraintLayout segmentLayout = ViewBindings.findChildViewById(rootView, id);
            if (segmentLayout == null) {
                break missingId;
            }

            id = R.id.segment_recycle;
            RecyclerView segmentList = ViewBindings.findChildViewById(rootView, id);
            if (segmentList == null) {
                break missingId;
            }

            id = R.id.segmentcount;
            TextView segmentcount = ViewBindings.findChildViewById(rootView, id);
            if (segmentcount == null) {
                break missingId;
            }

            id = R.id.selection_space;
            FrameLayout selectionSpace = ViewBindings.findChildViewById(rootView, id);
            if (selectionSpace == null) {
                break missingId;
            }

            id = R.id.start_tv;
            TextView startText = ViewBindings.findChildViewById(rootView, id);
            if (startText == null) {
                break missingId;
            }

            id = R.id.tablayout;
            TabLayout tablayout = ViewBindings.findChildViewById(rootView, id);
            if (tablayout == null) {
                break missingId;
            }

            id = R.id.textView280;
            TextView textView280 = ViewBindings.findChildViewById(rootView, id);
            if (textView280 == null) {
                break missingId;
            }

            id = R.id.title_textview;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.viewpager;
            ViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
            if (viewpager == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; rootView is cast again for the root field
            // and matches rootContainer.
            return new FragmentImagePickerBinding((ConstraintLayout) rootView, PickerFragmentContainer,
                    albumLayout, autoPlayContainer, bannerContainer, changeHeight, changeHeightImage, hideButton,
                    imageView87, picAllList, picChooseNumberLayout, picChooseText, rootContainer,
                    relativeLayout9, segmentLayout, segmentList, segmentcount, selectionSpace,
                    startText, tablayout, textView280, titleText, viewpager);
        }
        // getResourceName turns the numeric id into its package:type/entry name, so the message
        // shows a readable name such as the entry for album_ly rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // The caller gets an exception rather than a partly filled binding, since every field is
        // declared non-null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
