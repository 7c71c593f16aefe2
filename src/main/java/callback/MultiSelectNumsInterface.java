package callback;

/**
 * The limit on how many items of a multi-select list may be picked, handed to each item.
 */
public interface MultiSelectNumsInterface {
}
