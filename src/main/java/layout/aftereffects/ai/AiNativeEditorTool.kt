package layout.aftereffects.ai

/**
 * An editor tool that an AI request opens as it is, instead of editing the layer itself. The layer
 * tool panels (LayerToolsPanel, ImageLayerTool) run the ones they offer in runTool.
 */
enum class AiNativeEditorTool {
    LAYER_START,
    LAYER_DURATION,
    TRIM,
    FREEZE,
    REPEAT,
    FLIP,
    REMOVE_BORDER,
    CROP,
}
