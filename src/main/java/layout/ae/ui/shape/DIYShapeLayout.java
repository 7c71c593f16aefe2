/*
 * Implements a stack screen for editing the points of a shape layer, tying a PathEditView to a
 * vertex list (PathIndicatorContainer), a touch pad and press-and-hold arrow buttons. attach hides
 * the layer, registers pathEditListener and refreshes; detach unregisters and puts back the saved
 * visibility, shape-edit flag and edit mode. getTopScreen rebuilds the indicator from the current
 * hit result and removes this screen from the view stack when that result has no shape. Pad drags
 * and arrow repeats both reach PathEditView through a begin, move, commit sequence on the hit
 * vertex or control point.
 */
package layout.ae.ui.shape;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.persist.CubicCurveData;
import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import layout.ae.ui.view.shape.PathEditView;

import app.shape.EditableShape;
import app.shape.NodeState;
import app.shape.ShapePath;

import app.util2.AppLogger;
import app.util2.AppUtils;
import app.util2.ThreadPools;

import callbacks.EditorView;

import app.editor.NamedEntry;

public class DIYShapeLayout extends FrameLayout implements ViewStack.Screen {
    /**
     * Minimum finger travel, in pixels, before a pad touch counts as a drag; at density 3.0 it is
     * 6 px, at density 2.0 it is 4 px.
     */
    public static final float MOVE_THRESHOLD = 2.0f * AppUtils.getDensity();

