package animation.content3d;

/**
 * A content that changes the paths of the contents around it instead of drawing (trim paths).
 */
public interface ModifierContent extends Content {
}
