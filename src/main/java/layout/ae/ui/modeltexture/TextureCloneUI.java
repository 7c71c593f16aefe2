/*
 * Builds a screen that copies one mesh face's look onto chosen faces that share its draw number,
 * and puts each of those faces back when it is deselected. The constructor collects those other
 * faces and records each one's draw type and item in savedStates. It then wires one toggle button
 * per face type plus three group buttons; the side buttons exist only when isCube is true. Each
 * click changes the faces at once through applyToFaces or restoreFaces. It then adds a
 * SelectCloneAction or DeselectCloneAction to the editor's redo manager, so the same change can be
 * undone and performed again later.
 */
package layout.ae.ui.modeltexture;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;

import ui.viewstack.ViewStack;

import com.elrirel.R;
import com.elrirel.utils.UserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callbacks.EditorView;

import app.data.MeshItem;
import app.data.TimelineHost;

/**
 * Also serves as a ViewStack.Screen, returning itself as the view to show; its lifecycle callbacks
 * are empty.
 */
public class TextureCloneUI extends FrameLayout implements ViewStack.Screen {

    /**
     * Source face: its copy method is called with each selected face as the argument.
     */
    public final MeshItem face;
    /**
     * Supplies the layer passed to setDrawType whenever a face is restored.
     */
    public final TimelineHost textureContext;
    /**
     * Faces with the same draw number as face, never including face itself; filled once in the
     * constructor and never changed afterwards.
     */
    public final List<MeshItem> otherFaces = new ArrayList<>();
    /**
     * Stays empty unless isCube, and then holds only the top, bottom, left and right buttons that
     * were not hidden.
     */
    public List<TextView> sideViews = new ArrayList<>(4);
    /**
     * Every per-face button that is visible and has a listener; the all-others button selects or
     * clears all of them together.
     */
    public List<TextView> selectableViews = new ArrayList<>(5);
    public TextView allOthersButton;
    public TextView allOtherSidesButton;
    public TextView frontAndBackButton;
    public TextView frontButton;
    public TextView backButton;
    public TextView topButton;
    public TextView bottomButton;
    public TextView leftButton;
    public TextView rightButton;
    public EditorView editor;