    public Layer layer;
    public EditorView controller;
    public LinearLayout dotDeleteLayout;
    public LinearLayout switchModeLayout;
    public LinearLayout penNewLayout;
    public LinearLayout penCloseLayout;
    public LinearLayout penUnitMoveLayout;
    public TextView titleText;
    public TextView dotDeleteText;
    public TextView switchModeText;
    public TextView penNewText;
    public TextView penCloseText;
    public TextView unitMoveText;
    public ImageView hideButton;
    public ImageView propertyReduceButton;
    public ImageView propertyAddButton;
    public ImageView addButton;
    public ImageView reduceButton;
    /**
     * Shape from the latest hit result, set by getTopScreen and read by its deferred layout
     * callback and by onSelectedShapeChanged.
     */
    public EditableShape selectedShape;
    public boolean editable = false;
    public ConstraintLayout mousePad;
    public TextView xPosText;
    public TextView yPosText;
    /**
     * Refreshes the screen through getTopScreen when the shape set or its vertices change, and
     * closes the screen through onSelectedShapeChanged when a shape is removed; callbacks with
     * empty bodies do nothing here.
     */
    public PathEditView.ShapeEditListener pathEditListener = new PathEditView.ShapeEditListener() {
        @Override
        public void onCurveEditEnd(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeEditEnd(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onTranslate(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onScale(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onRotate(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapesChanged(List<EditableShape> shapes) {
            getTopScreen();
        }

        @Override
        public void onVerticesRemoved(EditableShape shape, List<Pair<CubicCurveData, Integer>> movedVertices) {
            getTopScreen();
        }

        @Override
        public void onHitChanged(NodeState hitData) {

        }

        @Override
        public void onShapeChanged(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onTranslateEnd(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onPointDragEnd(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onShapeRemoved(EditableShape shape) {
            onSelectedShapeChanged(shape);
        }

        @Override
        public void onVertexAdded(EditableShape shape, int s, float v, CubicCurveData vd, Layer.LayerChangedFrom from) {
            getTopScreen();
        }

        @Override
        public void onShapeSelected(EditableShape shape, boolean b, NodeState hitData) {
            // Only a selection that carries hit data is passed on to onHitCurve.
            if(hitData!=null){

                onHitCurve(hitData.curveData,shape.getId());
            }
        }

        @Override
        public void onShapeVertexChange(EditableShape shape, Layer.LayerChangedFrom from) {
            getTopScreen();
        }

        @Override
        public void onSetShapes(List<EditableShape> shapes) {
            // A non-empty list refreshes at once; an empty one waits for scheduleEmptyCheck, which
            // closes the screen unless a shape with a hit appears within a second.
            if(shapes.size()>0){
                getTopScreen();
            }
            else{
                scheduleEmptyCheck();
            }
        }

        @Override
        public void onTranslateStart(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onScaleStart(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onRotateStart(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onStartChangeVertex(EditableShape shape, Layer.LayerChangedFrom from) {

        }

        @Override
        public void onEndChangeVertex(EditableShape shape, Layer.LayerChangedFrom from) {

        }
    };
    public PathEditView pathEditView;
    /**
     * Cleared on each pad ACTION_DOWN so the first dragVertex call of a gesture starts the vertex
     * edit exactly once.
     */
    public boolean dragStarted = false;

    /**
     * Layer visibility taken in attach and put back by detach(true).
     */
    public boolean savedVisible = true;
    /**
     * Edit state captured in setActive(true) before attach and restored by detach, so the path
     * view returns to its mode from before this screen.
     */
    public boolean savedShapeEditable = false;
    public int savedEditMode = 0;
    public PathIndicatorContainer pathIndicator;
    public DragListener dragListener;
    public OnClickBtListener clickBtListener;
    public AddShapeListener addShapeListener;
    /**
     * Non-null only while an arrow button is held; stopRepeatTimer and repeatHandler both use that
     * as the test for an active press.
     */
    public Timer repeatTimer;
    /**
     * Listener whose three callbacks have empty bodies.
     */
    public DragListener noOpDragListener = new DragListener() {
        @Override
        public void onEnd() {
        }

        @Override
        public void onMove(int x, int y) {
        }

        @Override
        public void onBegin() {
        }
    };
    /**
     * The fields are assigned before inflate because cancelAnimation reads
     * pathEditView.smoothCurves and initViews registers listeners on pathEditView.
     */
    public DIYShapeLayout(Context context, boolean editable, PathEditView mPathEditView, Layer mLayer, EditorView mVideoEditor) {
        super(context);
        this.editable = editable;
        this.pathEditView = mPathEditView;
        this.layer = mLayer;
        this.controller = mVideoEditor;
        inflate();
    }
    private void inflate() {
        View.inflate(getContext(), R.layout.video_editor_diy_shape_layout, this);

        hideButton = findViewById(R.id.hide_bt);
        titleText = findViewById(R.id.title_textview);

        // cancelAnimation binds the action rows (and through getContainer the arrow buttons)
        // before initViews, whose callbacks set state on those rows.
        cancelAnimation();
        initViews();
        // getButtons returns only the hide button, so buttonClickListener is attached to that one
        // view.
        for (View bt : getButtons()) {
                bt.setOnClickListener(buttonClickListener);
        }
    }


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        // Stops any held arrow repeat and reports result 0 to the add-shape listener; detach does
        // the same, so a pause followed by destroy reports twice.
        stopRepeatTimer();
        if(addShapeListener!=null){
            addShapeListener.onAddShapeResult(0);
        }
    }

    @Override
    public void setActive(boolean active) {
        if (active) {
            // Values are read before attach changes anything, which is what lets detach restore
            // them; deactivating does nothing.
            savedShapeEditable = pathEditView.isShapeEditEnabled();
            savedEditMode = pathEditView.getEditMode();
            attach();
        }
    }

    @Override
    public boolean isReadyToPop() {
        return true;
    }

    @Override
    public void onDestroy() {
        detach(true);
    }
    public void attach() {
        // Any track items shown by the controller are cleared before the layer is hidden.
        List<NamedEntry> subs = controller.getTrackList();
        if (subs != null) {
            if (subs.size() > 0) {
                controller.setTrackItems(null);
            }
        }
        // Visibility is stored before hiding so detach(true) can restore the value from before
        // this screen.
        savedVisible = layer.isVisible();
        controller.setLayerVisible(layer, false);
        pathEditView.addListener(pathEditListener);
        bringToFront();
        // Asks the path view for a shape before the first refresh, so getTopScreen has a shape to
        // show.
        pathEditView.ensureShapeExists();
        getTopScreen();
    }

    public void moveLeft() {
        setXValue(-1);
    }

    public void moveUp() {
        setYValue(-1);
    }

    public void moveRight() {
        setXValue(1);
    }

    public void moveDown() {
        setYValue(1);
    }

    public List<View> getButtons() {
        List<View> buttons = new ArrayList<>();
        buttons.add(hideButton);
        return buttons;
    }

    @Override
    public Object getIdentifier() {
        return layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getViewLayoutHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }


    /**
     * Refreshes the screen from pathEditView.getCurClickResult(): a hit with no shape closes the
     * screen; otherwise the open/close row, the indicator rows and the unit-move toggle are
     * updated, and the indicator selection is set after the next layout pass. A null hit clears
     * the indicator and selectedShape and hides the toggle, but leaves the screen open.
     */
    public void getTopScreen() {
        NodeState hittest = pathEditView.getCurClickResult();
        if(hittest==null){
            AppLogger.error("DIYShapeLayout", "hittest is null for reload");
        }
        if(hittest!=null && hittest.shape==null){
            AppLogger.error("DIYShapeLayout", "hittest.shape is null for reload");
        }
        // Removal is posted to the main thread instead of done inline, since this method also runs
        // from inside path view callbacks.
        if(hittest!=null && hittest.shape==null){
            ThreadPools.postOnMain(new Runnable() {
                @Override
                public void run() {
                    controller.getViewStack().remove(DIYShapeLayout.this);
                }
            });
            return;
        }
        if (hittest != null) {
            if (hittest.shape != null) {
                // Open/close is offered only for shapes with three or more vertices; the label
                // shows the opposite of the current state, e.g. a closed shape shows the
                // open-shape text.
                if (hittest.shape.getVertexCount() > 2) {
                    penCloseLayout.setVisibility(VISIBLE);
                    if (hittest.shape.isClosed())
                        penCloseText.setText(R.string.vertex_openshape);
                    else
                    penCloseText.setText(R.string.vertex_closeshape);
                }
                else
                penCloseLayout.setVisibility(GONE);
            }
        }
        // The indicator is cleared and filled again from the current vertex list on each refresh.
        pathIndicator.clear();
        if(hittest!=null){
            selectedShape=hittest.shape;
            if (hittest.shape != null) {
                List<ShapePath> vertices = hittest.shape.getVertices();
                pathIndicator.addShape(hittest.shape,vertices);
            } else {
                AppLogger.error("DIYShapeLayout", "null shape for hittest");
            }
        }
        else {
            selectedShape=null;
            AppLogger.error("DIYShapeLayout", "null shape,null hittest");
        }
        pathIndicator.refresh();
        if (hittest != null) {
            if(hittest.isControlPointActive())
                unitMoveText.setVisibility(View.VISIBLE);
            else
                unitMoveText.setVisibility(View.INVISIBLE);
        } else {
            unitMoveText.setVisibility(View.INVISIBLE);
        }
        pathIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so each getTopScreen registers
                // one selection that runs once, after the rows added above are laid out.
                pathIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                NodeState curClickResult = pathEditView.getCurClickResult();
                int mode = pathEditView.getEditMode();
                if(selectedShape!=null){
                    // In edit mode 1 the add mode from onAddRequested decides between selecting
                    // the slot after the end and the whole shape; edit mode 2 selects the hit
                    // vertex or control point.
                    if (mode == 1) {
                        if(pathEditView.getAddMode()==2){
                            pathIndicator.selectAddNext(selectedShape.getId());
                        }
                        else
                        pathIndicator.selectShape(selectedShape.getId());
                    } else if (mode == 2) {
                        if(curClickResult!=null){
                            if(curClickResult.shape!=null){
                                EditableShape shape = curClickResult.shape;
                                // With fewer than two vertices no vertex is selected, only the
                                // shape; vertex -1 is passed when the hit has no curve data.
                                if(shape.getVertexCount()>1) {
                                    if (curClickResult.isStateZero()) {
                                        pathIndicator.selectVertex(curClickResult.shape.getId(), curClickResult.curveData.vertexNo, false);
                                    } else if (curClickResult.isControlPointActive()) {
                                        pathIndicator.selectControlPoint(curClickResult.shape.getId(), curClickResult.curveData.vertexNo,
                                                curClickResult.isControlPoint1Active(), false);
                                    } else if (curClickResult.curveData != null) {
                                        pathIndicator.selectVertex(curClickResult.shape.getId(), curClickResult.curveData.vertexNo, false);
                                    } else
                                        pathIndicator.selectVertex(curClickResult.shape.getId(), -1, false);
                                }
                                else
                                    pathIndicator.selectShape(curClickResult.shape.getId());
                            }
                        }

                    }
                }
            }
        });
    }
    /**
     * Posts removal of this screen when the removed shape is the selected one, or when the hit
     * result has no shape or is the same shape. Example: selected A, hit on B, B removed: the
     * checks reach the inner return and the screen stays.
     */
    public void onSelectedShapeChanged(EditableShape id){
        NodeState hittest = pathEditView.getCurClickResult();
        if(id!=selectedShape){
            if(hittest!=null){
                if(hittest.shape!=null){
                    if(hittest.shape!=id){
                        return;
                    }
                }
            }
        }
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                controller.getViewStack().remove(DIYShapeLayout.this);
            }
        });
    }

    /**
     * Wires the touch pad, creates the vertex indicator, and registers the selection and click
     * listeners; each listener sets which action rows are enabled and then updates the coordinate
     * text.
     */
    public void initViews(){
        mousePad = findViewById(R.id.mouse_pad);
        xPosText=findViewById(R.id.xpos);
        yPosText=findViewById(R.id.ypos);
        mousePad.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: start point for the threshold test, last point for incremental
            // deltas.
            private boolean dragging = false;
            private float startX;
            private float startY;
            private float lastX;
            private float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                int action =motionEvent.getAction();
                float x= motionEvent.getX();
                float y= motionEvent.getY();
                switch (action){
                case MotionEvent.ACTION_DOWN:
                    startX = x;
                    startY = y;
                    dragStarted=false;
                    dragging = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        // The first move past the threshold sends the whole offset from the
                        // touch-down point, so no travel is lost. Example with a 4 px threshold:
                        // down at (100,100), move to (103,100) is ignored, move to (105,101) sends
                        // (5,1).
                        if (Math.abs(x - startX) >= MOVE_THRESHOLD || Math.abs(y - startY) >= MOVE_THRESHOLD) {
                            dragging = true;
                            float dx = x - startX;
                            float dy = y - startY;
                            lastX = x;
                            lastY = y;
                            dragVertex(dx, dy);
                        }
                    } else {
                        // Later moves send only the change since the previous event, e.g.
                        // (105,101) then (108,101) sends (3,0).
                        float dx = x - lastX;
                        float dy = y - lastY;
                        lastX = x;
                        lastY = y;
                        dragVertex(dx, dy);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting without a drag counts as a tap and runs getDepth; a cancel without a
                    // drag does nothing, and any ended drag is committed.
                    if (!dragging) {
                        if (action == MotionEvent.ACTION_UP) {
                            getDepth();
                        }
                    } else {
                        commitVertexMove();
                    }
                    break;
            }
                return true;
            }
        });
        // Created here instead of in the layout file and added to the vertexcontainerview frame.
        pathIndicator =new PathIndicatorContainer(getContext());
        FrameLayout containerView=findViewById(R.id.vertexcontainerview);
        containerView.addView(pathIndicator);
        pathIndicator.setOnSelectListener(new PathIndicatorView.OnSelectListener() {
            @Override
            public void onVertexSelected(int shapeId, CubicCurveData cubicCurveData, int v) {
                // v 0 enables the switch and delete rows; any other v disables them and shows the
                // unit-move toggle. For v 1 or 2 the vertex is selected first and then moved one
                // step to the next (1) or previous (2) vertex.
                if (v == 0) {
                    penNewText.setEnabled(false);
                    switchModeText.setEnabled(true);
                    dotDeleteText.setEnabled(true);
                    unitMoveText.setVisibility(View.INVISIBLE);
                } else {
                    penNewText.setEnabled(false);
                    switchModeText.setEnabled(false);
                    dotDeleteText.setEnabled(false);
                    unitMoveText.setVisibility(View.VISIBLE);
                }
                pathEditView.setEditMode(2);
                if (cubicCurveData != null) {
                    pathEditView.selectVertex(shapeId, cubicCurveData.vertexNo);
                    if (v == 2) {
                        pathEditView.selectPreviousVertex();
                    } else if (v == 1) {
                        pathEditView.selectNextVertex();
                    }
                }
                pathEditView.cancelSplitPreview(false);
                refreshCoordinates();
            }

            @Override
            public void onAddRequested(boolean end) {
                penNewText.setEnabled(true);
                switchModeText.setEnabled(false);
                dotDeleteText.setEnabled(false);
                unitMoveText.setVisibility(View.INVISIBLE);
                pathEditView.setEditMode(1);
                // Adding before the first vertex uses add mode 1, and appending after the last one
                // uses add mode 2.
                pathEditView.setAddMode(end ? 2 : 1);
                pathEditView.cancelSplitPreview(false);
                // The current hit is set to no state so a later drag is not applied to the vertex
                // that was selected before.
                NodeState hit = pathEditView.getCurClickResult();
                if (hit != null) {
                    hit.setStateNone();
                }
                refreshCoordinates();
            }

            @Override
            public void onProgressChanged(int shapeId, CubicCurveData cubicCurveData, float ratio) {
                penNewText.setEnabled(true);
                switchModeText.setEnabled(false);
                dotDeleteText.setEnabled(false);
                unitMoveText.setVisibility(View.INVISIBLE);
                // Mode 5 goes with the split point computed from the indicator ratio; getDepth
                // splits there when the pen-new row is tapped.
                pathEditView.setEditMode(5);
                pathEditView.cancelSplitPreview(true);
                pathEditView.computeSplitPoint(ratio);
                refreshCoordinates();
            }

            @Override
            public void onHandleSelected(int shapeId, CubicCurveData cubicCurveData, boolean forward) {
                penNewText.setEnabled(false);
                switchModeText.setEnabled(false);
                dotDeleteText.setEnabled(false);
                unitMoveText.setVisibility(View.VISIBLE);
                pathEditView.setEditMode(2);
                // Forward selects the next vertex and backward the previous one, relative to the
                // current selection in the path view.
                if (forward) {
                    pathEditView.selectNextVertex();
                } else {
                    pathEditView.selectPreviousVertex();
                }
                pathEditView.cancelSplitPreview(false);
                refreshCoordinates();
            }
        });
        pathEditView.setOnClickShape(new PathEditView.OnVertexClickListener() {
            @Override
            public void onVertexClick(final EditableShape shape, CubicCurveData cubicCurveData) {
                penNewText.setEnabled(true);
                switchModeText.setEnabled(true);
                dotDeleteText.setEnabled(true);
                unitMoveText.setVisibility(View.INVISIBLE);
                // The return value of selectVertex is cast to int and used as the scroll position
                // for the indicator.
                float ratio = pathIndicator.selectVertex(shape.getId(), cubicCurveData.vertexNo, false);
                pathIndicator.scrollToPosition((int) ratio);
                refreshCoordinates();
            }

            @Override
            public void onControlPointClick(final EditableShape shapeId, CubicCurveData cubicCurveData, boolean hitStart) {
                penNewText.setEnabled(false);
                switchModeText.setEnabled(false);
                dotDeleteText.setEnabled(false);
                unitMoveText.setVisibility(View.VISIBLE);
                // A hit at the start handle marks the next vertex in the indicator with select
                // type 1; otherwise the clicked vertex is marked with select type 2.
                if (hitStart) {
                    CubicCurveData cd = pathEditView.getNextVertex();
                    pathIndicator.selectVertex(shapeId.getId(), cd.vertexNo, false);
                    pathIndicator.setSelectType(1);
                } else {
                    pathIndicator.selectVertex(shapeId.getId(), cubicCurveData.vertexNo, false);
                    pathIndicator.setSelectType(2);
                }
                refreshCoordinates();
            }

            @Override
            public void onClickEmpty() {
                unitMoveText.setVisibility(View.INVISIBLE);
            }
        });
        // The arrow buttons reach the path view through this listener: onBegin starts the edit,
        // onMove applies each one-unit step, and onEnd commits.
        this.dragListener=new DragListener() {
            @Override
            public void onEnd() {
                onDragEnd();
            }

            @Override
            public void onMove(int x, int y) {
                moveVertex(x, y);
            }

            @Override
            public void onBegin() {
                beginVertexDrag();
            }
        };
    }
    /**
     * Binds the delete, switch, pen-new, open/close and unit-move rows and their taps, then binds
     * the arrow buttons through getContainer.
     */
    public void cancelAnimation() {
        dotDeleteText = findViewById(R.id.dot_delete_txt);
        dotDeleteLayout = findViewById(R.id.dot_delete);
        dotDeleteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDot();
            }
        });
        switchModeText = findViewById(R.id.switchmode_txt);
        switchModeLayout = findViewById(R.id.switchmode);
        switchModeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        penNewText = findViewById(R.id.pen_new_txt);
        penNewLayout = findViewById(R.id.pen_new);
        penNewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDepth();
            }
        });
        penCloseLayout = findViewById(R.id.pen_close);
        penCloseText = findViewById(R.id.pen_close_txt);
        penCloseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeTop();
            }
        });


        penUnitMoveLayout = findViewById(R.id.pen_unitmove);
        unitMoveText = findViewById(R.id.pen_unitmove_txt);
        // The toggle's selected state mirrors pathEditView.smoothCurves, which adjustCurveControl
        // receives on each control-point move.
        unitMoveText.setSelected(pathEditView.smoothCurves);
        penUnitMoveLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pathEditView.smoothCurves = !unitMoveText.isSelected();
                unitMoveText.setSelected(pathEditView.smoothCurves);
            }
        });
        bindPenControls();
        bindSwitchControls();
        getContainer();
        // setOnClickListener keeps only the last listener, so this one (direct
        // deleteSelectedVertex) is what runs on a tap; the same holds for the switch row below.
        dotDeleteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pathEditView.deleteSelectedVertex();
            }
        });

        switchModeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
}


