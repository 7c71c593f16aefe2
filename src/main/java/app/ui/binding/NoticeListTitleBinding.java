/*
 * Wraps the notice_list_title layout. bind finds two ImageViews and two TextViews under the given
 * view by id and stores them together with the root, throwing NullPointerException with the
 * resource name of the first missing id. inflate builds the layout and routes it through bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * @see  layout/notice_list_title.xml
 */
public final class NoticeListTitleBinding implements ViewBinding {
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout root;

    @NonNull
    public final ImageView imageView88;

    @NonNull
    public final ImageView imageView89;

    @NonNull
    public final TextView textView291;

    @NonNull
    public final TextView title;

    /**
     * Stores the root and the four children without checking them.
     */
    public NoticeListTitleBinding(@NonNull ConstraintLayout root, @NonNull ImageView imageView88,
            @NonNull ImageView imageView89, @NonNull TextView textView291,
            @NonNull TextView title) {
       this.root = root;
       this.imageView88 = imageView88;
       this.imageView89 = imageView89;
       this.textView291 = textView291;
       this.title = title;
}
@NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static NoticeListTitleBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run imageView88, imageView89, textView291, then title. The first null breaks
        // here so the throw can report that id.
        missingId: {
        id = R.id.imageView88;
        ImageView imageView88 = (ImageView) ViewBindings.findChildViewById(rootView,id);
        if(imageView88 == null) {
                       break missingId;
        }

       id = R.id.imageView89;
        ImageView imageView89 = (ImageView) ViewBindings.findChildViewById(rootView,id);
        if(imageView89 == null) {
                       break missingId;
        }

       id = R.id.textView291;
        TextView textView291 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView291 == null) {
                       break missingId;
        }

       id = R.id.title;
        TextView title = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(title == null) {
                       break missingId;
        }

       // The root is cast from rootView rather than looked up, so the layout must have a
       // ConstraintLayout as its top element.
       ConstraintLayout root = (ConstraintLayout) rootView;
        return new NoticeListTitleBinding(root,
        imageView88,
        imageView89,
        textView291,
        title);
        }

       throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static NoticeListTitleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        View v = inflater.inflate(R.layout.notice_list_title, root, false);
        // With attachToRoot true, the new view is added to root, which must then be non-null.
        if (attachToRoot) {
            root.addView(v);
        }
        return bind(v);
    }
}
