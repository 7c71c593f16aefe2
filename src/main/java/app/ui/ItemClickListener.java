package app.ui;

/**
 * Told which item of a list the user tapped.
 */
public interface ItemClickListener<T> {
    void onItemClick(T item);
}