/**
 * Shows the current hit point, or 0,0 when there is no hit or the hit has no point.
 */
public void refreshCoordinates(){
        NodeState hitTestResult = pathEditView.getCurClickResult();
        if(hitTestResult!=null){
            if(hitTestResult.point!=null){
                showCoordinates(hitTestResult.point.x,hitTestResult.point.y);
                return;
            }
        }
        showCoordinates(0,0);
}

public void showCoordinates(float x, float y) {

    // Values are rounded to whole numbers, e.g. 12.6 shows as "x: 13".
    xPosText.setText(String.format("x: %.0f", x));
    yPosText.setText(String.format("y: %.0f", y));
}

public void bindSwitchControls() {
}

public void bindPenControls() {
}

/**
 * All four arrow buttons share repeatTouchListener, which tells them apart by identity.
 */
public void getContainer() {
    propertyReduceButton = findViewById(R.id.properties_1_reduce);
    propertyReduceButton.setOnTouchListener(repeatTouchListener);
    propertyAddButton = findViewById(R.id.properties_1_add);
    propertyAddButton.setOnTouchListener(repeatTouchListener);
    reduceButton = findViewById(R.id.reduce);
    reduceButton.setOnTouchListener(repeatTouchListener);
    addButton = findViewById(R.id.add);
    addButton.setOnTouchListener(repeatTouchListener);
    }

