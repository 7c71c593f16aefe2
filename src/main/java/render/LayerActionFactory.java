/*
 * Builds the ordered entry lists that the layer editing panels display, and each call returns a
 * new list. The OptionItem builders add a fixed run of entries and then insert optional ones
 * according to is3D(), supportsMasks(), supports2DEffects() or the layer's class, so an entry's
 * position depends on which checks passed. Callbacks attached to entries close over the layer and
 * the edit layout. Some open panels on OperateTextLayerEditLayout, while most texture and tab
 * entries and the tm entry hand an integer code to the ActionDispatcher singleton. The
 * separate-render entry flips a per-layer flag, refreshes its row and appends a
 * ToggleRenderCommand to the host's render command list. The class has no fields and every method
 * is static, so nothing carries over from one call to the next.
 */
package render;

import android.content.Context;
import android.widget.TextView;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.AdjustmentLayer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;

import animation.ActionDispatcher;
import app.callback.ActionCallback;
import callback.ResultCallback;
import command.ToggleRenderCommand;
import app.data.MeshItem;
import app.keyframe.LayerOptionAdapter;
import layout.ae.ui.modeltexture.TextureHome;
import layout.ae.ui.texteditlayout.OperateTextLayerEditLayout;
import layout.ae.ui.transitions.ImageTransitionEditor;
import app.select.TextTabList;

/**
 * Holds only static builders. The list returned by each call is new and belongs to the caller, so
 * changing one menu never affects another.
 */
public class LayerActionFactory {

