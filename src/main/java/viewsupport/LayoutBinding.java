package viewsupport;

/**
 * Common type of the generated-style layout binding classes, which hold the views of one layout.
 */
public interface LayoutBinding {
}