/**
 * Runs for each arrow step; it is dragVertex without the start-of-edit step, which beginVertexDrag
 * has already done on ACTION_DOWN. New position is current position plus delta, e.g. vertex at
 * (40,25) with dx -1 moves to (39,25).
 */
public void moveVertex(float dx, float dy) {
    NodeState hitTestResult = pathEditView.getCurClickResult();
    if(hitTestResult==null){
        AppLogger.error("DIYShapeLayout", "onMoveVertex,hittesturesult is null ");
        return;
    }
    if(hitTestResult.curveData ==null){

        AppLogger.error("DIYShapeLayout", "onMoveVertex,vertex  is null ");
        return;
    }
    // In add mode the delta moves the pending end point instead of any existing vertex.
    if (pathEditView.isAddModeActive()) {
        pathEditView.moveAddEndPoint(dx, dy);
        PointF pos = pathEditView.getCurrentAddEndPos();
        showCoordinates(pos.x,pos.y);
    }
    else if (hitTestResult.isStateZero()) {
        float nx = hitTestResult.curveData.getVertex().x + dx;
        float ny = hitTestResult.curveData.getVertex().y + dy;
        pathEditView.moveVertexById(hitTestResult.shape.getId(),hitTestResult.curveData,nx,ny);
        showCoordinates(nx,ny);

    }else if (hitTestResult.isControlPointActive()) {
        float nx, ny;
        if (hitTestResult.isControlPoint1Active()) {
            nx = hitTestResult.curveData.getControlPoint1().x + dx;
            ny = hitTestResult.curveData.getControlPoint1().y + dy;
        } else {
            nx = hitTestResult.curveData.getControlPoint2().x + dx;
            ny = hitTestResult.curveData.getControlPoint2().y + dy;
        }
        // The control point is moved through adjustCurveControl with the smoothCurves flag instead
        // of by shape id.
        pathEditView.adjustCurveControl(pathEditView.smoothCurves,nx,ny);
        showCoordinates(nx,ny);
    }
}

