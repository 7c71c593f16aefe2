package app.resources;

/**
 * Shared resources (colours, typeface, text) that a list adapter hands to each of its items when
 * the item creates and binds its view.
 */
public interface ResourceProvider {
}
