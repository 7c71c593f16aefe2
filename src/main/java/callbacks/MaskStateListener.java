package callbacks;

/**
 * Told when the editor's selection or mask state changes, so overlays can lay themselves out
 * again. Registered on {@link EditorView#getSelectionSource()}.
 */
public interface MaskStateListener {
    void onChanged();
}
