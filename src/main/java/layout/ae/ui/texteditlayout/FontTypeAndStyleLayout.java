/*
 * Builds the text-styling panel for one TextLayer, covering font, size, alignment, the bold,
 * italic, underline and clear paint flags, and two layer checkboxes, with tab labels that choose
 * which sub-panel is visible. Font, size, alignment and paint-flag edits clone the layer's current
 * DocumentData, change the clone and pass it to TextBuilder.layoutTextAsync, whose HideListener
 * callback hands it to the layer's La. Apart from live size previews, each such edit also records
 * a UserAction holding the old and new state for undo and redo. A font picked in a UseResourceUI
 * picker is loaded on a background pool and applied on the UI thread only if the revision counter
 * and the edited layer are unchanged. The fields layer, revision and alignment are shared by all
 * listeners, and setmLayer swaps the edited layer and refills the controls.
 */
package layout.ae.ui.texteditlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ui.viewstack.ViewStack;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.elrirel.R;
import com.elrirel.data.maker_entity.FontNameAndPath;
import com.elrirel.data.maker_entity.FontStripesItem;
import com.elrirel.utils.FileUtils;
import com.elrirel.utils.UserAction;

import stripes.ImageSource;

import fonts.FontResourceLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import layout.ae.goods.aeeditor.UseResourceUI;
import layout.ae.goods.data.AECommonResource;
import layout.common.recycleview.ExpandStaggeredManager;
import layout.maker.myseekbar.MySeekBar;
import layout.maker.myseekbar.MySeekBar2;

import app.dialog3.SearchLauncher;
import app.util2.AppLogger;
import app.util2.ThreadPools;

import analytics.AppSetting;

import callbacks.EditorView;

import app.callback.ActionCallback;

import app.async.HideListener;

import app.editor.TextBuilder;

/**
 * As a ViewStack.Screen it reports the edited layer as its identifier, asks for the full parent
 * height and never blocks popping. Its pause, destroy and setActive hooks have empty bodies.
 */
public class FontTypeAndStyleLayout extends FrameLayout implements ViewStack.Screen {
    //video_editor_font_type_style_layout
    public HideListener hideListener;

    /**
     * These are tab labels. A click on one selects it, deselects the others and shows only its
     * sub-panel. The stripes and dongxiao labels are hidden in initViews.
     */
    public TextView fontText;
    public TextView sizeText;
    public TextView stripesText;
    public TextView dongxiaoText;
    public TextView alignText;
    public TextView settingText;
    public ConstraintLayout sizeLayout; //尺寸布局
    public LinearLayout stripesLayout; //文字条布局
    public ConstraintLayout dongxiaoLayout;  //动效布局
    public LinearLayout alignStyleLayout; //对齐样式布局
    /**
     * Only the selected state of these three views reflects the alignment. updateAlignSelection
     * sets it from the alignment field.
     */
    public RelativeLayout alignLeftLayout;
    public RelativeLayout alignCenterLayout;
    public RelativeLayout alignRightLayout;
    /**
     * Kept in step with the layer's textAlign by syncControlsFromLayer and the align click
     * handlers. A value other than 1, 3 or 5 leaves all three align views as they were.
     */
    public int alignment=1; //3 left    1 center    5 right
    public LinearLayout settingLayout;

    public ImageView hideButton;
    //字体，尺寸，文字条，动效，对齐，设置
    public MySeekBar textSizeSeekBar;
    /**
     * Full scale of textSizeSeekBar, whose progress is size divided by this value. For example,
     * size 48 sets progress 0.2, and progress 0.5 maps back to size 120.
     */
    public int maxTextSize=240;
    public TextView textSizeText;

    /**
     * The rotation bar maps progress p to (int)(p * 360) - 180 degrees. So 0.25 shows -90 and 0.5
     * shows 0.
     */
    public int maxRotation=360;
    /**
     * The scale bar maps progress to a percentage of at most this value, with a floor of 10.
     */
    public int maxScale=200;

    public RelativeLayout clearLayout; //清除
    public RelativeLayout boldLayout; //粗体
    public RelativeLayout italicLayout; //斜体
    public RelativeLayout underlineLayout; //下划线
    /**
     * Ticked from the layer's bd() in setupSettingsButtons.
     */
    public CheckBox antiAliasBox;

    /**
     * One shared listener, dispatching by view id, serves every view returned by getButtons.
     */
    public View.OnClickListener buttonClickListener = new ButtonClickListener(this);

    public EditorView editor;

    /**
     * The layer being edited. Every handler casts it to TextLayer, and async callbacks compare
     * against it to see whether the panel still shows the layer they changed.
     */
    public Layer layer;
    /**
     * Bumped by loadFont and setmLayer. A finished font load whose captured revision differs from
     * this value is discarded.
     */
    public long revision;


    /**
     * Only this constructor sets editor. It also sets layer before initViews runs, because the
     * setup methods and showFontPicker read both. It then fills the controls from the layer.
     */
    public FontTypeAndStyleLayout(Context context,Layer layer, EditorView editor) {
        super(context);
        this.layer=layer;
        this.editor=editor;
        initViews();
        syncControlsFromLayer();
    }

    public FontTypeAndStyleLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FontTypeAndStyleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates the panel into this FrameLayout. Every findViewById below depends on this call.
        View.inflate(getContext(),R.layout.video_editor_font_type_style_layout,this);

        hideButton=findViewById(R.id.hide_bt);
        fontText=findViewById(R.id.font_text);
        // The font tab starts selected, matching the picker that initViews opens at its end.
        fontText.setSelected(true);
        sizeText=findViewById(R.id.size_text);
        stripesText=findViewById(R.id.stripes_text);
        stripesText.setVisibility(GONE);
        dongxiaoText=findViewById(R.id.dongxiao_text);
        dongxiaoText.setVisibility(GONE);
        alignText=findViewById(R.id.align_text);
        settingText=findViewById(R.id.setting_text);