/**
 * Cancels the repeat timer, drops queued repeat messages, and ends the drag only when a timer
 * existed, so calls from onPause or onDetachedFromWindow with no button held do not commit a move.
 */
public final void stopRepeatTimer() {
    boolean hadTimer = repeatTimer != null;
    if (repeatTimer != null) {
        repeatTimer.cancel();
        repeatTimer = null;
    }
    repeatHandler.removeCallbacksAndMessages(null);
    if (hadTimer && dragListener != null) {
        dragListener.onEnd();
    }
}

@Override
public void onDetachedFromWindow() {
    // Stops the timer before the view leaves the window so its thread no longer posts to
    // repeatHandler.
    stopRepeatTimer();
        super.onDetachedFromWindow();
}
// what: 0 left, 1 right, 2 up, 3 down
public Handler repeatHandler = new Handler() {
    // Runs on the looper of the thread that created this view; the timer thread only posts
    // messages here.
    @Override public void handleMessage(Message message) {
        // Messages already queued when the press ends are ignored once stopRepeatTimer has cleared
        // the timer.
        if (repeatTimer == null) {
            return;
        }

            switch (message.what) {
                case 0:
                    moveLeft();
                    break;
                case 1:
                    moveRight();
                    break;
                case 2:
                    moveUp();
                    break;
                case 3:
                    moveDown();
                    break;
            }

            // Drops queued messages with the same code so ticks do not pile up when handling falls
            // behind the 50 ms timer.
            removeMessages(message.what);
        }
};

