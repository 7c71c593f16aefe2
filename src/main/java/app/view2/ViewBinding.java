package app.view2;

/**
 * Marks a class that holds the views of one layout (EmptyViewBinding holds none).
 */
public interface ViewBinding {
}