    /**
     * allFaces must contain face, and every item must give a mesh id, because savedStates is keyed
     * by that id. isCube decides whether the side buttons and the all-other-sides button are set
     * up. The top, bottom, left and right fields stay null when isCube is false.
     */
    public TextureCloneUI(@NonNull Context context, MeshItem face, List<MeshItem> allFaces, TimelineHost textureContext, final boolean isCube, EditorView editor) {
        super(context);
        inflate(context, R.layout.texture_clone, this);
        this.face = face;
        this.editor = editor;
        // savedStates is a field initializer, so it already exists here even though it is declared
        // further down. Faces are matched by draw number, and the != test compares references, so
        // only the face object itself is left out.
        for(MeshItem item : allFaces) {
            if(item.getDrawNo() == face.getDrawNo()) {
                if(item != face) {
                    otherFaces.add(item);
                    // The snapshot is taken only once, when the screen is built. Any later restore
                    // therefore goes back to the state the face had when the screen opened, not to
                    // its state before the last click.
                    Pair<Integer, Object> savedState = new Pair<>(item.getDrawType(), item.getItem());
                    savedStates.put(item.getMeshId(), savedState);
                }
            }
        }

        this.textureContext = textureContext;

        ImageView hideButton;
        hideButton = findViewById(R.id.hide_bt);
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the editor's settings stack to pop; no clone action is recorded.
                editor.getSettings().pop();
            }
        });
        // This listener reads allOtherSidesButton and frontAndBackButton, which are assigned later
        // in the constructor. It only runs on a click, after construction has finished, so they
        // are set by then.
        allOthersButton = findViewById(R.id.allothers);
        allOthersButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection state lives only in the view, so every button works as a toggle: read
                // isSelected, invert it and write it back.
                boolean isChecked = allOthersButton.isSelected();
                isChecked = !isChecked;
                allOthersButton.setSelected(isChecked);
                // Only buttons in selectableViews change. Hidden buttons were never added, so they
                // keep their state.
                for(TextView view : selectableViews) {
                    view.setSelected(isChecked);
                }
                // The action records selectableViews plus this button and the two group buttons
                // changed below.
                List<TextView> buttons = new ArrayList<>(selectableViews);
                buttons.add(allOthersButton);
                buttons.add(allOtherSidesButton);
                buttons.add(frontAndBackButton);

                // Both group buttons follow this button. The whole of otherFaces is applied or
                // restored together, whichever single buttons were already set.
                if(isChecked) {
                    allOtherSidesButton.setSelected(true);
                    frontAndBackButton.setSelected(true);
                    applyToFaces(otherFaces, face, textureContext);
                    UserAction action = new SelectCloneAction(textureContext, otherFaces, face, savedStates, buttons);
                    editor.getRedoManager().add(action);
                } else {
                    allOtherSidesButton.setSelected(false);
                    frontAndBackButton.setSelected(false);
                    // Restoring uses the snapshot from construction. A face that was never
                    // selected is still written with its saved type and item.
                    restoreFaces(otherFaces);
                    final UserAction action = new DeselectCloneAction(textureContext, otherFaces, face, savedStates, buttons);
                    editor.getRedoManager().add(action);
                }
            }
        });
        allOtherSidesButton = findViewById(R.id.allothersides);
        // Without a cube the button is still found but gets no listener, so clicking it does
        // nothing.
        if(isCube) {
            allOtherSidesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = allOtherSidesButton.isSelected();
                    isChecked = !isChecked;
                    allOtherSidesButton.setSelected(isChecked);
                    for(TextView view : sideViews) {
                        view.setSelected(isChecked);
                    }
                    // Keeps the faces that are neither isMeshType1 nor isMeshType0, which are the
                    // same faces the side buttons filter on.
                    List<MeshItem> sideFaces = new ArrayList<>(4);
                    for (MeshItem item : otherFaces) {
                        if (!item.isMeshType1() && !item.isMeshType0()) {
                            sideFaces.add(item);
                        }
                    }
                    List<TextView> buttons = new ArrayList<>(sideViews);
                    buttons.add(allOtherSidesButton);

                    if(isChecked) {
                        applyToFaces(sideFaces, face, textureContext);
                        UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                        editor.getRedoManager().add(action);
                    } else {
                        // Once some faces are restored, the all-others button is cleared. The
                        // other single buttons are left as they are.
                        allOthersButton.setSelected(false);
                        restoreFaces(sideFaces);
                        final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                        editor.getRedoManager().add(action);
                    }
                }
            });
        }
        // Example: if face is isMeshType0, then otherFaces holds no isMeshType0 face, so the
        // filter below collects only the isMeshType1 faces.
        frontAndBackButton = findViewById(R.id.frontandbacksids);
        frontAndBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = frontAndBackButton.isSelected();
                isChecked = !isChecked;
                frontAndBackButton.setSelected(isChecked);
                // Both buttons are set even when one of them is INVISIBLE because it matches
                // face's own type.
                frontButton.setSelected(isChecked);
                backButton.setSelected(isChecked);
                List<MeshItem> sideFaces = new ArrayList<>(2);
                for (MeshItem item : otherFaces) {
                    if (item.isMeshType1() || item.isMeshType0()) {
                        sideFaces.add(item);
                    }
                }
                // The recorded buttons are exactly the three changed above, so undo and perform
                // reset the same views.
                List<TextView> buttons = new ArrayList<>();
                buttons.add(frontButton);
                buttons.add(backButton);
                buttons.add(frontAndBackButton);

                if(isChecked) {
                    applyToFaces(sideFaces, face, textureContext);
                    UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                    editor.getRedoManager().add(action);
                } else {
                    allOthersButton.setSelected(false);
                    restoreFaces(sideFaces);
                    final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                    editor.getRedoManager().add(action);
                }
            }
        });
        frontButton = findViewById(R.id.front);
        // The button for face's own type is hidden and left out of selectableViews, because
        // otherFaces has no face of that type to target.
        if(face.isMeshType0()) {
            frontButton.setVisibility(INVISIBLE);
        } else {
            selectableViews.add(frontButton);
            frontButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = frontButton.isSelected();
                    isChecked = !isChecked;
                    frontButton.setSelected(isChecked);
                    List<MeshItem> sideFaces = new ArrayList<>();
                    for(MeshItem item : otherFaces) {
                        // If no other face has this type, the list is empty and applyToFaces does
                        // nothing. An action is still recorded and the button still toggles.
                        if(item.isMeshType0()) {
                            sideFaces.add(item);
                        }
                    }
                    List<TextView> buttons = new ArrayList<>();
                    buttons.add(frontButton);

                    if(isChecked) {
                        applyToFaces(sideFaces, face, textureContext);
                        UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                        editor.getRedoManager().add(action);
                    } else {
                        // Clears both group buttons that include this face type, because their
                        // "all" state no longer holds.
                        allOthersButton.setSelected(false);
                        frontAndBackButton.setSelected(false);
                        restoreFaces(sideFaces);
                        final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                        editor.getRedoManager().add(action);
                    }
                }
            });
        }

        backButton = findViewById(R.id.back);
        if(face.isMeshType1()) {
            backButton.setVisibility(INVISIBLE);
        } else {
            selectableViews.add(backButton);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = backButton.isSelected();
                    isChecked = !isChecked;
                    backButton.setSelected(isChecked);
                    List<MeshItem> sideFaces = new ArrayList<>();
                    for(MeshItem item : otherFaces) {
                        if(item.isMeshType1()) {
                            sideFaces.add(item);
                        }
                    }
                    List<TextView> buttons = new ArrayList<>();
                    buttons.add(backButton);

                    if(isChecked) {
                        applyToFaces(sideFaces, face, textureContext);
                        UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                        editor.getRedoManager().add(action);
                    } else {
                        allOthersButton.setSelected(false);
                        frontAndBackButton.setSelected(false);
                        restoreFaces(sideFaces);
                        final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                        editor.getRedoManager().add(action);
                    }
                }
            });
        }
        // The group toggles the visibility of the cube-only views as one unit; in a non-cube
        // layout it is made INVISIBLE below.
        Group cubeGroup = findViewById(R.id.cubegroup);

        if(isCube) {
            cubeGroup.setVisibility(VISIBLE);

            topButton = findViewById(R.id.top);
            // Same pattern as front and back: hidden when face is itself of this type. Otherwise
            // the button joins both selectableViews and sideViews.
            if(face.isMeshType4()) {
                topButton.setVisibility(INVISIBLE);
            } else {
                selectableViews.add(topButton);
                sideViews.add(topButton);
                topButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = topButton.isSelected();
                        isChecked = !isChecked;
                        topButton.setSelected(isChecked);
                        List<MeshItem> sideFaces = new ArrayList<>();
                        for(MeshItem item : otherFaces) {
                            if(item.isMeshType4()) {
                                sideFaces.add(item);
                            }
                        }
                        List<TextView> buttons = new ArrayList<>();
                        buttons.add(topButton);

                        if(isChecked) {
                            applyToFaces(sideFaces, face, textureContext);
                            UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        } else {
                            // Deselecting one side clears both the all-other-sides and all-others
                            // buttons, since neither group is complete any more.
                            allOtherSidesButton.setSelected(false);
                            allOthersButton.setSelected(false);
                            restoreFaces(sideFaces);
                            final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        }
                    }
                });
            }
            bottomButton = findViewById(R.id.bottom);
            if(face.isMeshType5()) {
                bottomButton.setVisibility(INVISIBLE);
            } else {
                selectableViews.add(bottomButton);
                sideViews.add(bottomButton);
                bottomButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = bottomButton.isSelected();
                        isChecked = !isChecked;
                        bottomButton.setSelected(isChecked);
                        List<MeshItem> sideFaces = new ArrayList<>();
                        for(MeshItem item : otherFaces) {
                            if(item.isMeshType5()) {
                                sideFaces.add(item);
                            }
                        }
                        List<TextView> buttons = new ArrayList<>();
                        buttons.add(bottomButton);

                        if(isChecked) {
                            applyToFaces(sideFaces, face, textureContext);
                            UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        } else {
                            allOtherSidesButton.setSelected(false);
                            allOthersButton.setSelected(false);
                            restoreFaces(sideFaces);
                            final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        }
                    }
                });
            }
            leftButton = findViewById(R.id.left);
            if(face.isMeshType2()) {
                leftButton.setVisibility(INVISIBLE);
            } else {
                selectableViews.add(leftButton);
                sideViews.add(leftButton);
                leftButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = leftButton.isSelected();
                        isChecked = !isChecked;
                        leftButton.setSelected(isChecked);
                        List<MeshItem> sideFaces = new ArrayList<>();
                        for(MeshItem item : otherFaces) {
                            if(item.isMeshType2()) {
                                sideFaces.add(item);
                            }
                        }
                        List<TextView> buttons = new ArrayList<>();
                        buttons.add(leftButton);

                        if(isChecked) {
                            applyToFaces(sideFaces, face, textureContext);
                            UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        } else {
                            allOtherSidesButton.setSelected(false);
                            allOthersButton.setSelected(false);
                            restoreFaces(sideFaces);
                            final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        }
                    }
                });
            }
            rightButton = findViewById(R.id.right);
            if(face.isMeshType3()) {
                rightButton.setVisibility(INVISIBLE);
            } else {
                selectableViews.add(rightButton);
                sideViews.add(rightButton);
                rightButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isChecked = rightButton.isSelected();
                        isChecked = !isChecked;
                        rightButton.setSelected(isChecked);
                        List<MeshItem> sideFaces = new ArrayList<>();
                        for(MeshItem item : otherFaces) {
                            if(item.isMeshType3()) {
                                sideFaces.add(item);
                            }
                        }
                        List<TextView> buttons = new ArrayList<>();
                        buttons.add(rightButton);

                        if(isChecked) {
                            applyToFaces(sideFaces, face, textureContext);
                            UserAction action = new SelectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        } else {
                            allOtherSidesButton.setSelected(false);
                            allOthersButton.setSelected(false);
                            restoreFaces(sideFaces);
                            final UserAction action = new DeselectCloneAction(textureContext, sideFaces, face, savedStates, buttons);
                            editor.getRedoManager().add(action);
                        }
                    }
                });
            }
        } else {
            // No cube: the side fields stay null and sideViews stays empty.
            cubeGroup.setVisibility(INVISIBLE);
        }
    }

    /**
     * The ViewStack.Screen lifecycle callbacks here do nothing; the screen holds no resources to
     * pause or release.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public Object getIdentifier() {
        // The screen gives no identifier to the view stack.
        return null;
    }

    @Override
    public View getView() {
        return this;
    }


    @Override
    public int getViewLayoutHeight() {
        // Asks the stack for a full-height slot.
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop() {
        // Always returns true, so the screen can be popped at any time without asking for
        // confirmation.
        return true;
    }

    @Override
    public void setActive(boolean isActive) {

    }

    @Override
    public void onDestroy() {

    }

    // Original draw type and item of each other face, keyed by mesh id
    public Map<Integer, Pair<Integer, Object>> savedStates = new HashMap<>();

    /**
     * Calls face.copy once for each target in list order; an empty list does nothing. The
     * textureContext argument is not read here.
     */
    public static void applyToFaces(List<MeshItem> faces, MeshItem face, TimelineHost textureContext) {
        for(MeshItem item : faces) {
            face.copy(item);
        }
    }

    /**
     * Restores each face from savedStates by its mesh id. Restoring a face that is already in its
     * saved state writes the same values again.
     */
    public void restoreFaces(List<MeshItem> faces) {
        for(MeshItem item : faces) {
            Pair<Integer, Object> savedState = savedStates.get(item.getMeshId());
            if(savedState != null) {
                item.setDrawType(textureContext.getLayer(), savedState.first, savedState.second);
            } else {
                // A face with no saved entry falls back to draw type 0 and a null item.
                item.setDrawType(textureContext.getLayer(), 0, null);
            }
        }
    }

    /**
     * Undo record for a deselect click. perform restores the faces and clears the buttons; undo
     * copies face onto them again and selects the buttons.
     */
    public static class DeselectCloneAction extends UserAction {
        public MeshItem  face;
        public final Map<Integer, Pair<Integer, Object>> savedStates = new HashMap<>();
        public List<MeshItem> faces;
        /**
         * Holding the views through WeakReference means the history does not by itself keep them
         * reachable. If a view has been collected, only its highlight update is skipped.
         */
        public List<WeakReference<TextView>> viewRefs = new ArrayList<>();
        public TimelineHost textureContext;

        /**
         * Copies only the snapshot entries for the given faces into a new map; the Pair objects
         * themselves are shared. The faces list is kept as passed in, so for the all-others button
         * it is the screen's otherFaces list.
         */
        public DeselectCloneAction(TimelineHost textureContext,final List<MeshItem> faces, final MeshItem face, Map<Integer, Pair<Integer, Object>> savedStates, List<TextView> views) {
            this.face = face;
            this.faces = faces;
            for(MeshItem item : faces) {
                final Pair<Integer, Object> savedState = savedStates.get(item.getMeshId());
                if(savedState != null) {
                    this.savedStates.put(item.getMeshId(), savedState);
                }
            }
            for(TextView view : views) {
                viewRefs.add(new WeakReference<TextView>(view));
            }
            this.textureContext = textureContext;
        }

        @Override
        public void perform() {
            // Same restore rule as restoreFaces, but it reads this action's own map, so it does
            // not depend on the screen still existing.
            for(MeshItem item : faces) {
                Pair<Integer, Object> savedState = savedStates.get(item.getMeshId());
                if(savedState != null) {
                    item.setDrawType(textureContext.getLayer(), savedState.first, savedState.second);
                } else {
                    item.setDrawType(textureContext.getLayer(), 0, null);
                }
            }
            for(WeakReference<TextView> ref : viewRefs) {
                TextView view = ref.get();
                if(view != null) {
                    view.setSelected(false);
                }
            }
        }

        @Override
        public void undo() {
            // Redoes the copy from face. Any change made to face after this action was recorded is
            // copied as well.
            TextureCloneUI.applyToFaces(faces, face, textureContext);
            for (WeakReference<TextView> ref : viewRefs) {
                TextView view = ref.get();
                if (view != null) {
                    view.setSelected(true);
                }
            }
        }
    }

    /**
     * Undo record for a select click. perform copies face onto the target faces and selects the
     * buttons; undo restores the faces from the snapshot and clears the buttons.
     */
    public static class SelectCloneAction extends UserAction {
        public MeshItem  face;
        public final Map<Integer, Pair<Integer, Object>> savedStates = new HashMap<>();
        public List<WeakReference<TextView>> viewRefs = new ArrayList<>();
        public List<MeshItem> faces;
        public TimelineHost textureContext;

        /**
         * Snapshot entries are taken from the screen's map at click time, and those values were
         * recorded at construction. Undo therefore returns faces to their state when the screen
         * opened.
         */
        public SelectCloneAction(TimelineHost textureContext, final List<MeshItem> faces, final MeshItem face, Map<Integer, Pair<Integer, Object>> savedStates, List<TextView> views) {
            this.face = face;
            this.faces = faces;
            for(MeshItem item : faces) {
                final Pair<Integer, Object> savedState = savedStates.get(item.getMeshId());
                if(savedState != null ) {
                    this.savedStates.put(item.getMeshId(), savedState);
                }
            }
            for(TextView view : views) {
                viewRefs.add(new WeakReference<TextView>(view));
            }
            this.textureContext = textureContext;
        }

        @Override
        public void perform() {
            // Calls the same static applyToFaces as the click handler, so a perform matches the
            // original click.
            applyToFaces(faces, face, textureContext);
            for(WeakReference<TextView> ref : viewRefs) {
                TextView view = ref.get();
                if(view != null) {
                    view.setSelected(true);
                }
            }
        }

        @Override
        public void undo() {
            // A face missing from the snapshot is reset to draw type 0 with a null item, as in
            // restoreFaces.
            for(MeshItem item : faces) {
                Pair<Integer, Object> savedState = savedStates.get(item.getMeshId());
                if (savedState != null) {
                    item.setDrawType(textureContext.getLayer(), savedState.first, savedState.second);
                } else {
                    item.setDrawType(textureContext.getLayer(), 0, null);
                }
            }
            // Only the buttons recorded for this click are cleared. Group buttons changed as a
            // side effect of other clicks keep their state.
            for(WeakReference<TextView> ref : viewRefs) {
                TextView view = ref.get();
                if(view != null) {
                    view.setSelected(false);
                }
            }
        }
    }
}