        //动效
        hideDongxiaoLayout();
        //尺寸
        setupSizeControls();
        //文字条
        setupStripes();
        //对齐样式
        setupAlignButtons();
        //设置
        setupSettingsButtons();
        //按钮点击事件
        for(View v:getButtons()){
            // This loop must run after the setup methods above. getButtons reads clearLayout,
            // boldLayout, italicLayout and underlineLayout, which setupSettingsButtons assigns,
            // and a null entry would throw here.
            v.setOnClickListener(buttonClickListener);
        }

        // The font picker opens as soon as the panel is built, through ThreadPools.postOnMain
        // rather than a direct call.
        ThreadPools.postOnMain(new Runnable() {
            @Override
            public void run() {
                showFontPicker();
            }
        });
    }

    /**
     * Looks up the dongxiao panel and hides it. ButtonClickListener later needs dongxiaoLayout to
     * be non-null when it switches tabs.
     */
    public void hideDongxiaoLayout() {
        dongxiaoLayout = findViewById(R.id.dongxiao_ly);
        dongxiaoLayout.setVisibility(GONE);
    }

    /**
     * Wires the settings panel. The four style views get click handling through
     * buttonClickListener, while the two checkboxes act on the layer directly.
     */
    public void setupSettingsButtons() {
        settingLayout=findViewById(R.id.set_layout);
        clearLayout=findViewById(R.id.set_clear);
        boldLayout=findViewById(R.id.set_bold);
        italicLayout=findViewById(R.id.set_italic);
        underlineLayout=findViewById(R.id.set_underline);
        antiAliasBox = findViewById(R.id.checkBox_anitialias);
        // Requires layer to be already set and of type TextLayer; with the AttributeSet constructors
        // layer is null here.
        antiAliasBox.setChecked(((TextLayer) layer).bd());
        // The previous value is read from bd() before the new one is written through ae(), so the
        // recorded action can restore it.
        antiAliasBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean oldV=((TextLayer) layer).bd();
                ((TextLayer) layer).ae(isChecked);
                // The action goes to the editor's redo manager. Its perform and undo also re-tick
                // the box while the box still exists.
                editor.getRedoManager().add(new AntiAliasAction(antiAliasBox,(TextLayer) layer, isChecked,oldV));
            }
        });

        // Follows the same pattern as the box above, reading dd() and writing through ce().
        CheckBox checkBoxPaintOnThick = findViewById(R.id.paint_on_thick);
        checkBoxPaintOnThick.setChecked(((TextLayer) layer).dd());

        checkBoxPaintOnThick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean oldV=((TextLayer) layer).dd();
                ((TextLayer) layer).ce(isChecked);
                editor.getRedoManager().add(new PaintOnThickAction(checkBoxPaintOnThick,(TextLayer) layer, isChecked,oldV));
            }
        });
    }

    /**
     * Redo and undo entry for the paint_on_thick checkbox. It writes newV or oldV through ce() and
     * mirrors the value on the box. The box is held weakly so a stored action does not keep the
     * view reachable; once the box is collected, only the layer is updated.
     */
    public static class PaintOnThickAction extends UserAction{
        public WeakReference<CheckBox> cb;
        public TextLayer layer;
        public boolean newV;
        public boolean oldV;

        public PaintOnThickAction(CheckBox cb, TextLayer layer, boolean newV, boolean oldV) {
            this.cb = new WeakReference<>(cb);
            this.layer = layer;
            this.newV = newV;
            this.oldV = oldV;
        }

        @Override
        public void perform() {
            layer.ce(newV);
            CheckBox cb2=cb.get();
            if(cb2!=null){
                cb2.setChecked(newV);
            }
        }

        @Override
        public void undo() {
            layer.ce(oldV);
            CheckBox cb2=cb.get();
            if(cb2!=null){
                cb2.setChecked(oldV);
            }
        }
    }
    /**
     * Same as PaintOnThickAction, but it writes through ae() and mirrors antiAliasBox.
     */
    public static class AntiAliasAction extends UserAction{
        public WeakReference<CheckBox> cb;
        public TextLayer layer;
        public boolean newV;
        public boolean oldV;

        public AntiAliasAction(CheckBox cb, TextLayer layer, boolean newV, boolean oldV) {
            this.cb = new WeakReference<>(cb);
            this.layer = layer;
            this.newV = newV;
            this.oldV = oldV;
        }

        @Override
        public void perform() {
            layer.ae(newV);
            CheckBox cb2=cb.get();
            if(cb2!=null){
                cb2.setChecked(newV);
            }
        }

        @Override
        public void undo() {
            layer.ae(oldV);
            CheckBox cb2=cb.get();
            if(cb2!=null){
                cb2.setChecked(oldV);
            }
        }
    }

    /**
     * Sets up the stripes panel's two bars and its list. The bars only update their value labels,
     * and the list's item and empty listeners have empty bodies, so nothing in this method changes
     * the layer.
     */
    public void setupStripes() {
        stripesLayout=findViewById(R.id.stripes_ly);
        MySeekBar2 rotaBar=findViewById(R.id.rotate_seekbar);
        MySeekBar2 scaleBar=findViewById(R.id.scale_seekBar);
        TextView rotaText=findViewById(R.id.rotate_value);
        TextView scaleText=findViewById(R.id.scale_value);
        // The rotation label starts at 0 plus the degree suffix from resources, before any bar
        // movement.
        rotaText.setText("0"+getContext().getResources().getText(R.string.degree).toString());
        rotaBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {
            }

            @Override
            public void onStartTracking() {
            }

            @Override
            public void onProgressChanged(float progress) {
                // Subtracting 180 centres the range on the bar's midpoint. For example, progress
                // 0.75 gives 270 - 180 = 90.
                int angle = (int) (progress * maxRotation) - 180;
                rotaText.setText(angle + getContext().getResources().getText(R.string.degree).toString());
            }
        });

        scaleBar.setListener(new MySeekBar2.MySeekBar2Listener() {
            @Override
            public void onStopTracking(float progress) {

            }

            @Override
            public void onStartTracking() {

            }

            @Override
            public void onProgressChanged(float progress) {
                int scale = (int) (progress * maxScale);
                // Values below 10 are raised to 10. Progress 0.03 gives 6, which is shown as 10%;
                // progress 0.5 gives 100%.
                if (scale < 10) {
                    scale = 10;
                }
                scaleText.setText(scale + "%");
            }
        });

        RecyclerView stripesList=findViewById(R.id.stripes_body);
        stripesList.setLayoutManager(new ExpandStaggeredManager(1,0));
        ImageSource imageAdapter=new ImageSource(getContext(), FontStripesItem.getStripesList(),false);
        stripesList.setAdapter(imageAdapter);
        imageAdapter.setOnItemClickListener(new ImageSource.OnItemClickListener() {
            @Override
            public void onItemClick(FontStripesItem cover) {

            }
        });
        imageAdapter.setOnEmptyListener(new ImageSource.OnEmptyListener() {
            @Override
            public void onEmpty() {

            }
        });

    }
    //对齐样式
    public void setupAlignButtons() {
        alignStyleLayout=findViewById(R.id.alignstyle_ly);
        alignLeftLayout=findViewById(R.id.rlalign_left);
        alignCenterLayout=findViewById(R.id.rlalign_center);
        alignRightLayout=findViewById(R.id.rlalign_right);

        // Each align click applies the new alignment at once. It then records an undo entry that
        // captures the layer, the old value and the layer's composition time.
        alignCenterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the view that is already selected returns early, so it neither
                // re-lays out the text nor adds an undo entry.
                if(alignCenterLayout.isSelected()){
                    return;
                }
                // oldV is taken before alignment is overwritten, and undo restores it.
                int oldV=alignment;
                alignment=1;
                applyTextAlign((TextLayer) layer,alignment);
                updateAlignSelection();
                TextLayer textLayer = (TextLayer) layer;
                // Captured now so perform and undo can pass the text layer's timeline time for
                // this position to editor.setZoom.
                final double pos=layer.getCompositionTime();
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(pos));
                        // The panel's own alignment state is touched only if the panel still shows
                        // this layer. Otherwise perform and undo change only that layer's data.
                        if(textLayer.equals(layer)) {
                            alignment = 1;
                            updateAlignSelection();
                        }
                        applyTextAlign(textLayer,1);
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(pos));
                        if(textLayer.equals(layer)) {
                            alignment = oldV;
                            updateAlignSelection();
                        }
                        applyTextAlign(textLayer,oldV);
                    }
                });

            }
        });
        alignLeftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alignLeftLayout.isSelected()){
                    return;
                }
                int oldV=alignment;
                alignment=3;
                applyTextAlign((TextLayer) layer,alignment);
                updateAlignSelection();
                TextLayer textLayer = (TextLayer) layer;
                final double pos=layer.getCompositionTime();
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(pos));
                        if(textLayer.equals(layer)) {
                            alignment = 3;
                        }
                        applyTextAlign(textLayer,3);
                        // Unlike the other two handlers, the left perform refreshes the align
                        // views whichever layer is shown, using the panel's current alignment.
                        updateAlignSelection();
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(pos));
                        if(textLayer.equals(layer)) {
                            alignment = oldV;
                            updateAlignSelection();
                        }
                        applyTextAlign(textLayer,oldV);
                    }
                });

            }
        });

        alignRightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alignRightLayout.isSelected()){
                    return;
                }
                int oldV=alignment;
                alignment=5;
                applyTextAlign((TextLayer) layer,alignment);
                updateAlignSelection();
                TextLayer textLayer = (TextLayer) layer;
                final double pos=layer.getCompositionTime();
                editor.getUndoManager().add(new UserAction() {
                    @Override
                    public void perform() {
                        editor.setZoom(textLayer.toTimelineTime(pos));
                        if(textLayer.equals(layer)) {
                            alignment = 5;
                            updateAlignSelection();
                        }
                        applyTextAlign(textLayer,5);
                    }

                    @Override
                    public void undo() {
                        editor.setZoom(textLayer.toTimelineTime(pos));
                        if(textLayer.equals(layer)) {
                            alignment = oldV;
                            updateAlignSelection();
                        }
                        applyTextAlign(textLayer,oldV);
                    }
                });

            }
        });

        // Sets the initial selection from the alignment default before any layer is synced.
        updateAlignSelection();
    }

    /**
     * The parameters shadow the layer and alignment fields, so this method can restyle a layer
     * other than the one shown, as undo and redo do.
     */
    public void applyTextAlign(TextLayer layer, int alignment) {
        // Works on a clone so the layer's current DocumentData stays unchanged until layout
        // finishes and La receives the new copy.
        DocumentData data=layer.kc().clone();
        data.textAlign=alignment;
        TextBuilder.getInstance().layoutTextAsync(data, new HideListener() {
            @Override
            public void onHide() {
                // Runs when TextBuilder reports the layout done; only then is the clone handed to
                // the layer.
                layer.La(data);
            }
        });
    }


    /**
     * Switches to the size tab by simulating a click, which reuses ButtonClickListener's tab
     * logic. The font picker calls this when it hides.
     */
    public void selectSizeTab() {
        sizeText.performClick();
    }

    public void setupSizeControls() {
        sizeLayout = findViewById(R.id.size_ly);
        textSizeSeekBar = findViewById(R.id.text_size_seekbar);
        textSizeText=findViewById(R.id.text_size_text);
        // This local shadows the field. The seek listener receives it but reads layout.layer on
        // each event.
        TextLayer layer=(TextLayer) this.layer;
        float size=layer.kc().size;
        // Progress is a fraction of maxTextSize, so size 60 gives 0.25.
        textSizeSeekBar.setProgress(size /maxTextSize);
        // Shows the raw float, so 48 appears as 48.0 until the bar is moved.
        textSizeText.setText(""+size);
        textSizeSeekBar.setListener(new TextSizeSeekListener(this,layer));
    }

    /**
     * Opens the font picker; a picked font is loaded in the background and then applied.
     */
    public void showFontPicker() {
        TextLayer layer=(TextLayer)this.layer;
        // Builds the picker's initial selection from the current font. It uses the font's resId,
        // replaced by an asset URI built from Path for asset fonts, or "default" when resId is
        // null.
        String fontId="";
        DocumentData data=layer.kc();
        if(data!=null){
            FontNameAndPath fontInfo = data.fontInfo;
            if(fontInfo!=null) {
                fontId = fontInfo.resId;
            }
        }
        if(fontId==null){
            fontId="default";
        }else{
            FontNameAndPath fontInfo = data.fontInfo;
            if(fontInfo!=null&&fontInfo.isAssets) {
                fontId = FileUtils.toAssetUri(fontInfo.Path);
            }
        }
        // Pushed onto the editor's settings stack. The first callback delivers a chosen resource;
        // the second runs when the picker hides and switches to the size tab.
        UseResourceUI text = new UseResourceUI(SearchLauncher.getFontType(), fontId, editor.getFragmentManager(),
                editor.getSettings(), editor.getCurrentIndex(), editor.getActivity(),
                new ActionCallback<AECommonResource>() {
                    @Override
                    public void doAction(final AECommonResource resource) {
                        // The choice is moved to the UI thread before applyResource, because
                        // loadFont reads layer and bumps revision, which UI-thread code also
                        // reads.
                        ThreadPools.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyResource(FontTypeAndStyleLayout.this,resource);
                            }
                        });
                    }

                }, new HideListener() {
            @Override
            public void onHide() {
                selectSizeTab();
            }
        }, true, "");
        editor.getSettings().push(text);
    }

    /**
     * Static entry point that forwards to loadFont on the given panel.
     */
    public static void applyResource(FontTypeAndStyleLayout layout, AECommonResource resource) {
        layout.loadFont(resource);

    }

    public final void loadFont(AECommonResource resource) {
        // Each load gets a fresh revision. With picks A then B, A holds 1 and B holds 2; if A
        // finishes after B was chosen, A's result is released and ignored.
        long rev = ++revision;
        // Captured so the result is dropped if setmLayer swaps the layer before the load finishes.
        Layer currentLayer = layer;
        Context context = getContext();
        ThreadPools.runInBackground(new FontLoader(this, context, resource, rev, currentLayer));
    }

    // loads the font off the main thread; the result is dropped if the layer changed meanwhile
    static class FontLoader implements Runnable{
        /**
         * Holds the panel, context and resource, plus the revision and layer at request time.
         * FontLoadCallback compares the last two with the panel's live values.
         */
        private FontTypeAndStyleLayout layout;
        private Context context;
        private AECommonResource resource;
        private long revision;
        private Layer layer;
        FontLoader(FontTypeAndStyleLayout layout, Context context, AECommonResource resource, long revision, Layer layer){
            this.layout=layout;
            this.context=context;
            this.resource=resource;
            this.revision=revision;
            this.layer=layer;
        }

        @Override
        public void run() {
            // Loads on the background thread. The result, which may be null, is posted to the UI
            // thread, where the panel's state is read.
            FontResourceLoader.LoadResult result= FontResourceLoader.load(context,resource);
            ThreadPools.runOnUiThread(new FontLoadCallback(this,result));
        }
    }

    static class FontLoadCallback implements Runnable{
        private FontLoader loader;
        private FontResourceLoader.LoadResult result;
        FontLoadCallback(FontLoader loader, FontResourceLoader.LoadResult result){
            this.loader=loader;
            this.result=result;
        }

        @Override
        public void run() {
            // The load is stale if another load started or the layer changed after this one was
            // requested. In that case the loaded resource is released without being applied.
            if(loader.revision!=loader.layout.revision
                    ||loader.layer!=loader.layout.layer){
                FontResourceLoader.release(loader.resource);
                return;
            }
            // A null result is logged with the resource's data URI, and nothing is applied.
            if(result==null){
                AppLogger.error(TAG,"failed to load font:%s", loader.resource.getDataUri());
                return;
            }
            // applyFont lays out the new font and records its undo entry asynchronously, and
            // release runs right after the call returns.
            loader.layout.applyFont(result.fontInfo);
            // The resource is released after applying; a stale load releases it before returning,
            // and a failed load was already released by FontResourceLoader.load.
            FontResourceLoader.release(loader.resource);
        }
    }

    /**
     * Handles the hide button, the tab labels and the four style buttons. Tab branches select one
     * label and show one panel; style branches lay out a changed clone of the layer's
     * DocumentData.
     */
    static class ButtonClickListener implements OnClickListener{
        FontTypeAndStyleLayout layout;
        ButtonClickListener(FontTypeAndStyleLayout layout){
            this.layout=layout;
        }

        @Override
        public void onClick(View v) {
            int id=v.getId();
            if(id==R.id.hide_bt){
                // Hiding does nothing until setOnClickHideListener provides a listener.
                if(layout.hideListener!=null){
                    layout.hideListener.onHide();
                }
            }else if(id==R.id.font_text){
                // Reopens the font picker and leaves the font label's selected state as it is.
                layout.showFontPicker();
            } else if(id==R.id.size_text){
                //showSizeLayout
                layout.fontText.setSelected(false);
                layout.sizeText.setSelected(true);
                layout.stripesText.setSelected(false);
                layout.dongxiaoText.setSelected(false);
                layout.alignText.setSelected(false);
                layout.settingText.setSelected(false);

                // Every tab branch sets all five panels, so exactly one is visible whatever was
                // shown before.
                layout.dongxiaoLayout.setVisibility(GONE);
                layout.sizeLayout.setVisibility(VISIBLE);
                layout.stripesLayout.setVisibility(GONE);
                layout.alignStyleLayout.setVisibility(GONE);
                layout.settingLayout.setVisibility(GONE);
            }else if(id==R.id.stripes_text){
                layout.fontText.setSelected(false);
                layout.sizeText.setSelected(false);
                layout.stripesText.setSelected(true);
                layout.dongxiaoText.setSelected(false);
                layout.alignText.setSelected(false);
                layout.settingText.setSelected(false);

                layout.dongxiaoLayout.setVisibility(GONE);
                layout.sizeLayout.setVisibility(GONE);
                layout.stripesLayout.setVisibility(VISIBLE);
                layout.alignStyleLayout.setVisibility(GONE);
                layout.settingLayout.setVisibility(GONE);
            }else if(id==R.id.dongxiao_text){
                layout.fontText.setSelected(false);
                layout.sizeText.setSelected(false);
                layout.stripesText.setSelected(false);
                layout.dongxiaoText.setSelected(true);
                layout.alignText.setSelected(false);
                layout.settingText.setSelected(false);

                layout.dongxiaoLayout.setVisibility(VISIBLE);
                layout.sizeLayout.setVisibility(GONE);
                layout.stripesLayout.setVisibility(GONE);
                layout.alignStyleLayout.setVisibility(GONE);
                layout.settingLayout.setVisibility(GONE);
            }else if(id==R.id.align_text){
                layout.fontText.setSelected(false);
                layout.sizeText.setSelected(false);
                layout.stripesText.setSelected(false);
                layout.dongxiaoText.setSelected(false);
                layout.alignText.setSelected(true);
                layout.settingText.setSelected(false);

                layout.dongxiaoLayout.setVisibility(GONE);
                layout.sizeLayout.setVisibility(GONE);
                layout.stripesLayout.setVisibility(GONE);
                layout.alignStyleLayout.setVisibility(VISIBLE);
                layout.settingLayout.setVisibility(GONE);
            }else if(id==R.id.setting_text){
                layout.fontText.setSelected(false);
                layout.sizeText.setSelected(false);
                layout.stripesText.setSelected(false);
                layout.dongxiaoText.setSelected(false);
                layout.alignText.setSelected(false);
                layout.settingText.setSelected(true);

                layout.dongxiaoLayout.setVisibility(GONE);
                layout.sizeLayout.setVisibility(GONE);
                layout.stripesLayout.setVisibility(GONE);
                layout.alignStyleLayout.setVisibility(GONE);
                layout.settingLayout.setVisibility(VISIBLE);

            }else if(id==R.id.set_clear){
                // Clear adds the CLEAR paint flag to a clone. The callback then deselects bold,
                // italic and underline.
                TextLayer textLayer=(TextLayer) layout.layer;
                DocumentData oldData = textLayer.kc();
                DocumentData newData = oldData.clone();
                newData.addPaintFlag(DocumentData.eFlag.CLEAR);
                TextBuilder.getInstance().layoutTextAsync(newData, new ClearPaintCallback(this,textLayer, newData, oldData));

            }else if(id==R.id.set_bold){
                // b is the state after the toggle. The view is flipped before layout so it shows
                // the click at once, and the flag is added or removed to match.
                boolean b = !layout.boldLayout.isSelected();
                layout.boldLayout.setSelected(b);

                TextLayer textLayer=(TextLayer) layout.layer;
                DocumentData oldData = textLayer.kc();
                final DocumentData newData=oldData.clone();

                if(b){
                    newData.addPaintFlag(DocumentData.eFlag.BOLD);
                }else{
                    newData.removePaintFlag(DocumentData.eFlag.BOLD);
                }

                // oldData is the layer's own DocumentData object, not a clone, and it serves as
                // the undo state.
                TextBuilder.getInstance().layoutTextAsync(newData, new BoldCallback(this,textLayer, newData, b, oldData));
            }else if(id==R.id.set_italic){
                // Same flow as bold, using the ITALIC flag and italicLayout.
                boolean b = !layout.italicLayout.isSelected();
                layout.italicLayout.setSelected(b);

                TextLayer textLayer=(TextLayer) layout.layer;
                DocumentData oldData = textLayer.kc();
                final DocumentData newData = oldData.clone();

                if (b) {
                    newData.addPaintFlag(DocumentData.eFlag.ITALIC);
                } else {
                    newData.removePaintFlag(DocumentData.eFlag.ITALIC);
                }

                TextBuilder.getInstance().layoutTextAsync(newData, new ItalicCallback(this,textLayer, newData, b, oldData));
            }else if(id==R.id.set_underline){
                // Same flow as bold, using the UNDERLINE flag and underlineLayout.
                boolean b = !layout.underlineLayout.isSelected();
                layout.underlineLayout.setSelected(b);

                TextLayer textLayer=(TextLayer) layout.layer;
                DocumentData oldData=textLayer.kc();
                DocumentData newData=oldData.clone();
                if(b){
                    newData.addPaintFlag(DocumentData.eFlag.UNDERLINE);
                }else{
                    newData.removePaintFlag(DocumentData.eFlag.UNDERLINE);
                }

                TextBuilder.getInstance().layoutTextAsync(newData, new UnderlineCallback(this,textLayer, newData, b, oldData));
            }
        }

    }
    /**
     * Runs after the cleared data is laid out. It applies the data, deselects the three style
     * views and records a ClearPaintAction at the current layer's composition time.
     */
    static class ClearPaintCallback implements HideListener{
        ButtonClickListener buttonListener;
        TextLayer textLayer;
        DocumentData newData;
        DocumentData oldData;

        public ClearPaintCallback(ButtonClickListener buttonListener, TextLayer textLayer, DocumentData newData, DocumentData oldData) {
            this.buttonListener = buttonListener;
            this.textLayer = textLayer;
            this.newData = newData;
            this.oldData = oldData;
        }

        @Override
        public void onHide() {
            textLayer.La(newData);

            buttonListener.layout.boldLayout.setSelected(false);
            buttonListener.layout.italicLayout.setSelected(false);
            buttonListener.layout.underlineLayout.setSelected(false);
            // The position is read from the panel's layer at callback time, not from textLayer.
            double d =buttonListener.layout.layer.getCompositionTime();
            buttonListener.layout.editor.getUndoManager().add(new ClearPaintAction(this,d));
        }
    }
    /**
     * Perform re-applies the cleared data and deselects the style views. Undo restores oldData and
     * re-reads bold, italic and underline from it. Both update the views only when the panel still
     * shows this layer.
     */
    static class ClearPaintAction extends UserAction{
        ClearPaintCallback callback;
        double position;

        public ClearPaintAction(ClearPaintCallback callback, double position) {
            this.callback = callback;
            this.position = position;
        }

        @Override
        public void perform() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            callback.textLayer.La(callback.newData);
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.boldLayout.setSelected(false);
                callback.buttonListener.layout.italicLayout.setSelected(false);
                callback.buttonListener.layout.underlineLayout.setSelected(false);
            }
        }

        @Override
        public void undo() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            callback.textLayer.La(callback.oldData);
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.underlineLayout.setSelected(callback.oldData.isUnderline());
                callback.buttonListener.layout.boldLayout.setSelected(callback.oldData.isBold());
                callback.buttonListener.layout.italicLayout.setSelected(callback.oldData.isITALIC());
            }
        }
    }

    /**
     * Applies the bold or non-bold data once it is laid out, then records a BoldAction. The action
     * keeps this callback to reach the layer, both data objects and the toggle direction.
     */
    static class BoldCallback implements HideListener{
        ButtonClickListener buttonListener;
        TextLayer textLayer;
        DocumentData newData;
        boolean next;
        DocumentData oldData;

        public BoldCallback(ButtonClickListener buttonListener, TextLayer textLayer, DocumentData newData, boolean next, DocumentData oldData) {
            this.buttonListener = buttonListener;
            this.textLayer = textLayer;
            this.newData = newData;
            this.next = next;
            this.oldData = oldData;
        }

        @Override
        public void onHide() {
            textLayer.La(newData);
            double d = buttonListener.layout.layer.getCompositionTime();
            buttonListener.layout.editor.getUndoManager().add(new BoldAction(this,d));
        }
    }
    /**
     * Perform sets the bold view to next and re-applies newData; undo sets it to !next and
     * restores oldData. For example, turning bold on records next=true, so undo deselects the
     * view.
     */
    static class BoldAction extends UserAction{
        BoldCallback callback;
        double position;

        public BoldAction(BoldCallback callback, double position) {
            this.callback = callback;
            this.position = position;
        }

        @Override
        public void perform() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.boldLayout.setSelected(callback.next);
            }
            callback.textLayer.La(callback.newData);
        }

        @Override
        public void undo() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.boldLayout.setSelected(!callback.next);
            }
            callback.textLayer.La(callback.oldData);
        }
    }

    /**
     * Italic counterpart of BoldCallback; it records an ItalicAction.
     */
    static class ItalicCallback implements HideListener{
        ButtonClickListener buttonListener;
        TextLayer textLayer;
        DocumentData newData;
        boolean next;
        DocumentData oldData;

        public ItalicCallback(ButtonClickListener buttonListener, TextLayer textLayer, DocumentData newData, boolean next, DocumentData oldData) {
            this.buttonListener = buttonListener;
            this.textLayer = textLayer;
            this.newData = newData;
            this.next = next;
            this.oldData = oldData;
        }

        @Override
        public void onHide() {
            textLayer.La(newData);
            double d = buttonListener.layout.layer.getCompositionTime();
            buttonListener.layout.editor.getUndoManager().add(new ItalicAction(this,d));
        }
    }
    /**
     * Italic counterpart of BoldAction, driving italicLayout.
     */
    static class ItalicAction extends UserAction{
        ItalicCallback callback;
        double position;

        public ItalicAction(ItalicCallback callback, double position) {
            this.callback = callback;
            this.position = position;
        }

        @Override
        public void perform() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.italicLayout.setSelected(callback.next);
            }
            callback.textLayer.La(callback.newData);
        }

        @Override
        public void undo() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.italicLayout.setSelected(!callback.next);
            }
            callback.textLayer.La(callback.oldData);
        }
    }
    /**
     * Underline counterpart of BoldCallback; it records an UnderlineAction.
     */
    static class UnderlineCallback implements HideListener{
        ButtonClickListener buttonListener;
        TextLayer textLayer;
        DocumentData newData;
        boolean next;
        DocumentData oldData;

        public UnderlineCallback(ButtonClickListener buttonListener, TextLayer textLayer, DocumentData newData, boolean next, DocumentData oldData) {
            this.buttonListener = buttonListener;
            this.textLayer = textLayer;
            this.newData = newData;
            this.next = next;
            this.oldData = oldData;
        }

        @Override
        public void onHide() {
            textLayer.La(newData);
            double d = buttonListener.layout.layer.getCompositionTime();
            buttonListener.layout.editor.getUndoManager().add(new UnderlineAction(this,d));
        }
    }
    /**
     * Underline counterpart of BoldAction, driving underlineLayout.
     */
    static class UnderlineAction extends UserAction{
        UnderlineCallback callback;
        double position;

        public UnderlineAction(UnderlineCallback callback, double position) {
            this.callback = callback;
            this.position = position;
        }

        @Override
        public void perform() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.underlineLayout.setSelected(callback.next);
            }
            callback.textLayer.La(callback.newData);
        }

        @Override
        public void undo() {
            callback.buttonListener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.buttonListener.layout.layer)) {
                callback.buttonListener.layout.underlineLayout.setSelected(!callback.next);
            }
            callback.textLayer.La(callback.oldData);
        }
    }

    public void onResumeHook(){

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        onResumeHook();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public Object getIdentifier() {
        // The edited layer serves as this screen's identifier, so the identifier changes after
        // setmLayer.
        return this.layer;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActive(boolean active) {

    }


    @Override
    public int getViewLayoutHeight() {
        // Asks for the full parent height.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public boolean isReadyToPop() {
        // Never blocks popping.
        return true;
    }

    /**
     * Every view listed here must already have been looked up by initViews' setup methods, or the
     * list holds null.
     */
    public List<View> getButtons() {
        List<View> views=new ArrayList<>();
        views.add(hideButton);
        views.add(fontText);
        views.add(sizeText);
        views.add(stripesText);
        views.add(dongxiaoText);
        views.add(alignText);
        views.add(settingText);
        views.add(clearLayout);
        views.add(boldLayout);
        views.add(italicLayout);
        views.add(underlineLayout);
        return views;
    }

    public void setOnClickHideListener(HideListener hideListener) {
        this.hideListener=hideListener;
    }

    /**
     * The revision is bumped before layer is swapped, so a font load still running for the old
     * layer is discarded. The controls are then refilled from the new layer.
     */
    public void setmLayer(Layer layer) {
        revision++;
        this.layer=layer;
        syncControlsFromLayer();
    }

    /**
     * Refreshes size, alignment and the three style selections from the layer's DocumentData. The
     * stripes bars and the two checkboxes are not touched here.
     */
    public void syncControlsFromLayer() {
        DocumentData data=((TextLayer)layer).kc();
        float size=data.size;
        // Uses the same fraction as setupSizeControls, so size 120 sets progress 0.5.
        textSizeSeekBar.setProgress(size/maxTextSize);
        textSizeText.setText(""+size);
        alignment=data.textAlign;
        updateAlignSelection();
        boldLayout.setSelected(data.isBold());
        italicLayout.setSelected(data.isITALIC());
        underlineLayout.setSelected(data.isUnderline());
    }

    public void updateAlignSelection() {
        if(alignment==1){
            alignCenterLayout.setSelected(true);
            alignLeftLayout.setSelected(false);
            alignRightLayout.setSelected(false);
        }else if(alignment==3){
            alignCenterLayout.setSelected(false);
            alignLeftLayout.setSelected(true);
            alignRightLayout.setSelected(false);
        }else if(alignment==5){
            alignCenterLayout.setSelected(false);
            alignLeftLayout.setSelected(false);
            alignRightLayout.setSelected(true);
        }
    }

    /**
     * Clones the current data with the new fontInfo and lays it out. FontChangeCallback then
     * applies it, records the font as recent and adds the undo entry.
     */
    public void applyFont(FontNameAndPath fontInfo) {
        TextLayer textLayer=(TextLayer) layer;
        DocumentData oldData = textLayer.kc();
        final DocumentData newData = oldData.clone();
        newData.fontInfo = fontInfo;
        TextBuilder.getInstance().layoutTextAsync(newData, new FontChangeCallback(this,textLayer, newData, fontInfo, oldData));
    }

    /**
     * A drag gives live previews and one undo entry. onStartTracking keeps the starting data, each
     * onProgressChanged applies a resized clone without undo, and onStopTracking records a
     * TextSizeAction built from the start data.
     */
    static class TextSizeSeekListener implements MySeekBar.MySeekBarListener {

        FontTypeAndStyleLayout layout;
        TextLayer textLayer;
        /**
         * Set in onStartTracking and read by onStopTracking and TextSizeChangeCallback.
         */
        DocumentData startData;
        float startSize;

        public TextSizeSeekListener(FontTypeAndStyleLayout layout, TextLayer textLayer) {
            this.layout = layout;
            this.textLayer = textLayer;
        }

        @Override
        public void onStopTracking(float progress) {
            // Progress 0.5 with maxTextSize 240 gives size 120. The cast truncates, so 0.499 gives
            // 119.
            int sizei = (int) (progress * layout.maxTextSize);
            layout.textSizeText.setText(""+sizei);
            TextLayer textLayer = (TextLayer) layout.layer;
            // Starts from the pre-drag data rather than the latest preview, so only the size
            // differs from startData.
            final DocumentData newData = startData.clone();
            newData.size = sizei;
            final float size = this.startSize;
            TextBuilder.getInstance().layoutTextAsync(newData,new TextSizeChangeCallback(this,textLayer,newData,sizei,size));
        }

        @Override
        public void onStartTracking() {
            // Kept without cloning: it is the layer's data at drag start and becomes the undo
            // state. Previews clone it, so they do not change it.
            startData = ((TextLayer) layout.layer).kc();
            startSize=startData.size;
        }

        /**
         * 移动的时候捕获到第一个data，然后退出时生成一个变更undo
         */
        @Override
        public void onProgressChanged(float progress) {
            int size = (int) (progress * layout.maxTextSize);
            layout.textSizeText.setText(""+size);
            TextLayer textLayer = (TextLayer) layout.layer;
            // Clones the current data, which may be an earlier preview, at each step. These
            // layouts are not recorded for undo.
            DocumentData newData = textLayer.kc().clone();
            newData.size = size;
            TextBuilder.getInstance().layoutTextAsync(newData,new TextSizeCommitCallback(this,textLayer,newData));
        }
    }

    /**
     * Applies a preview size once it is laid out, with no undo entry.
     */
    static class TextSizeCommitCallback implements HideListener{
        TextSizeSeekListener listener;
        TextLayer textLayer;
        DocumentData data;

        public TextSizeCommitCallback(TextSizeSeekListener listener, TextLayer textLayer, DocumentData data) {
            this.listener = listener;
            this.textLayer = textLayer;
            this.data = data;
        }

        @Override
        public void onHide() {
            textLayer.La(data);
        }
    }
    /**
     * Applies the final size and records a TextSizeAction. size holds the integer result and
     * startSize the pre-drag size.
     */
    static class TextSizeChangeCallback implements HideListener{
        TextSizeSeekListener listener;
        TextLayer textLayer;
        DocumentData newData;
        int size;
        float startSize;
        DocumentData startData;

        public TextSizeChangeCallback(TextSizeSeekListener listener, TextLayer textLayer, DocumentData newData, int size, float startSize) {
            this.listener = listener;
            // Copied here because the listener's startData is replaced when the next drag starts.
            this.startData = listener.startData;
            this.textLayer = textLayer;
            this.newData = newData;
            this.size = size;
            this.startSize = startSize;
        }

        @Override
        public void onHide() {
            textLayer.La(newData);
            // The position comes from the panel's layer at the moment layout completes.
            double d = listener.layout.layer.getCompositionTime();
            listener.layout.editor.getUndoManager().add(new TextSizeAction(this,d));
        }
    }
    static class TextSizeAction extends UserAction{
        TextSizeChangeCallback callback;
        double position;

        public TextSizeAction(TextSizeChangeCallback callback, double position) {
            this.callback = callback;
            this.position = position;
        }

        @Override
        public void perform() {
            callback.listener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            // Controls are updated only when the panel still shows this layer; for example, size
            // 120 sets the text to 120 and the progress to 0.5.
            if(callback.textLayer.equals(callback.listener.layout.layer)) {
                callback.listener.layout.textSizeText.setText(""+callback.size);
                callback.listener.layout.textSizeSeekBar.setProgress(((float)callback.size)/callback.listener.layout.maxTextSize);
            }
            DocumentData d=callback.newData;
            // Re-stamps the stored size on newData before handing it to La.
            d.size=callback.size;
            callback.textLayer.La(d);
        }

        @Override
        public void undo() {
            callback.listener.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            if(callback.textLayer.equals(callback.listener.layout.layer)) {
                // The label shows the start size truncated to int, so 48.7 shows as 48, while the
                // bar uses the exact fraction.
                callback.listener.layout.textSizeText.setText("" + (int) callback.startSize);
                callback.listener.layout.textSizeSeekBar.setProgress(callback.startSize / callback.listener.layout.maxTextSize);
            }
            // Undo restores the data captured in onStartTracking for this drag, kept by the
            // callback when the drag ended.
            callback.textLayer.La(callback.startData);
        }
    }

    /**
     * Runs after the new font's layout. It applies the font, adds it to the recent list through
     * AppSetting and records a FontChangeAction.
     */
    static class FontChangeCallback implements HideListener{
        FontTypeAndStyleLayout layout;
        TextLayer textLayer;
        DocumentData newData;
        FontNameAndPath fontInfo;
        DocumentData oldData;

        public FontChangeCallback(FontTypeAndStyleLayout layout, TextLayer textLayer, DocumentData newData, FontNameAndPath fontInfo,DocumentData oldData) {
            this.layout = layout;
            this.textLayer = textLayer;
            this.newData = newData;
            this.fontInfo = fontInfo;
            this.oldData = oldData;
        }

        @Override
        public void onHide() {
            textLayer.La(newData);
            AppSetting.getInstance().addRecentFont(fontInfo, layout.getContext());
            double d = layout.layer.getCompositionTime();
            layout.editor.getUndoManager().add(new FontChangeAction(this,d));
        }
    }

    /**
     * Redo and undo pass the timeline position to setZoom and then give the layer newData or
     * oldData. The panel's controls are not updated.
     */
    static class FontChangeAction extends UserAction{
        FontChangeCallback callback;
        double position;

        public FontChangeAction(FontChangeCallback callback, double position) {
            this.callback = callback;
            this.position = position;
        }

        @Override
        public void perform() {
            callback.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            callback.textLayer.La(callback.newData);
        }

        @Override
        public void undo() {
            callback.layout.editor.setZoom(callback.textLayer.toTimelineTime(position));
            callback.textLayer.La(callback.oldData);
        }
    }
    /**
     * Tag for the AppLogger.error call made when a font load returns null.
     */
    static final String TAG="FontTypeAndStyleLayout";
}
