/*
 * Binds the views of the fragment_local_audio_editor layout into typed fields, including a
 * PullLoadMoreRecyclerView list and one EditText. inflate creates the layout unattached, adds it
 * to the given parent if asked, and hands it to bind. bind looks up fifteen children by id,
 * casting each to its declared type, and either returns the binding or throws NullPointerException
 * naming the first id it cannot find. The top-level ConstraintLayout is stored twice, in root and
 * in rootView.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elrirel.R;
import com.wuxiaolong.pullloadmorerecyclerview.PullLoadMoreRecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * @see  layout/fragment_local_audio_editor.xml
 */
public final class LocalAudioEditorBinding implements ViewBinding {
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout root;

    /**
     * Bound from the id aciton_container. The field name and the id differ, so renaming either one
     * means editing the lookup in bind.
     */
    @NonNull
    public final ConstraintLayout actionContainer;

    @NonNull
    public final ConstraintLayout downloadContainer;

    /**
     * Bound from the id editTextTextPersonName.
     */
    @NonNull
    public final EditText personNameField;

    /**
     * Not a child view. bind passes the same cast root view for both root and rootView, so a
     * binding built by bind holds one object in both fields.
     */
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ImageView imageView65;

    @NonNull
    public final ImageView imageView651;

    @NonNull
    public final ImageView imageView652;

    @NonNull
    public final ConstraintLayout linkContainer;

    /**
     * The only field of a third-party view type. Its cast requires the layout to declare that
     * class, or a subclass of it, for the id list.
     */
    @NonNull
    public final PullLoadMoreRecyclerView list;

    @NonNull
    public final ConstraintLayout localContainer;

    @NonNull
    public final TextView textView144;

    @NonNull
    public final TextView textView1441;

    @NonNull
    public final TextView textView1442;

    @NonNull
    public final TextView textView145;

    @NonNull
    public final TextView textView146;

    @NonNull
    public final ConstraintLayout videoContainer;

    /**
     * Assigns all seventeen arguments unchecked. root and rootView are separate parameters even
     * though bind supplies one view for both.
     */
    public LocalAudioEditorBinding(@NonNull ConstraintLayout root,
            @NonNull ConstraintLayout actionContainer,
            @NonNull ConstraintLayout downloadContainer, @NonNull EditText personNameField,
            @NonNull ConstraintLayout rootView, @NonNull ImageView imageView65,
            @NonNull ImageView imageView651, @NonNull ImageView imageView652,
            @NonNull ConstraintLayout linkContainer, @NonNull PullLoadMoreRecyclerView list,
            @NonNull ConstraintLayout localContainer, @NonNull TextView textView144,
            @NonNull TextView textView1441, @NonNull TextView textView1442,
            @NonNull TextView textView145, @NonNull TextView textView146,
            @NonNull ConstraintLayout videoContainer) {
       this.root = root;
       this.actionContainer = actionContainer;
       this.downloadContainer = downloadContainer;
       this.personNameField = personNameField;
       this.rootView = rootView;
       this.imageView65 = imageView65;
       this.imageView651 = imageView651;
       this.imageView652 = imageView652;
       this.linkContainer = linkContainer;
       this.list = list;
       this.localContainer = localContainer;
       this.textView144 = textView144;
       this.textView1441 = textView1441;
       this.textView1442 = textView1442;
       this.textView145 = textView145;
       this.textView146 = textView146;
       this.videoContainer = videoContainer;
}
@NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static LocalAudioEditorBinding bind(@NonNull View rootView) {
        int id;
        // Because id is updated before each lookup, a null result that breaks to the throw below
        // leaves id naming the view that was absent.
        missingId: {
        id = R.id.aciton_container;
        ConstraintLayout actionContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(actionContainer == null) {
                       break missingId;
        }

       id = R.id.download_container;
        ConstraintLayout downloadContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(downloadContainer == null) {
                       break missingId;
        }

       id = R.id.editTextTextPersonName;
        EditText personNameField = (EditText) ViewBindings.findChildViewById(rootView,id);
        if(personNameField == null) {
                       break missingId;
        }

       // Here root is cast before the image and text lookups. If the top element is not a
       // ConstraintLayout, ClassCastException is raised once the first three children are found,
       // even when a later child is missing.
       ConstraintLayout root = (ConstraintLayout) rootView;
        id = R.id.imageView65;
        ImageView imageView65 = (ImageView) ViewBindings.findChildViewById(rootView,id);
        if(imageView65 == null) {
                       break missingId;
        }

       id = R.id.imageView651;
        ImageView imageView651 = (ImageView) ViewBindings.findChildViewById(rootView,id);
        if(imageView651 == null) {
                       break missingId;
        }

       id = R.id.imageView652;
        ImageView imageView652 = (ImageView) ViewBindings.findChildViewById(rootView,id);
        if(imageView652 == null) {
                       break missingId;
        }

       id = R.id.link_container;
        ConstraintLayout linkContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(linkContainer == null) {
                       break missingId;
        }

       id = R.id.list;
        PullLoadMoreRecyclerView list = (PullLoadMoreRecyclerView) ViewBindings.findChildViewById(rootView,id);
        if(list == null) {
                       break missingId;
        }

       id = R.id.local_container;
        ConstraintLayout localContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(localContainer == null) {
                       break missingId;
        }

       id = R.id.textView144;
        TextView textView144 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView144 == null) {
                       break missingId;
        }

       id = R.id.textView1441;
        TextView textView1441 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView1441 == null) {
                       break missingId;
        }

       id = R.id.textView1442;
        TextView textView1442 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView1442 == null) {
                       break missingId;
        }

       id = R.id.textView145;
        TextView textView145 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView145 == null) {
                       break missingId;
        }

       id = R.id.textView146;
        TextView textView146 = (TextView) ViewBindings.findChildViewById(rootView,id);
        if(textView146 == null) {
                       break missingId;
        }

       id = R.id.video_container;
        ConstraintLayout videoContainer = (ConstraintLayout) ViewBindings.findChildViewById(rootView,id);
        if(videoContainer == null) {
                       break missingId;
        }

       // root is passed twice: once for the root parameter and once for rootView.
       return new LocalAudioEditorBinding(root,
        actionContainer,
        downloadContainer,
        personNameField,
        root,
        imageView65,
        imageView651,
        imageView652,
        linkContainer,
        list,
        localContainer,
        textView144,
        textView1441,
        textView1442,
        textView145,
        textView146,
        videoContainer);
        }

       throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static LocalAudioEditorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // The parent is given only for layout params. Attaching is done by hand below, and then
        // root must be non-null.
        View v = inflater.inflate(R.layout.fragment_local_audio_editor, root, false);
        if (attachToRoot) {
            root.addView(v);
        }
        return bind(v);
    }
}
