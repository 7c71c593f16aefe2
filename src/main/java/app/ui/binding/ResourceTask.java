package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrirel.R;

/**
 * Binding of the texture panel of a 3D text stroke (resource_task): the front and back texture
 * tiles, each with a preview, a delete button and an empty placeholder, and the action list.
 */
public final class ResourceTask implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final FrameLayout frontPanel;

  @NonNull
  public final FrameLayout backPanel;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final View frontSelector;

  @NonNull
  public final View backSelector;

  @NonNull
  public final FrameLayout frontTextureLayout;

  @NonNull
  public final FrameLayout backTextureLayout;

  @NonNull
  public final ImageView frontPreview;

  @NonNull
  public final ImageView backPreview;

  @NonNull
  public final ImageView frontDeleteButton;

  @NonNull
  public final ImageView backDeleteButton;

  @NonNull
  public final TextView frontEmptyLayout;

  @NonNull
  public final TextView backEmptyLayout;

  @NonNull
  public final RecyclerView actionRecycler;

  private ResourceTask(@NonNull LinearLayout rootView,
      @NonNull FrameLayout frontPanel,
      @NonNull FrameLayout backPanel,
      @NonNull ImageView closeButton,
      @NonNull View frontSelector,
      @NonNull View backSelector,
      @NonNull FrameLayout frontTextureLayout,
      @NonNull FrameLayout backTextureLayout,
      @NonNull ImageView frontPreview,
      @NonNull ImageView backPreview,
      @NonNull ImageView frontDeleteButton,
      @NonNull ImageView backDeleteButton,
      @NonNull TextView frontEmptyLayout,
      @NonNull TextView backEmptyLayout,
      @NonNull RecyclerView actionRecycler) {
    this.rootView = rootView;
    this.frontPanel = frontPanel;
    this.backPanel = backPanel;
    this.closeButton = closeButton;
    this.frontSelector = frontSelector;
    this.backSelector = backSelector;
    this.frontTextureLayout = frontTextureLayout;
    this.backTextureLayout = backTextureLayout;
    this.frontPreview = frontPreview;
    this.backPreview = backPreview;
    this.frontDeleteButton = frontDeleteButton;
    this.backDeleteButton = backDeleteButton;
    this.frontEmptyLayout = frontEmptyLayout;
    this.backEmptyLayout = backEmptyLayout;
    this.actionRecycler = actionRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResourceTask inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.resource_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResourceTask bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.front_panel;
      FrameLayout frontPanel = ViewBindings.findChildViewById(rootView, id);
      if (frontPanel == null) {
        break missingId;
      }
      id = R.id.back_panel;
      FrameLayout backPanel = ViewBindings.findChildViewById(rootView, id);
      if (backPanel == null) {
        break missingId;
      }
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }
      id = R.id.front_selector;
      View frontSelector = ViewBindings.findChildViewById(rootView, id);
      if (frontSelector == null) {
        break missingId;
      }
      id = R.id.back_selector;
      View backSelector = ViewBindings.findChildViewById(rootView, id);
      if (backSelector == null) {
        break missingId;
      }
      id = R.id.front_texture_layout;
      FrameLayout frontTextureLayout = ViewBindings.findChildViewById(rootView, id);
      if (frontTextureLayout == null) {
        break missingId;
      }
      id = R.id.back_texture_layout;
      FrameLayout backTextureLayout = ViewBindings.findChildViewById(rootView, id);
      if (backTextureLayout == null) {
        break missingId;
      }
      id = R.id.front_preview;
      ImageView frontPreview = ViewBindings.findChildViewById(rootView, id);
      if (frontPreview == null) {
        break missingId;
      }
      id = R.id.back_preview;
      ImageView backPreview = ViewBindings.findChildViewById(rootView, id);
      if (backPreview == null) {
        break missingId;
      }
      id = R.id.front_delete_button;
      ImageView frontDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (frontDeleteButton == null) {
        break missingId;
      }
      id = R.id.back_delete_button;
      ImageView backDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (backDeleteButton == null) {
        break missingId;
      }
      id = R.id.front_empty_layout;
      TextView frontEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (frontEmptyLayout == null) {
        break missingId;
      }
      id = R.id.back_empty_layout;
      TextView backEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (backEmptyLayout == null) {
        break missingId;
      }
      id = R.id.action_recycler;
      RecyclerView actionRecycler = ViewBindings.findChildViewById(rootView, id);
      if (actionRecycler == null) {
        break missingId;
      }

      return new ResourceTask((LinearLayout) rootView, frontPanel, backPanel, closeButton, frontSelector, backSelector, frontTextureLayout, backTextureLayout, frontPreview, backPreview, frontDeleteButton, backDeleteButton, frontEmptyLayout, backEmptyLayout, actionRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
