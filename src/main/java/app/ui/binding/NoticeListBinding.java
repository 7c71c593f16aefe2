/*
 * Binds the notice_list_content layout, whose ConstraintLayout root must contain an HtmlTextView
 * under html_text. inflate creates the view tree, and bind wraps it or throws naming the missing
 * id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public final class NoticeListBinding implements ViewBinding {

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final HtmlTextView htmlText;

    public NoticeListBinding(@NonNull ConstraintLayout rootLayout,
            @NonNull HtmlTextView htmlText) {
        this.rootLayout = rootLayout;
        this.htmlText = htmlText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    @NonNull
    public static NoticeListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by hand after inflation, so bind always receives the inflated root and
        // not parent. With attachToParent true, a null parent throws.
        View root = inflater.inflate(R.layout.notice_list_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NoticeListBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.html_text;
            HtmlTextView htmlText = ViewBindings.findChildViewById(rootView, id);
            if (htmlText == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the layout's root is not a
            // ConstraintLayout, a case the missing-id message does not cover.
            return new NoticeListBinding((ConstraintLayout) rootView, htmlText);
        }
        // getResourceName returns the name in package:type/entry form, ending in id/html_text, so
        // the message names the absent view exactly.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