/**
 * On press: starts the edit, applies one step at once, then repeats every 50 ms after 500 ms. Held
 * about one second this gives the first step plus about eleven more. Release or cancel stops it
 * and commits through onEnd.
 */
public OnTouchListener repeatTouchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A view that is none of the four buttons gets -1, which matches no case in
            // repeatHandler, so the begin and end still run without a move.
            final int keyIndex;
            if (v.equals(propertyReduceButton)) {
                keyIndex = 0;
            } else if (v.equals(propertyAddButton)) {
                keyIndex = 1;
            } else if (v.equals(reduceButton)) {
                keyIndex = 2;
            } else if (v.equals(addButton)) {
                keyIndex = 3;
            } else {
                keyIndex = -1;
            }
            if (dragListener != null) {
                dragListener.onBegin();
            }
            repeatHandler.sendEmptyMessage(keyIndex);
            // A running timer is cancelled first, so only one exists at a time.
            if (repeatTimer != null) {
                repeatTimer.cancel();
            }
            repeatTimer = new Timer();
            repeatTimer.schedule(new TimerTask() {
                @Override public void run() {
                    repeatHandler.sendEmptyMessage(keyIndex);
                }
            }, 500L, 50L);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            onTouchRelease(DIYShapeLayout.this);
        }
        return true;
    }
};

