package callback;

/**
 * Holder of the limit on how many pictures may be selected, handed to each item of a picker.
 */
public interface ResourceHolder {
}
