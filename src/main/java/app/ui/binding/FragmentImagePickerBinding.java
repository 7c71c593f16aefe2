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
 * Binds the fragment_image_picker layout. Every field is resolved once in bind() and is never
 * null, so callers can use them without checks.
 */
public final class FragmentImagePickerBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout PickerFragmentContainer;

    @NonNull
    public final LinearLayout albumLy;

    @NonNull
    public final ConstraintLayout autoPlayContainer;

    @NonNull
    public final FrameLayout bannerContainer;

    @NonNull
    public final LinearLayout change;

    @NonNull
    public final SafeImageView changeHeight;

    @NonNull
    public final SafeImageView hideBt;

    @NonNull
    public final ImageView imageView87;

    @NonNull
    public final RecyclerView picAllRv;

    @NonNull
    public final LinearLayout picChooseNumberLy;

    @NonNull
    public final TextView picChooseTv;

    @NonNull
    public final ConstraintLayout rootContainer;

    @NonNull
    public final RelativeLayout relativeLayout9;

    @NonNull
    public final ConstraintLayout segmentLayout;

    @NonNull
    public final RecyclerView segmentRecycle;

    @NonNull
    public final TextView segmentcount;

    @NonNull
    public final FrameLayout selectionSpace;

    @NonNull
    public final TextView startTv;

    @NonNull
    public final TabLayout tablayout;

    @NonNull
    public final TextView textView280;

    @NonNull
    public final TextView titleTextview;

    @NonNull
    public final ViewPager viewpager;

    /**
     * Assigns references only; the constructor looks nothing up and checks nothing, so bind() is
     * the place that guarantees each view exists.
     */
    public FragmentImagePickerBinding(@NonNull ConstraintLayout rootView,
            @NonNull FrameLayout PickerFragmentContainer, @NonNull LinearLayout albumLy,
            @NonNull ConstraintLayout autoPlayContainer, @NonNull FrameLayout bannerContainer,
            @NonNull LinearLayout change, @NonNull SafeImageView changeHeight,
            @NonNull SafeImageView hideBt, @NonNull ImageView imageView87,
            @NonNull RecyclerView picAllRv, @NonNull LinearLayout picChooseNumberLy,
            @NonNull TextView picChooseTv, @NonNull ConstraintLayout rootContainer,
            @NonNull RelativeLayout relativeLayout9, @NonNull ConstraintLayout segmentLayout,
            @NonNull RecyclerView segmentRecycle, @NonNull TextView segmentcount,
            @NonNull FrameLayout selectionSpace, @NonNull TextView startTv,
            @NonNull TabLayout tablayout, @NonNull TextView textView280,
            @NonNull TextView titleTextview, @NonNull ViewPager viewpager) {
        this.rootView = rootView;
        this.PickerFragmentContainer = PickerFragmentContainer;
        this.albumLy = albumLy;
        this.autoPlayContainer = autoPlayContainer;
        this.bannerContainer = bannerContainer;
        this.change = change;
        this.changeHeight = changeHeight;
        this.hideBt = hideBt;
        this.imageView87 = imageView87;
        this.picAllRv = picAllRv;
        this.picChooseNumberLy = picChooseNumberLy;
        this.picChooseTv = picChooseTv;
        this.rootContainer = rootContainer;
        this.relativeLayout9 = relativeLayout9;
        this.segmentLayout = segmentLayout;
        this.segmentRecycle = segmentRecycle;
        this.segmentcount = segmentcount;
        this.selectionSpace = selectionSpace;
        this.startTv = startTv;
        this.tablayout = tablayout;
        this.textView280 = textView280;
        this.titleTextview = titleTextview;
        this.viewpager = viewpager;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentImagePickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false so the root gets the parent's layout params without
        // being added yet; bind() runs on the detached root.
        View root = inflater.inflate(R.layout.fragment_image_picker, parent, false);
        // When attachToParent is true, parent must not be null despite the annotation, or addView
        // throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentImagePickerBinding bind(@NonNull View rootView) {
        // Any missing view breaks out with its id for the error message.
        int id;
        // Each lookup stores its id in id before searching, so breaking out of this block always
        // leaves id naming the first view that was not found.
        missingId: {
            id = R.id.Picker_fragment_container;
            FrameLayout PickerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (PickerFragmentContainer == null) {
                break missingId;
            }

            id = R.id.album_ly;
            LinearLayout albumLy = ViewBindings.findChildViewById(rootView, id);
            if (albumLy == null) {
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
            // The LinearLayout field change is looked up by change_height, and changeHeight by
            // change_height_image; the field names do not match their ids.
            LinearLayout change = ViewBindings.findChildViewById(rootView, id);
            if (change == null) {
                break missingId;
            }

            id = R.id.change_height_image;
            SafeImageView changeHeight = ViewBindings.findChildViewById(rootView, id);
            if (changeHeight == null) {
                break missingId;
            }

            id = R.id.hide_bt;
            SafeImageView hideBt = ViewBindings.findChildViewById(rootView, id);
            if (hideBt == null) {
                break missingId;
            }

            id = R.id.imageView87;
            ImageView imageView87 = ViewBindings.findChildViewById(rootView, id);
            if (imageView87 == null) {
                break missingId;
            }

            id = R.id.pic_all_rv;
            RecyclerView picAllRv = ViewBindings.findChildViewById(rootView, id);
            if (picAllRv == null) {
                break missingId;
            }

            id = R.id.pic_choose_number_ly;
            LinearLayout picChooseNumberLy = ViewBindings.findChildViewById(rootView, id);
            if (picChooseNumberLy == null) {
                break missingId;
            }

            id = R.id.pic_choose_tv;
            TextView picChooseTv = ViewBindings.findChildViewById(rootView, id);
            if (picChooseTv == null) {
                break missingId;
            }

            // rootContainer is not searched for: it is the root view itself, so it and rootView
            // hold the same object. A root that is not a ConstraintLayout throws
            // ClassCastException here.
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
            RecyclerView segmentRecycle = ViewBindings.findChildViewById(rootView, id);
            if (segmentRecycle == null) {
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
            TextView startTv = ViewBindings.findChildViewById(rootView, id);
            if (startTv == null) {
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
            TextView titleTextview = ViewBindings.findChildViewById(rootView, id);
            if (titleTextview == null) {
                break missingId;
            }

            id = R.id.viewpager;
            ViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
            if (viewpager == null) {
                break missingId;
            }

            // Reached only when all lookups succeed. The argument order must match the
            // constructor, where several neighbouring parameters share a type and a swap would
            // still compile.
            return new FragmentImagePickerBinding((ConstraintLayout) rootView, PickerFragmentContainer,
                    albumLy, autoPlayContainer, bannerContainer, change, changeHeight, hideBt,
                    imageView87, picAllRv, picChooseNumberLy, picChooseTv, rootContainer,
                    relativeLayout9, segmentLayout, segmentRecycle, segmentcount, selectionSpace,
                    startTv, tablayout, textView280, titleTextview, viewpager);
        }
        // getResourceName throws Resources.NotFoundException if the id cannot be resolved, which
        // would replace the intended message.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is reported as NullPointerException carrying the resource name, for
        // example "Missing required view with ID: " followed by the package-qualified id.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