/**
 * Static entry used by the touch listener to end the press on the given screen.
 */
public static void onTouchRelease(DIYShapeLayout dlg) {
    dlg.stopRepeatTimer();
}


/**
 * In edit mode 1 adds a vertex at the current add point; in mode 5 splits at the selected point;
 * other modes do nothing.
 */
public void getDepth() {
    if (pathEditView.getEditMode() == 1) {
        pathEditView.addVertexAtCurrent();
    } else if (pathEditView.getEditMode() == 5) {
        pathEditView.splitAtSelectedPoint();
    }
}
/**
 * Starts an edit on the hit item unless add mode is active: a control point gets notifyVertexEdit,
 * anything else is set idle and gets notifyVertexEditStart.
 */
public void beginVertexDrag(){
    NodeState hitTestResult = pathEditView.getCurClickResult();
    if(hitTestResult==null){
        AppLogger.error("DIYShapeLayout","failed to get hitTestResult");
        return ;
    }
    if (!pathEditView.isAddModeActive()) {
        if (hitTestResult.isControlPointActive()) {

            pathEditView.notifyVertexEdit(hitTestResult.shape.getId(),hitTestResult.curveData);
        }
        else{
            hitTestResult.setStateIdle();
            pathEditView.notifyVertexEditStart(hitTestResult.shape.getId(),hitTestResult.curveData);
        }
    }
}
public void resumeTop() {
    // Chooses close or open by comparing the label text with the close-shape string, so it relies
    // on getTopScreen having set that label for the current shape.
    if (penCloseText.getText().equals(getContext().getString(R.string.vertex_closeshape)))
    {
        pathEditView.closeShape();
    } else {
        pathEditView.openShape();
    }

    getTopScreen();
}

/**
 * Converts the selected vertex through the path view, refreshes, then sets the unit-move toggle
 * from the new hit state.
 */
