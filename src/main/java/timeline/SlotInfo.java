package timeline;

/**
 * An audio slot handed to ImageLayerState.setAudio. That method has no body that reads it, and no
 * other code names the type, so it declares no members.
 */
public class SlotInfo {
}