    /**
     * Builds the option list for a layer that is cast to AdjustmentLayer below, so the caller must pass an AdjustmentLayer
     * or the cast throws ClassCastException. Items appear in the order they are added, and
     * conditional items sit at fixed spots between the unconditional ones.
     */
    public static List<LayerOptionAdapter.OptionItem> buildLayerMenu(Context context, OperateTextLayerEditLayout editLayout, Layer layer) {
        // Each OptionItem is configured through its public fields: text, showBadge and, for some
        // entries, one of layerAction, holderAction or clickAction.
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        // The tools entry comes first in every OptionItem builder in this class, so index 0 is the
        // same label across all of these menus.
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        // The number-control and hide-children entries appear only in this builder. Each gets a
        // label and a badge flag and no callback.
        LayerOptionAdapter.OptionItem numberLayer = new LayerOptionAdapter.OptionItem();
        numberLayer.text = (String) context.getResources().getText(R.string.control_layer_number);
        numberLayer.showBadge = false;
        itemList.add(numberLayer);

        LayerOptionAdapter.OptionItem hidechildren = new LayerOptionAdapter.OptionItem();
        hidechildren.text = (String) context.getResources().getText(R.string.adjust_hidechildren);
        hidechildren.showBadge = false;
        itemList.add(hidechildren);

        LayerOptionAdapter.OptionItem vary = new LayerOptionAdapter.OptionItem();
        vary.text = (String) context.getResources().getText(R.string.vary);
        vary.showBadge = false;
        itemList.add(vary);

        // The 3D label is a literal rather than a string resource, so it reads the same in every
        // locale. This entry has showBadge set to true, unlike the entries before it.
        LayerOptionAdapter.OptionItem l3D = new LayerOptionAdapter.OptionItem();
        l3D.text = "3D";
        l3D.showBadge = true;
        itemList.add(l3D);

        // adjustmentLayer is used only for the two Z9() checks. Every other query in this method
        // goes through the plain layer reference.
        AdjustmentLayer adjustmentLayer = (AdjustmentLayer) layer;
        // Shadow is offered only when both Z9() on the AdjustmentLayer view and is3D() on the layer hold. The
        // same pair of checks guards the separate-render item further down.
        if (adjustmentLayer.Z9() && layer.is3D()) {
            LayerOptionAdapter.OptionItem shadowItem = new LayerOptionAdapter.OptionItem();
            shadowItem.text = context.getString(R.string.shadow);
            shadowItem.showBadge = false;
            // The callback ignores the Layer it receives and passes the layer captured when the
            // menu was built to showShadow.
            shadowItem.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    editLayout.showShadow(layer);
                }
            };
            itemList.add(shadowItem);
        }

        // showBadge is set after the item has been added. This works because the list holds the
        // same object reference, so the later assignment is visible through the list.
        if (layer.supportsMasks()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.mask);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }

        if (layer.supports2DEffects()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.special_effect);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }

        // The index of the add-layer entry shifts with the optional entries before it. Five fixed
        // entries occupy indices 0 to 4, so with shadow, mask and special effect all present it
        // lands at index 8, and with none of them at index 5.
        LayerOptionAdapter.OptionItem subLayer = new LayerOptionAdapter.OptionItem();
        subLayer.text = (String) context.getResources().getText(R.string.precomp_addlayer);
        subLayer.showBadge = false;
        itemList.add(subLayer);

        // When present, separate render is always the final entry, after add-layer. With every
        // condition true the list holds 10 entries.
        if (adjustmentLayer.Z9() && layer.is3D()) {
            // The label comes from getString, while most other labels here come from
            // getResources().getText cast to String.
            LayerOptionAdapter.OptionItem rootSeparateCompose = new LayerOptionAdapter.OptionItem();
            rootSeparateCompose.text = context.getString(R.string.seperaterender);
            rootSeparateCompose.showBadge = false;
            // Runs when a row is bound, so the row's selected state mirrors isSeparateRenderFor3D() of the captured
            // layer each time it is shown.
            rootSeparateCompose.holderAction = new ActionCallback<LayerOptionAdapter.OptionViewHolder>() {
                @Override
                public void doAction(LayerOptionAdapter.OptionViewHolder value) {
                    value.setSelectedState(layer.isSeparateRenderFor3D());
                }
            };
            // Order matters in this click handler. The previous isSeparateRenderFor3D() value is read before setSeparateRenderFor3D
            // changes it, so the command records the state to return to on undo. The holder is
            // refreshed only after the toggle.
            rootSeparateCompose.clickAction = new ResultCallback<LayerOptionAdapter.OptionViewHolder, Layer>() {
                @Override
                public void onResult(LayerOptionAdapter.OptionViewHolder holder, Layer layerSpace) {
                    // isSeparateRenderFor3D() is read from the layer captured at build time, while setSeparateRenderFor3D is applied to
                    // the layer handed to the click. The toggle lands where intended only when
                    // both refer to the same object.
                    boolean isSeparate = layer.isSeparateRenderFor3D();
                    layerSpace.setSeparateRenderFor3D(!isSeparate);
                    holder.setSelectedState(layer.isSeparateRenderFor3D());
                    // isSeparate is the value before the toggle. For example, if isSeparateRenderFor3D() was false,
                    // setSeparateRenderFor3D(true) is applied and the command stores false.
                    ToggleRenderCommand command = new ToggleRenderCommand(layerSpace, isSeparate, editLayout);
                    // The command is appended to the list that getRenderCommands() returns on
                    // editLayout.editorHost. It is constructed after the flag has been flipped and
                    // the row refreshed.
                    editLayout.editorHost.getRenderCommands().add(command);
                }
            };
            itemList.add(rootSeparateCompose);
        }
        // Returns the list typed as List while it is built as an ArrayList, so callers may add to
        // or reorder it.
        return itemList;
    }

    /**
     * Unlike buildLayerMenu, this method does no cast, and is3D() alone gates shadow and separate
     * render.
     */
    public static List<LayerOptionAdapter.OptionItem> buildVideoMenu(Context context, OperateTextLayerEditLayout editLayout, Layer layer) {
        // Seven fixed entries come first (tools, replace image, transition, vary, 3D, reverse,
        // speed), then the optional ones. For example, a 3D layer with masks but no 2D effects
        // gives 7, then shadow at 7 and mask at 8, add-layer at 9 and separate render at 10, for
        // 11 entries.
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        LayerOptionAdapter.OptionItem replaceImage = new LayerOptionAdapter.OptionItem();
        replaceImage.text = (String) context.getResources().getText(R.string.replaceimage);
        replaceImage.showBadge = false;
        itemList.add(replaceImage);

        // The transition entry's callback uses the Layer passed in at click time, not the captured
        // layer. It reads editLayout.editorHost when clicked, so it sees whatever host is set at
        // that moment.
        LayerOptionAdapter.OptionItem imageTransitionAction = new LayerOptionAdapter.OptionItem();
        imageTransitionAction.text = context.getString(R.string.image_transition_title);
        imageTransitionAction.showBadge = false;
        imageTransitionAction.layerAction = selected -> {
            ImageTransitionEditor.showTransitionPanel(selected, editLayout.editorHost);
        };
        itemList.add(imageTransitionAction);

        LayerOptionAdapter.OptionItem vary = new LayerOptionAdapter.OptionItem();
        vary.text = (String) context.getResources().getText(R.string.vary);
        vary.showBadge = false;
        itemList.add(vary);

        LayerOptionAdapter.OptionItem l3D = new LayerOptionAdapter.OptionItem();
        l3D.text = "3D";
        l3D.showBadge = true;
        itemList.add(l3D);

        // Reverse and speed exist here and in the shape, color, text and image menus, but not in
        // buildLayerMenu.
        LayerOptionAdapter.OptionItem reverse = new LayerOptionAdapter.OptionItem();
        reverse.text = context.getString(R.string.reverse);
        reverse.showBadge = false;
        itemList.add(reverse);

        LayerOptionAdapter.OptionItem speed = new LayerOptionAdapter.OptionItem();
        speed.text = context.getString(R.string.speed);
        speed.showBadge = true;
        itemList.add(speed);

        // Shadow and separate render share the is3D() condition here, as in the other menus built on
        // this pattern.
        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem shadowItem = new LayerOptionAdapter.OptionItem();
            shadowItem.text = context.getString(R.string.shadow);
            shadowItem.showBadge = false;
            // As in the other builders, the shadow callback discards its argument and opens the
            // shadow panel for the captured layer.
            shadowItem.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    editLayout.showShadow(layer);
                }
            };
            itemList.add(shadowItem);
        }

        // The mask entry receives a label and badge flag only, with no callback attached.
        if (layer.supportsMasks()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.mask);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }
        // In this menu, supports2DEffects() adds both the special-effect item and the time-effect item. When supports2DEffects()
        // is false, neither is offered.
        if (layer.supports2DEffects()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.special_effect);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;

            LayerOptionAdapter.OptionItem timeEffect = new LayerOptionAdapter.OptionItem();
            timeEffect.text = (String) context.getResources().getText(R.string.timeeffect);
            itemList.add(timeEffect);
            timeEffect.showBadge = true;

            // The time-effect callback is attached after the item is already in the list. It
            // passes the Layer it receives to showTimeEffect, not the captured one.
            timeEffect.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    editLayout.showTimeEffect(value);
                }
            };


        }
        // The add-layer entry follows all optional effect entries, so its index ranges from 7,
        // with no optional entries, to 11, with shadow, mask and both effect entries.
        LayerOptionAdapter.OptionItem subLayer = new LayerOptionAdapter.OptionItem();
        subLayer.text = (String) context.getResources().getText(R.string.precomp_addlayer);
        subLayer.showBadge = false;
        itemList.add(subLayer);

        // is3D() is called again here instead of reusing the earlier result. Shadow and separate
        // render are both present or both absent as long as the two calls agree.
        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem rootSeparateCompose = new LayerOptionAdapter.OptionItem();
            rootSeparateCompose.text = context.getString(R.string.seperaterender);
            rootSeparateCompose.showBadge = false;
            // The binding callback re-reads isSeparateRenderFor3D() each time a row is bound, so a
            // recycled row shows the current flag rather than the value at build time.
            rootSeparateCompose.holderAction = new ActionCallback<LayerOptionAdapter.OptionViewHolder>() {
                @Override
                public void doAction(LayerOptionAdapter.OptionViewHolder value) {
                    value.setSelectedState(layer.isSeparateRenderFor3D());
                }
            };
            // The previous state is captured before setSeparateRenderFor3D runs so that ToggleRenderCommand can
            // restore it. The row's selected state is then read back after the change.
            rootSeparateCompose.clickAction = new ResultCallback<LayerOptionAdapter.OptionViewHolder, Layer>() {
                @Override
                public void onResult(LayerOptionAdapter.OptionViewHolder holder, Layer layerSpace) {
                    boolean isSeparate = layer.isSeparateRenderFor3D();
                    layerSpace.setSeparateRenderFor3D(!isSeparate);
                    holder.setSelectedState(layer.isSeparateRenderFor3D());
                    // isSeparate is the pre-toggle value. If the flag was true,
                    // setSeparateRenderFor3D(false) runs and the command is built with true.
                    ToggleRenderCommand command = new ToggleRenderCommand(layerSpace, isSeparate, editLayout);
                    editLayout.editorHost.getRenderCommands().add(command);
                }
            };
            itemList.add(rootSeparateCompose);
        }
        return itemList;
    }

    /**
     * Builds the texture-panel menu. Only the first entries depend on getLayerType(). Fine tuning, vary,
     * special effect and flip are appended for every layer type, including types that match no
     * branch.
     */
    public static List<TextureHome.MenuItem2> buildTextureMenu(Context context, Layer layer) {
        // MenuItem2 pairs a label with a ResultCallback over a TextView and a MeshItem. The layer
        // parameter only decides which entries exist. Most callbacks act on
        // value.drawLayer.getLayer() resolved at click time.
        List<TextureHome.MenuItem2> menuItem2s = new ArrayList<>();
        // The ImageLayer cast relies on getLayerType() reporting Image only for ImageLayer
        // instances. If another class reports Image, the cast throws ClassCastException.
        if (layer.getLayerType() == Layer.LayerType.Image) {
            ImageLayer im = (ImageLayer) layer;
            // Dispatches code 112 with a null third argument for the layer taken from the clicked
            // MeshItem. Like the other dispatching callbacks here, it dereferences value and
            // value.drawLayer with no null check, so both must be non-null.
            menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.replaceimage), new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView view, MeshItem value) {
                    ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 112, null);
                }
            }));
            // The mute entry is offered only when hasPlayableAudio() holds for the layer passed at
            // build time, and it sits directly after replace image.
            if (im.hasPlayableAudio()) {
                menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.mute), new ResultCallback<TextView, MeshItem>() {
                    @Override
                    public void onResult(TextView view, MeshItem value) {
                        // This is the one callback in this method that checks value for null and
                        // checks the click-time layer's class. When either check fails the click
                        // does nothing. Otherwise it inverts isMuted(), so false becomes true and
                        // true becomes false.
                        if (value != null && value.drawLayer.getLayer() instanceof ImageLayer) {
                            ((ImageLayer) value.drawLayer.getLayer()).setMuted(!((ImageLayer) value.drawLayer.getLayer()).isMuted());
                        }

                    }
                }));
            }
        } else if (layer.getLayerType() == Layer.LayerType.Text) {
            // Text layers get three entries that dispatch codes 108, 109 and 110, in that order,
            // all against the layer from the clicked MeshItem.
            menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.update_text), new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView view, MeshItem value) {
                    ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 108, null);
                }
            }));
            menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.text_vary), new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView view, MeshItem value) {
                    ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 109, null);
                }
            }));
            menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.fonttype_yangshi), new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView view, MeshItem value) {
                    ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 110, null);
                }
            }));

        } else if (layer.getLayerType() == Layer.LayerType.Shape) {
            // Shape layers get one entry, which dispatches code 111.
            menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.shape_vary), new ResultCallback<TextView, MeshItem>() {
                @Override
                public void onResult(TextView view, MeshItem value) {
                    ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 111, null);
                }
            }));
        }
        // These four entries (codes 101, 102, 104, 105) are appended for every layer type. Totals
        // follow: Text gives 7, Image gives 6 with playable audio and 5 without, Shape gives 5,
        // and any other type gives 4.
        menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.fine_tuning), new ResultCallback<TextView, MeshItem>() {
            @Override
            public void onResult(TextView view, MeshItem value) {
                ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 101, null);
            }
        }));
        menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.vary), new ResultCallback<TextView, MeshItem>() {
            @Override
            public void onResult(TextView view, MeshItem value) {
                ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 102, null);
            }
        }));
        menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.special_effect), new ResultCallback<TextView, MeshItem>() {
            @Override
            public void onResult(TextView view, MeshItem value) {
                ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 104, null);
            }
        }));

        menuItem2s.add(new TextureHome.MenuItem2((String) context.getResources().getText(R.string.flip), new ResultCallback<TextView, MeshItem>() {
            @Override
            public void onResult(TextView view, MeshItem value) {
                ActionDispatcher.getInstance().dispatch(value.drawLayer.getLayer(), 105, null);
            }
        }));

        // The returned list is built fresh. Its order is the branch-specific entries first, then
        // the four shared ones.
        return menuItem2s;
    }

    /**
     * Mirrors buildTextureMenu entry for entry, but builds TabItem objects whose ActionCallback
     * receives a TextView and ignores it. Every callback acts on the layer captured at build time
     * rather than one resolved at click time.
     */
    public static List<TextTabList.TabItem> buildActionMenu(Context context, Layer layer) {
        List<TextTabList.TabItem> menuItem2s = new ArrayList<>();
        if (layer.getLayerType() == Layer.LayerType.Image) {
            // The same precondition applies as in buildTextureMenu: a layer reporting the Image
            // type must be an ImageLayer, or this cast throws.
            ImageLayer im = (ImageLayer) layer;
            menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.replaceimage),
                    new ActionCallback<TextView>() {

                        @Override
                        public void doAction(TextView value) {
                            // Dispatches code 112 for the captured layer, whichever view triggered
                            // the click.
                            ActionDispatcher.getInstance().dispatch(layer, 112, null);
                        }
                    }));
            // The mute tab is added only when the captured image layer reports playable audio at
            // build time. The click handler toggles the mute flag on that same layer.
            if (im.hasPlayableAudio()) {
                menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.mute),
                        new ActionCallback<TextView>() {

                            @Override
                            public void doAction(TextView value) {

                                // The layer was already known to be an ImageLayer when this entry was
                                // added, so this check only repeats that guarantee at click time.
                                if (layer instanceof ImageLayer) {
                                    ((ImageLayer) layer).setMuted(!((ImageLayer) layer).isMuted());
                                }

                            }

                        }));
            }
        } else if (layer.getLayerType() == Layer.LayerType.Text) {
            // Text layers get the same three codes as in the texture menu, 108, 109 and 110,
            // dispatched against the captured layer.
            menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.update_text),
                    new ActionCallback<TextView>() {

                        @Override
                        public void doAction(TextView value) {
                            ActionDispatcher.getInstance().dispatch(layer, 108, null);
                        }

                    }));
            menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.text_vary),
                    new ActionCallback<TextView>() {

                        @Override
                        public void doAction(TextView value) {
                            ActionDispatcher.getInstance().dispatch(layer, 109, null);
                        }

                    }));
            menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.fonttype_yangshi),
                    new ActionCallback<TextView>() {

                        @Override
                        public void doAction(TextView value) {
                            ActionDispatcher.getInstance().dispatch(layer, 110, null);
                        }

                    }));

        } else if (layer.getLayerType() == Layer.LayerType.Shape) {
            // Shape layers get the single code 111 entry.
            menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.shape_vary),
                    new ActionCallback<TextView>() {

                        @Override
                        public void doAction(TextView value) {
                            ActionDispatcher.getInstance().dispatch(layer, 111, null);
                        }

                    }));
        }
        // The shared tail has the same four codes and order as buildTextureMenu, so the two menus
        // have equal lengths for a given layer.
        menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.fine_tuning),
                new ActionCallback<TextView>() {

                    @Override
                    public void doAction(TextView value) {
                        ActionDispatcher.getInstance().dispatch(layer, 101, null);
                    }

                }));
        menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.vary),
                new ActionCallback<TextView>() {

                    @Override
                    public void doAction(TextView value) {
                        ActionDispatcher.getInstance().dispatch(layer, 102, null);
                    }

                }));
        menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.special_effect),
                new ActionCallback<TextView>() {

                    @Override
                    public void doAction(TextView value) {
                        ActionDispatcher.getInstance().dispatch(layer, 104, null);
                    }

                }));
        menuItem2s.add(new TextTabList.TabItem((String) context.getResources().getText(R.string.flip),
                new ActionCallback<TextView>() {

                    @Override
                    public void doAction(TextView value) {
                        ActionDispatcher.getInstance().dispatch(layer, 105, null);
                    }

                }));
        // Returns the list built on this call.
        return menuItem2s;
    }

    /**
     * Takes no layer, so its six entries are fixed and not conditional: tools, audio effects,
     * replace image, mute, reverse and time effect.
     */
    public static List<LayerOptionAdapter.OptionItem> buildAudioMenu(Context context, OperateTextLayerEditLayout editLayout) {
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        LayerOptionAdapter.OptionItem audioEffect = new LayerOptionAdapter.OptionItem();
        audioEffect.text = (String) context.getResources().getText(R.string.audio_effects);
        audioEffect.showBadge = false;
        // The audio-effects callback ignores its Layer argument and calls showAudioEffects() with
        // no arguments, so it relies on editLayout already knowing which layer is being edited.
        audioEffect.layerAction = new ActionCallback<Layer>() {
            @Override
            public void doAction(Layer value) {
                editLayout.showAudioEffects();
            }
        };
        itemList.add(audioEffect);

        // Replace image, mute and reverse carry only a label and badge flag here. Unlike
        // buildTextureMenu, nothing in this method toggles mute.
        LayerOptionAdapter.OptionItem replaceImage = new LayerOptionAdapter.OptionItem();
        replaceImage.text = (String) context.getResources().getText(R.string.replaceimage);
        replaceImage.showBadge = false;
        itemList.add(replaceImage);

        LayerOptionAdapter.OptionItem mute = new LayerOptionAdapter.OptionItem();
        mute.text = (String) context.getResources().getText(R.string.mute);
        mute.showBadge = false;
        itemList.add(mute);

        LayerOptionAdapter.OptionItem reverse = new LayerOptionAdapter.OptionItem();
        reverse.text = context.getString(R.string.reverse);
        reverse.showBadge = false;

        itemList.add(reverse);


        // Time effect is the last entry. Unlike the video and image menus, it is not gated by
        // supports2DEffects(), since this method has no layer to query.
        LayerOptionAdapter.OptionItem timeEffect = new LayerOptionAdapter.OptionItem();
        timeEffect.text = (String) context.getResources().getText(R.string.timeeffect);
        itemList.add(timeEffect);
        timeEffect.showBadge = true;

        // Passes the Layer supplied at click time to showTimeEffect, because no build-time layer
        // exists in this method.
        timeEffect.layerAction = new ActionCallback<Layer>() {
            @Override
            public void doAction(Layer value) {
                editLayout.showTimeEffect(value);
            }
        };

        // The list always holds exactly six entries.
        return itemList;
    }


    /**
     * Uses the same conditional pattern as the other menus. is3D() gates shadow and separate render,
     * supportsMasks() gates mask, and supports2DEffects() gates special effect.
     */
    public static List<LayerOptionAdapter.OptionItem> buildShapeMenu(Context context, OperateTextLayerEditLayout editLayout, Layer layer) {
        // Six fixed entries come first: tools, shape vary, vary, 3D, reverse and speed. After them
        // come shadow, mask, special effect, add-layer and separate render. For example, a non-3D
        // layer with masks and 2D effects yields 6 + 1 + 1 + 1 = 9 entries.
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        LayerOptionAdapter.OptionItem shapeAction = new LayerOptionAdapter.OptionItem();
        shapeAction.text = (String) context.getResources().getText(R.string.shape_vary);
        // The shape-vary entry has showBadge set to true, unlike the update-text and update-color
        // entries at the same index in the text and color menus.
        shapeAction.showBadge = true;
        itemList.add(shapeAction);


        LayerOptionAdapter.OptionItem vary = new LayerOptionAdapter.OptionItem();
        vary.text = (String) context.getResources().getText(R.string.vary);
        vary.showBadge = false;
        itemList.add(vary);

        LayerOptionAdapter.OptionItem l3D = new LayerOptionAdapter.OptionItem();
        l3D.text = "3D";
        l3D.showBadge = true;
        itemList.add(l3D);

        LayerOptionAdapter.OptionItem reverse = new LayerOptionAdapter.OptionItem();
        reverse.text = context.getString(R.string.reverse);
        reverse.showBadge = false;

        itemList.add(reverse);

        LayerOptionAdapter.OptionItem speed = new LayerOptionAdapter.OptionItem();
        speed.text = context.getString(R.string.speed);
        speed.showBadge = true;

        itemList.add(speed);

        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem shadowItem = new LayerOptionAdapter.OptionItem();
            shadowItem.text = context.getString(R.string.shadow);
            shadowItem.showBadge = false;
            // The callback opens the shadow panel for the captured layer and ignores its argument.
            shadowItem.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {

                    editLayout.showShadow(layer);
                }
            };
            itemList.add(shadowItem);
        }

        // The mask and special-effect entries get their badge flag after being added. Both rely on
        // the list holding the same object reference.
        if (layer.supportsMasks()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.mask);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }


        if (layer.supports2DEffects()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.special_effect);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }

        // The add-layer entry's index is 6 plus the number of optional entries before it, so it
        // ranges from 6 to 9.
        LayerOptionAdapter.OptionItem subLayer = new LayerOptionAdapter.OptionItem();
        subLayer.text = (String) context.getResources().getText(R.string.precomp_addlayer);
        subLayer.showBadge = false;
        itemList.add(subLayer);

        // Separate render is the last entry and is present exactly when is3D() returns true on
        // this second call.
        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem rootSeparateCompose = new LayerOptionAdapter.OptionItem();
            rootSeparateCompose.text = context.getString(R.string.seperaterender);
            rootSeparateCompose.showBadge = false;
            // Binding re-reads the captured layer's flag, so the row's selected state follows the
            // layer and not the state saved in the item.
            rootSeparateCompose.holderAction = new ActionCallback<LayerOptionAdapter.OptionViewHolder>() {
                @Override
                public void doAction(LayerOptionAdapter.OptionViewHolder value) {
                    value.setSelectedState(layer.isSeparateRenderFor3D());
                }
            };
            // The handler reads the captured layer, writes layerSpace, re-reads the captured layer
            // for the row, then records a command holding the pre-toggle value. Keep that order so
            // the saved value is the old state.
            rootSeparateCompose.clickAction = new ResultCallback<LayerOptionAdapter.OptionViewHolder, Layer>() {
                @Override
                public void onResult(LayerOptionAdapter.OptionViewHolder holder, Layer layerSpace) {
                    boolean isSeparate = layer.isSeparateRenderFor3D();
                    layerSpace.setSeparateRenderFor3D(!isSeparate);
                    holder.setSelectedState(layer.isSeparateRenderFor3D());
                    ToggleRenderCommand command = new ToggleRenderCommand(layerSpace, isSeparate, editLayout);
                    editLayout.editorHost.getRenderCommands().add(command);
                }
            };
            itemList.add(rootSeparateCompose);
        }
        return itemList;
    }

    /**
     * The same layout as buildShapeMenu, except that index 1 is update color with showBadge set to
     * false, so lengths and positions match the shape menu for the same layer.
     */
    public static List<LayerOptionAdapter.OptionItem> buildColorMenu(Context context, OperateTextLayerEditLayout editLayout, Layer layer) {
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        LayerOptionAdapter.OptionItem updateColor = new LayerOptionAdapter.OptionItem();
        updateColor.text = (String) context.getResources().getText(R.string.update_color);
        updateColor.showBadge = false;
        // The update-color entry gets only a label and badge flag. Its handling is not attached
        // here.
        itemList.add(updateColor);

        LayerOptionAdapter.OptionItem vary = new LayerOptionAdapter.OptionItem();
        vary.text = (String) context.getResources().getText(R.string.vary);
        vary.showBadge = false;
        itemList.add(vary);

        LayerOptionAdapter.OptionItem l3D = new LayerOptionAdapter.OptionItem();
        l3D.text = "3D";
        l3D.showBadge = true;
        itemList.add(l3D);

        LayerOptionAdapter.OptionItem reverse = new LayerOptionAdapter.OptionItem();
        reverse.text = context.getString(R.string.reverse);
        reverse.showBadge = false;

        itemList.add(reverse);

        LayerOptionAdapter.OptionItem speed = new LayerOptionAdapter.OptionItem();
        speed.text = context.getString(R.string.speed);
        speed.showBadge = true;

        itemList.add(speed);

        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem shadowItem = new LayerOptionAdapter.OptionItem();
            shadowItem.text = context.getString(R.string.shadow);
            shadowItem.showBadge = false;
            // The shadow callback passes the captured layer to showShadow whatever Layer the
            // adapter supplies.
            shadowItem.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {

                    editLayout.showShadow(layer);
                }
            };
            itemList.add(shadowItem);
        }

        if (layer.supportsMasks()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.mask);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }


        if (layer.supports2DEffects()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.special_effect);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }

        LayerOptionAdapter.OptionItem subLayer = new LayerOptionAdapter.OptionItem();
        subLayer.text = (String) context.getResources().getText(R.string.precomp_addlayer);
        subLayer.showBadge = false;
        itemList.add(subLayer);

        // Separate render appears only for 3D layers and is added last, after add-layer.
        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem rootSeparateCompose = new LayerOptionAdapter.OptionItem();
            rootSeparateCompose.text = context.getString(R.string.seperaterender);
            rootSeparateCompose.showBadge = false;
            rootSeparateCompose.holderAction = new ActionCallback<LayerOptionAdapter.OptionViewHolder>() {
                @Override
                public void doAction(LayerOptionAdapter.OptionViewHolder value) {
                    value.setSelectedState(layer.isSeparateRenderFor3D());
                }
            };
            // The previous state is captured before setSeparateRenderFor3D runs, and the row's selected state is
            // re-read after it.
            rootSeparateCompose.clickAction = new ResultCallback<LayerOptionAdapter.OptionViewHolder, Layer>() {
                @Override
                public void onResult(LayerOptionAdapter.OptionViewHolder holder, Layer layerSpace) {
                    boolean isSeparate = layer.isSeparateRenderFor3D();
                    layerSpace.setSeparateRenderFor3D(!isSeparate);
                    holder.setSelectedState(layer.isSeparateRenderFor3D());
                    ToggleRenderCommand command = new ToggleRenderCommand(layerSpace, isSeparate, editLayout);
                    editLayout.editorHost.getRenderCommands().add(command);
                }
            };
            itemList.add(rootSeparateCompose);
        }
        return itemList;
    }

    /**
     * Text-layer menu. The tm entry is present only for TextLayer layers. The font-style entry is always
     * present, and it sits where other menus place their conditional entries.
     */
    public static List<LayerOptionAdapter.OptionItem> buildTextMenu(Context context, OperateTextLayerEditLayout editLayout, Layer layer) {
        // Order: tools, update text, vary, optional tm, text vary, 3D, reverse, speed, font style,
        // then shadow, mask, special effect, add-layer and separate render. A TextLayer that is
        // not 3D and has no masks or 2D effects yields 9 + 1 = 10 entries. A non-TextLayer in the
        // same state yields 9.
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        LayerOptionAdapter.OptionItem updateText = new LayerOptionAdapter.OptionItem();
        updateText.text = (String) context.getResources().getText(R.string.update_text);
        updateText.showBadge = false;
        itemList.add(updateText);

        LayerOptionAdapter.OptionItem vary = new LayerOptionAdapter.OptionItem();
        vary.text = (String) context.getResources().getText(R.string.vary);
        vary.showBadge = false;
        itemList.add(vary);

        // The tm entry is added only for TextLayer instances. Other Layer types skip it without error.
        if (layer instanceof TextLayer) {
            LayerOptionAdapter.OptionItem tm = new LayerOptionAdapter.OptionItem();
            tm.text = context.getString(R.string.tm_title);
            tm.showBadge = false;
            // The tm callback dispatches code 115 for the Layer passed in at click time. The cast
            // gives the lambda its ActionCallback<Layer> target type.
            tm.layerAction = (ActionCallback<Layer>) selected -> ActionDispatcher.getInstance().dispatch(selected, 115, null);
            itemList.add(tm);
        }

        // Every entry from here to font style shifts down by one position when the tm entry is
        // present.
        LayerOptionAdapter.OptionItem textPrivite = new LayerOptionAdapter.OptionItem();
        textPrivite.text = (String) context.getResources().getText(R.string.text_vary);
        textPrivite.showBadge = true;
        itemList.add(textPrivite);

        LayerOptionAdapter.OptionItem l3D = new LayerOptionAdapter.OptionItem();
        l3D.text = "3D";
        l3D.showBadge = true;
        itemList.add(l3D);

        LayerOptionAdapter.OptionItem reverse = new LayerOptionAdapter.OptionItem();
        reverse.text = context.getString(R.string.reverse);
        reverse.showBadge = false;
        itemList.add(reverse);

        LayerOptionAdapter.OptionItem speed = new LayerOptionAdapter.OptionItem();
        speed.text = context.getString(R.string.speed);
        speed.showBadge = true;
        itemList.add(speed);

        LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
        // This entry is labelled with the font-style string while named specialEffect. It is added
        // without any check, so it appears for every layer passed in.
        specialEffect.text = (String) context.getResources().getText(R.string.fonttype_yangshi);
        itemList.add(specialEffect);
        specialEffect.showBadge = true;

        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem shadowItem = new LayerOptionAdapter.OptionItem();
            shadowItem.text = context.getString(R.string.shadow);
            shadowItem.showBadge = false;
            shadowItem.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    // The shadow callback uses the captured layer, not the callback's argument.
                    editLayout.showShadow(layer);
                }
            };
            itemList.add(shadowItem);
        }

        // The mask entry has its own variable here, separate from the font-style entry above,
        // which is named specialEffect.
        if (layer.supportsMasks()) {
            LayerOptionAdapter.OptionItem maskEffect = new LayerOptionAdapter.OptionItem();
            maskEffect.text = (String) context.getResources().getText(R.string.mask);
            itemList.add(maskEffect);
            maskEffect.showBadge = true;
        }


        // Despite the variable name, this entry carries the special-effect text. It is shown only
        // when supports2DEffects() holds.
        if (layer.supports2DEffects()) {
            LayerOptionAdapter.OptionItem timeEffectItem = new LayerOptionAdapter.OptionItem();
            timeEffectItem.text = (String) context.getResources().getText(R.string.special_effect);
            itemList.add(timeEffectItem);
            timeEffectItem.showBadge = true;
        }

        // Add-layer follows the optional shadow, mask and special-effect entries, so its position
        // ranges from index 9 to 13, depending on tm and those three conditions.
        LayerOptionAdapter.OptionItem subLayer = new LayerOptionAdapter.OptionItem();
        subLayer.text = (String) context.getResources().getText(R.string.precomp_addlayer);
        subLayer.showBadge = false;
        itemList.add(subLayer);

        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem rootSeparateCompose = new LayerOptionAdapter.OptionItem();
            rootSeparateCompose.text = context.getString(R.string.seperaterender);
            rootSeparateCompose.showBadge = false;
            // The binding callback sets the row's selected state from the captured layer's
            // separate-render flag each time the row is bound.
            rootSeparateCompose.holderAction = new ActionCallback<LayerOptionAdapter.OptionViewHolder>() {
                @Override
                public void doAction(LayerOptionAdapter.OptionViewHolder value) {
                    value.setSelectedState(layer.isSeparateRenderFor3D());
                }
            };
            rootSeparateCompose.clickAction = new ResultCallback<LayerOptionAdapter.OptionViewHolder, Layer>() {
                @Override
                public void onResult(LayerOptionAdapter.OptionViewHolder holder, Layer layerSpace) {
                    // isSeparateRenderFor3D() is read before setSeparateRenderFor3D so that the command can restore the previous state.
                    // The row is refreshed afterward.
                    boolean isSeparate = layer.isSeparateRenderFor3D();
                    layerSpace.setSeparateRenderFor3D(!isSeparate);
                    holder.setSelectedState(layer.isSeparateRenderFor3D());
                    ToggleRenderCommand command = new ToggleRenderCommand(layerSpace, isSeparate, editLayout);
                    editLayout.editorHost.getRenderCommands().add(command);
                }
            };
            itemList.add(rootSeparateCompose);
        }
        return itemList;
    }

    /**
     * The parameter order here is context, layer, editLayout, whereas the other layer builders
     * take context, editLayout, layer, so callers must pass the arguments in this order.
     */
    public static List<LayerOptionAdapter.OptionItem> buildImageMenu(Context context, Layer layer, OperateTextLayerEditLayout editLayout) {
        ArrayList<LayerOptionAdapter.OptionItem> itemList = new ArrayList<>();
        LayerOptionAdapter.OptionItem layerAction = new LayerOptionAdapter.OptionItem();
        layerAction.text = (String) context.getResources().getText(R.string.tools);
        layerAction.showBadge = false;
        itemList.add(layerAction);

        LayerOptionAdapter.OptionItem replaceImage = new LayerOptionAdapter.OptionItem();
        replaceImage.text = (String) context.getResources().getText(R.string.replaceimage);
        replaceImage.showBadge = false;
        itemList.add(replaceImage);

        LayerOptionAdapter.OptionItem imageTransitionAction = new LayerOptionAdapter.OptionItem();
        imageTransitionAction.text = context.getString(R.string.image_transition_title);
        imageTransitionAction.showBadge = false;
        // As in buildVideoMenu, the callback reads the click-time layer and the current
        // editLayout.editorHost.
        imageTransitionAction.layerAction = selected -> {
            ImageTransitionEditor.showTransitionPanel(selected, editLayout.editorHost);
        };
        itemList.add(imageTransitionAction);

        // Mute and audio effects appear only for ImageLayer layers where Ha() holds. The instanceof check
        // guards the cast, so other layer types simply skip both entries.
        if (layer instanceof ImageLayer && ((ImageLayer) layer).hasPlayableAudio()) {
            LayerOptionAdapter.OptionItem mute = new LayerOptionAdapter.OptionItem();
            mute.text = (String) context.getResources().getText(R.string.mute);
            mute.showBadge = false;
            // Mute comes directly before audio effects and carries only a label and badge flag.
            itemList.add(mute);


            LayerOptionAdapter.OptionItem audioEffect = new LayerOptionAdapter.OptionItem();
            audioEffect.text = (String) context.getResources().getText(R.string.audio_effects);
            audioEffect.showBadge = false;
            // The audio-effects callback ignores its argument and calls showAudioEffects() on the
            // edit layout.
            audioEffect.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    editLayout.showAudioEffects();
                }
            };
            itemList.add(audioEffect);
        }
        // The fixed vary, 3D, reverse and speed entries follow the optional audio pair. Their
        // indices are 3 to 6 without audio and 5 to 8 with it.
        LayerOptionAdapter.OptionItem vary = new LayerOptionAdapter.OptionItem();
        vary.text = (String) context.getResources().getText(R.string.vary);
        vary.showBadge = false;
        itemList.add(vary);
        LayerOptionAdapter.OptionItem l3D = new LayerOptionAdapter.OptionItem();
        l3D.text = "3D";
        l3D.showBadge = true;
        itemList.add(l3D);

        LayerOptionAdapter.OptionItem reverse = new LayerOptionAdapter.OptionItem();
        reverse.text = context.getString(R.string.reverse);
        reverse.showBadge = false;

        itemList.add(reverse);

        LayerOptionAdapter.OptionItem speed = new LayerOptionAdapter.OptionItem();
        speed.text = context.getString(R.string.speed);
        speed.showBadge = true;

        itemList.add(speed);


        // With every condition true, an ImageLayer with playable audio gets 3 + 2 + 4 + 1 + 1 + 2
        // + 1 + 1 = 15 entries. With every condition false the list has 8.
        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem shadowItem = new LayerOptionAdapter.OptionItem();
            shadowItem.text = context.getString(R.string.shadow);
            shadowItem.showBadge = false;
            shadowItem.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    editLayout.showShadow(layer);
                }
            };
            itemList.add(shadowItem);
        }

        // The mask entry carries only its label and badge flag, which is set after it is added to
        // the list.
        if (layer.supportsMasks()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.mask);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;
        }
        // As in buildVideoMenu, supports2DEffects() gates both special effect and time effect together.
        if (layer.supports2DEffects()) {
            LayerOptionAdapter.OptionItem specialEffect = new LayerOptionAdapter.OptionItem();
            specialEffect.text = (String) context.getResources().getText(R.string.special_effect);
            itemList.add(specialEffect);
            specialEffect.showBadge = true;

            LayerOptionAdapter.OptionItem timeEffect = new LayerOptionAdapter.OptionItem();
            timeEffect.text = (String) context.getResources().getText(R.string.timeeffect);
            itemList.add(timeEffect);
            timeEffect.showBadge = true;

            // The time-effect callback forwards the click-time Layer to showTimeEffect.
            timeEffect.layerAction = new ActionCallback<Layer>() {
                @Override
                public void doAction(Layer value) {
                    editLayout.showTimeEffect(value);
                }
            };


        }
        // Add-layer is always present, and only separate render can follow it.
        LayerOptionAdapter.OptionItem subLayer = new LayerOptionAdapter.OptionItem();
        subLayer.text = (String) context.getResources().getText(R.string.precomp_addlayer);
        subLayer.showBadge = false;
        itemList.add(subLayer);

        // The separate-render entry binds and toggles exactly as in the other builders: it reads
        // the captured layer, writes layerSpace, refreshes the row and then records a
        // ToggleRenderCommand with the previous value.
        if (layer.is3D()) {
            LayerOptionAdapter.OptionItem rootSeparateCompose = new LayerOptionAdapter.OptionItem();
            rootSeparateCompose.text = context.getString(R.string.seperaterender);
            rootSeparateCompose.showBadge = false;
            rootSeparateCompose.holderAction = new ActionCallback<LayerOptionAdapter.OptionViewHolder>() {
                @Override
                public void doAction(LayerOptionAdapter.OptionViewHolder value) {
                    value.setSelectedState(layer.isSeparateRenderFor3D());
                }
            };
            rootSeparateCompose.clickAction = new ResultCallback<LayerOptionAdapter.OptionViewHolder, Layer>() {
                @Override
                public void onResult(LayerOptionAdapter.OptionViewHolder holder, Layer layerSpace) {
                    boolean isSeparate = layer.isSeparateRenderFor3D();
                    layerSpace.setSeparateRenderFor3D(!isSeparate);
                    holder.setSelectedState(layer.isSeparateRenderFor3D());
                    ToggleRenderCommand command = new ToggleRenderCommand(layerSpace, isSeparate, editLayout);
                    // The command goes onto the host's render command list after the row has been
                    // updated.
                    editLayout.editorHost.getRenderCommands().add(command);
                }
            };
            itemList.add(rootSeparateCompose);
        }
        // Returns the newly built list, with separate render last whenever the layer is 3D.
        return itemList;
    }
}
