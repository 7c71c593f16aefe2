/*
 * Wraps the curve editor screen: inflate builds the view tree from a layout resource and hands its
 * root to bind, which looks up seven child views by id and passes them with the root to the
 * constructor. Callers then read each child through a final field instead of looking it up again.
 * The constructor stores whatever it is given, so the non-null guarantee on the fields comes from
 * bind, which throws a NullPointerException as soon as any required id cannot be found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

/**
 * 曲线编辑器页面 ViewBinding
 */
public final class CurveEditorBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to ConstraintLayout; getRoot returns it.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout backContainer;
    @NonNull
    public final ImageView imageView83;
    @NonNull
    public final FrameLayout middleContainer;
    @NonNull
    public final TextView nameText;
    @NonNull
    public final Spinner planetsSpinner;
    @NonNull
    public final ConstraintLayout titleContainer;
    @NonNull
    public final ConstraintLayout valueContainer;

    /**
     * Stores the views as given and checks none of them. bind passes them in this positional
     * order, and several parameters share a type (three ConstraintLayouts, two FrameLayouts), so
     * swapping two of them still compiles but wires the wrong view to a field.
     */
    public CurveEditorBinding(
            @NonNull ConstraintLayout rootLayout,
            @NonNull FrameLayout backContainer,
            @NonNull ImageView imageView83,
            @NonNull FrameLayout middleContainer,
            @NonNull TextView nameText,
            @NonNull Spinner planetsSpinner,
            @NonNull ConstraintLayout titleContainer,
            @NonNull ConstraintLayout valueContainer
    ) {
        this.rootLayout = rootLayout;
        this.backContainer = backContainer;
        this.imageView83 = imageView83;
        this.middleContainer = middleContainer;
        this.nameText = nameText;
        this.planetsSpinner = planetsSpinner;
        this.titleContainer = titleContainer;
        this.valueContainer = valueContainer;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }

    /**
     * Inflates with no parent and no attachment, so the returned root has no parent until the
     * caller adds it.
     */
    @NonNull
    public static CurveEditorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CurveEditorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate returning the layout's own root rather than parent, and bind
        // needs that root; parent still supplies layout params, and the view is attached by hand
        // below when asked.
        View root = inflater.inflate(R.layout.only_curve_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CurveEditorBinding bind(@NonNull View view) {
        // 根布局作为容器，通过ID查找子视图
        FrameLayout backContainer = ViewBindings.findChildViewById(view, R.id.back_container);
        // Lookups run in field order, and the first one that finds nothing throws, so the message
        // names only that id: with both name and planets_spinner absent, only the resource name
        // for name appears.
        if (backContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.back_container));
        }
        
        ImageView imageView83 = ViewBindings.findChildViewById(view, R.id.imageView83);
        if (imageView83 == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.imageView83));
        }
        
        FrameLayout middleContainer = ViewBindings.findChildViewById(view, R.id.middle_container);
        if (middleContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.middle_container));
        }
        
        // The field nameText is filled from the id name, so renaming the field does not change the
        // id that is looked up.
        TextView nameText = ViewBindings.findChildViewById(view, R.id.name);
        if (nameText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.name));
        }
        
        Spinner planetsSpinner = ViewBindings.findChildViewById(view, R.id.planets_spinner);
        if (planetsSpinner == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.planets_spinner));
        }
        
        ConstraintLayout titleContainer = ViewBindings.findChildViewById(view, R.id.title_container);
        if (titleContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.title_container));
        }
        
        ConstraintLayout valueContainer = ViewBindings.findChildViewById(view, R.id.value_container);
        if (valueContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.value_container));
        }
        
        // The root must itself be a ConstraintLayout; any other view type makes this cast throw
        // ClassCastException, and that happens only after all seven children were found.
        return new CurveEditorBinding(
            (ConstraintLayout) view,
            backContainer,
            imageView83,
            middleContainer,
            nameText,
            planetsSpinner,
            titleContainer,
            valueContainer
        );
    }
}
