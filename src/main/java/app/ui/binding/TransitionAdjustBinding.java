/*
 * Wraps the transition-adjust layout, whose root is a LinearLayout, so its child views are
 * reachable through final fields. inflate builds the tree from R.layout.transition_adjust and
 * passes it to bind, and bind can also be called on an existing tree. bind resolves each required
 * child by id in a fixed order and throws a NullPointerException naming the first id it cannot
 * find, so a returned binding holds no null view. Unlike FragmentMyTemplatesBinding, the root is
 * held only in root, with no second alias field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

import layout.common.SeekBarWithAddAndMinus;

public final class TransitionAdjustBinding implements ViewBinding {
  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final TextView applyFilter;

  @NonNull
  public final TextView applySpeed;

  @NonNull
  public final TextView duration;

  @NonNull
  public final LinearLayout durationContainer;

  /**
   * Bound from R.id.duration_seekbar and typed as the project's SeekBarWithAddAndMinus, so the
   * view with that id must be of that class or the lookup fails with ClassCastException.
   */
  @NonNull
  public final SeekBarWithAddAndMinus durationSeekBar;

  @NonNull
  public final TextView durationValue;

  @NonNull
  public final LinearLayout effectCard;

  /**
   * Bound from R.id.hide_bt.
   */
  @NonNull
  public final TextView hideButton;

  @NonNull
  public final ImageView image71;

  @NonNull
  public final LinearLayout mainBody;

  @NonNull
  public final TextView more;

  @NonNull
  public final RecyclerView paramList;

  @NonNull
  public final TextView params;

  @NonNull
  public final TextView preview;

  @NonNull
  public final TextView selectTransition;

  @NonNull
  public final LinearLayout sourceCard;

  @NonNull
  public final TextView sourceName;

  @NonNull
  public final ImageView sourceThumb;

  @NonNull
  public final TextView speed;

  @NonNull
  public final LinearLayout targetCard;

  @NonNull
  public final TextView targetName;

  @NonNull
  public final ImageView targetThumb;

  @NonNull
  public final TextView text169;

  @NonNull
  public final TextView text173;

  @NonNull
  public final TextView text176;

  /**
   * Bound from R.id.title_textview.
   */
  @NonNull
  public final TextView titleText;

  /**
   * Bound from R.id.resettodefault.
   */
  @NonNull
  public final TextView resetDefault;

  @NonNull
  public final LinearLayout transitionOptions;

  /**
   * The view bind received, cast to LinearLayout when the binding is built.
   */
  @NonNull
  public final LinearLayout root;

  /**
   * Parameters are positional: root comes first, then the children in the same order bind looks
   * them up. Most of them are TextView, so swapping two still compiles and silently binds the
   * wrong widgets; change this list and the call in bind together.
   */
  public TransitionAdjustBinding(@NonNull LinearLayout root, @NonNull LinearLayout actionContainer,
      @NonNull TextView applyFilter, @NonNull TextView applySpeed, @NonNull TextView duration,
      @NonNull LinearLayout durationContainer, @NonNull SeekBarWithAddAndMinus durationSeekBar,
      @NonNull TextView durationValue, @NonNull LinearLayout effectCard,
      @NonNull TextView hideButton, @NonNull ImageView image71, @NonNull LinearLayout mainBody,
      @NonNull TextView more, @NonNull RecyclerView paramList, @NonNull TextView params,
      @NonNull TextView preview, @NonNull TextView selectTransition,
      @NonNull LinearLayout sourceCard, @NonNull TextView sourceName, @NonNull ImageView sourceThumb,
      @NonNull TextView speed, @NonNull LinearLayout targetCard, @NonNull TextView targetName,
      @NonNull ImageView targetThumb, @NonNull TextView text169, @NonNull TextView text173,
      @NonNull TextView text176, @NonNull TextView titleText, @NonNull TextView resetDefault,
      @NonNull LinearLayout transitionOptions) {
    this.root = root;
    this.actionContainer = actionContainer;
    this.applyFilter = applyFilter;
    this.applySpeed = applySpeed;
    this.duration = duration;
    this.durationContainer = durationContainer;
    this.durationSeekBar = durationSeekBar;
    this.durationValue = durationValue;
    this.effectCard = effectCard;
    this.hideButton = hideButton;
    this.image71 = image71;
    this.mainBody = mainBody;
    this.more = more;
    this.paramList = paramList;
    this.params = params;
    this.preview = preview;
    this.selectTransition = selectTransition;
    this.sourceCard = sourceCard;
    this.sourceName = sourceName;
    this.sourceThumb = sourceThumb;
    this.speed = speed;
    this.targetCard = targetCard;
    this.targetName = targetName;
    this.targetThumb = targetThumb;
    this.text169 = text169;
    this.text173 = text173;
    this.text176 = text176;
    this.titleText = titleText;
    this.resetDefault = resetDefault;
    this.transitionOptions = transitionOptions;
  }

  /**
   * Covariant override, so callers get the LinearLayout type without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static TransitionAdjustBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still passes parent, which lets the inflater create
    // layout params for the root. Attaching is then done by addView below, which needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.transition_adjust, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root is attached, so if a view is missing, the exception is thrown with
    // the root already in parent.
    return bind(root);
  }

  /**
   * Each lookup uses ViewBindings.findChildViewById, which gives null for an absent id, and the
   * declared variable type acts as an unchecked cast on the result.
   */
  @NonNull
  public static TransitionAdjustBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // id is assigned ahead of every lookup so that, on a break, it names this view and not the
      // previous one.
      id = R.id.action_container;
      LinearLayout actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.applyfilter;
      TextView applyFilter = ViewBindings.findChildViewById(rootView, id);
      if (applyFilter == null) {
        break missingId;
      }

      id = R.id.applyspeed;
      TextView applySpeed = ViewBindings.findChildViewById(rootView, id);
      if (applySpeed == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.duration_container;
      LinearLayout durationContainer = ViewBindings.findChildViewById(rootView, id);
      if (durationContainer == null) {
        break missingId;
      }

      id = R.id.duration_seekbar;
      SeekBarWithAddAndMinus durationSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (durationSeekBar == null) {
        break missingId;
      }

      // This id is camel case while its neighbours use underscores, so each id spelling here must
      // match the layout exactly.
      id = R.id.durationValue;
      TextView durationValue = ViewBindings.findChildViewById(rootView, id);
      if (durationValue == null) {
        break missingId;
      }

      id = R.id.effect_card;
      LinearLayout effectCard = ViewBindings.findChildViewById(rootView, id);
      if (effectCard == null) {
        break missingId;
      }

      id = R.id.hide_bt;
      TextView hideButton = ViewBindings.findChildViewById(rootView, id);
      if (hideButton == null) {
        break missingId;
      }

      id = R.id.imageView71;
      ImageView image71 = ViewBindings.findChildViewById(rootView, id);
      if (image71 == null) {
        break missingId;
      }

      id = R.id.main_body;
      LinearLayout mainBody = ViewBindings.findChildViewById(rootView, id);
      if (mainBody == null) {
        break missingId;
      }

      id = R.id.more;
      TextView more = ViewBindings.findChildViewById(rootView, id);
      if (more == null) {
        break missingId;
      }

      id = R.id.paramList;
      RecyclerView paramList = ViewBindings.findChildViewById(rootView, id);
      if (paramList == null) {
        break missingId;
      }

      id = R.id.params;
      TextView params = ViewBindings.findChildViewById(rootView, id);
      if (params == null) {
        break missingId;
      }

      id = R.id.preview;
      TextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.select_transition;
      TextView selectTransition = ViewBindings.findChildViewById(rootView, id);
      if (selectTransition == null) {
        break missingId;
      }

      id = R.id.source_card;
      LinearLayout sourceCard = ViewBindings.findChildViewById(rootView, id);
      if (sourceCard == null) {
        break missingId;
      }

      id = R.id.source_name;
      TextView sourceName = ViewBindings.findChildViewById(rootView, id);
      if (sourceName == null) {
        break missingId;
      }

      id = R.id.source_thumb;
      ImageView sourceThumb = ViewBindings.findChildViewById(rootView, id);
      if (sourceThumb == null) {
        break missingId;
      }

      id = R.id.speed;
      TextView speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.target_card;
      LinearLayout targetCard = ViewBindings.findChildViewById(rootView, id);
      if (targetCard == null) {
        break missingId;
      }

      id = R.id.target_name;
      TextView targetName = ViewBindings.findChildViewById(rootView, id);
      if (targetName == null) {
        break missingId;
      }

      id = R.id.target_thumb;
      ImageView targetThumb = ViewBindings.findChildViewById(rootView, id);
      if (targetThumb == null) {
        break missingId;
      }

      id = R.id.textView169;
      TextView text169 = ViewBindings.findChildViewById(rootView, id);
      if (text169 == null) {
        break missingId;
      }

      id = R.id.textView173;
      TextView text173 = ViewBindings.findChildViewById(rootView, id);
      if (text173 == null) {
        break missingId;
      }

      id = R.id.textView176;
      TextView text176 = ViewBindings.findChildViewById(rootView, id);
      if (text176 == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.resettodefault;
      TextView resetDefault = ViewBindings.findChildViewById(rootView, id);
      if (resetDefault == null) {
        break missingId;
      }

      id = R.id.transition_options;
      LinearLayout transitionOptions = ViewBindings.findChildViewById(rootView, id);
      if (transitionOptions == null) {
        break missingId;
      }

      // Reached only once every lookup has returned a view. The root is cast to LinearLayout here,
      // after all lookups, so a root of the wrong type is noticed only when every child was found.
      return new TransitionAdjustBinding((LinearLayout) rootView, actionContainer, applyFilter,
          applySpeed, duration, durationContainer, durationSeekBar, durationValue, effectCard,
          hideButton, image71, mainBody, more, paramList, params, preview, selectTransition,
          sourceCard, sourceName, sourceThumb, speed, targetCard, targetName, targetThumb, text169,
          text173, text176, titleText, resetDefault, transitionOptions);
    }
    // For example, if the tree lacks R.id.speed, the lookups up to source_thumb succeed and the
    // break leaves id equal to R.id.speed. getResourceName turns it into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so neither bind nor inflate declares it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