public void clear() {
    pathEditView.convertSelectedVertex();
    getTopScreen();
    NodeState hitTestResult = pathEditView.getCurClickResult();
    if (hitTestResult != null) {
        if(hitTestResult.isControlPointActive())
            unitMoveText.setVisibility(View.VISIBLE);
            else
            unitMoveText.setVisibility(View.INVISIBLE);
    }
else
    unitMoveText.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when both the layer and the path view are the same instances; otherwise swaps
     * them and refreshes.
     */
    public void setLayer(Layer mLayer, PathEditView pathEditView) {
        if (this.pathEditView == pathEditView && mLayer == layer) {
            return;
        }
        this.layer = mLayer;
        this.pathEditView = pathEditView;
        getTopScreen();
    }


    public void setOnClickBtListener(OnClickBtListener l) {
        clickBtListener = l;
    }

    /**
     * Arrow steps are whole units added to the vertex or control-point coordinates, passed on
     * through dragListener.
     */
    public void setXValue(int dx) {
        if (dragListener != null) {
            dragListener.onMove(dx, 0);
        }
    }

    public void setYValue(int dy) {
        if (dragListener != null) {
            dragListener.onMove(0, dy);
        }
    }

    public void setiAddShapeListener(AddShapeListener iAddShapeListener) {
        this.addShapeListener = iAddShapeListener;
    }

    public void deleteDot() {
        pathEditView.deleteSelectedVertex();
    }
    /**
     * Commit step for the arrow buttons, reached from stopRepeatTimer through dragListener.onEnd.
     */
    public void onDragEnd(){
        commitVertexMove();
    }
    /**
     * Ends the edit begun by beginVertexDrag or dragVertex: vertex state calls endVertexSmooth and
     * control-point state calls endVertexMove; in add mode nothing is committed.
     */
    public void commitVertexMove(){
        NodeState hitTestResult = pathEditView.getCurClickResult();
        if(hitTestResult==null){
            AppLogger.error("DIYShapeLayout", "onMoveVertex,hittesturesult is null ");
            return;
        }
        if(hitTestResult.curveData ==null){
            AppLogger.error("DIYShapeLayout", "onMoveVertex,vertex  is null ");
            return;
        }
        if (!pathEditView.isAddModeActive()) {
            if (hitTestResult.isStateZero()) {
                pathEditView.endVertexSmooth(hitTestResult.shape.getId(),hitTestResult.curveData);
            }else if(hitTestResult.isControlPointActive()){
                pathEditView.endVertexMove(hitTestResult.shape.getId(),hitTestResult.curveData);
            }
        }

    }
    /**
     * Pad drag handler: starts the edit on its first call in a gesture, then applies the delta
     * like moveVertex; returns false only when there is no hit or no curve data.
     */
    public boolean dragVertex(float dx, float dy){
        NodeState hitTestResult = pathEditView.getCurClickResult();
        if(hitTestResult==null){
            AppLogger.error("DIYShapeLayout", "onMoveVertex,hittesturesult  is null ");
            return false;
        }
        if(hitTestResult.curveData ==null){
            AppLogger.error("DIYShapeLayout", "onMoveVertex,cubicCurveData  is null ");
            return false;
        }
        if (!dragStarted) {
            dragStarted = true;
            if (!pathEditView.isAddModeActive()) {
                if (hitTestResult.isControlPointActive()) {
                    pathEditView.notifyVertexEdit(hitTestResult.shape.getId(),hitTestResult.curveData);
                } else {
                    hitTestResult.setStateIdle();
                    pathEditView.notifyVertexEditStart(hitTestResult.shape.getId(),hitTestResult.curveData);
                }
                // Shows the add end position right after the edit starts; the branches below
                // replace it with the moved point's coordinates.
                PointF pos = pathEditView.getCurrentAddEndPos();
                showCoordinates(pos.x,pos.y);
            }
        }
        if (pathEditView.isAddModeActive()) {
            pathEditView.moveAddEndPoint(dx, dy);
            PointF pos = pathEditView.getCurrentAddEndPos();
            showCoordinates(pos.x,pos.y);
        } else if (hitTestResult.isStateZero()) {
            float nx = hitTestResult.curveData.getVertex().x + dx;
            float ny = hitTestResult.curveData.getVertex().y + dy;
            pathEditView.moveVertexById(hitTestResult.shape.getId(),hitTestResult.curveData,nx,ny);
            showCoordinates(nx,ny);
        } else if (hitTestResult.isControlPointActive()) {
            float nx, ny;
            if (hitTestResult.isControlPoint1Active()) {
                nx = hitTestResult.curveData.getControlPoint1().x + dx;
                ny = hitTestResult.curveData.getControlPoint1().y + dy;
            } else {
                nx = hitTestResult.curveData.getControlPoint2().x + dx;
                ny = hitTestResult.curveData.getControlPoint2().y + dy;
            }
            showCoordinates(nx,ny);
            pathEditView.adjustCurveControl(pathEditView.smoothCurves,nx,ny);
        }
        return true;
    }
    /**
     * Undoes attach: stops any repeat, reports result 0, unregisters the edit listener, restores
     * the saved edit flag and mode, and cancels a split preview. Visibility is restored only when
     * restoreVisibility is true.
     */
    public void detach(boolean restoreVisibility){
        stopRepeatTimer();
        if(addShapeListener!=null){
            addShapeListener.onAddShapeResult(0);
        }
        pathEditView.removeListener(pathEditListener);
        pathEditView.setShapeEditEnable(savedShapeEditable);
        if (restoreVisibility) {
            controller.setLayerVisible(layer, savedVisible);
        }
        pathEditView.setOnClickShape(null);
        pathEditView.setEditMode(savedEditMode);
        pathEditView.cancelSplitPreview(false);
    }

    public interface OnClickBtListener {
        void onCancelClick();
        void onHideClick();
    }
    /**
     * Receives a result code; every call in this class passes 0.
     */
    public interface AddShapeListener {
        void onAddShapeResult(int i);
    }
/**
 * Begin, move and end steps of an arrow press; the move values are the one-unit deltas from
 * setXValue and setYValue.
 */
public interface DragListener{
    void onEnd();
    void onMove(int x,int y);
    void onBegin();
}
public void onHitCurve(CubicCurveData cubicCurveData, int shapeId) {

}
/**
 * Closes the screen one second later unless by then the hit result has a shape.
 */
public void scheduleEmptyCheck() {
    ThreadPools.postOnMainWithDelay(new Runnable() {
        @Override
        public void run() {
        NodeState hittest = pathEditView.getCurClickResult();
            if(hittest!=null && hittest.shape!=null)
                return;
            controller.getViewStack().remove(DIYShapeLayout.this);
        }
    },1000L);

}
    /**
     * Both the cancel and hide ids notify clickBtListener first and then report result 0 to the
     * add-shape listener.
     */
    public OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.cancel) {
                if (clickBtListener != null) {
                    clickBtListener.onCancelClick();
                }
                if(addShapeListener!=null){
                    addShapeListener.onAddShapeResult(0);
                }
            } else if (id == R.id.hide_bt) {
                if (clickBtListener != null) {
                    clickBtListener.onHideClick();
                }
                if(addShapeListener!=null){
                    addShapeListener.onAddShapeResult(0);
                }
            }
        }
    };
}
