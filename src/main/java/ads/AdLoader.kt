package ads

/**
 * An ad loaded ahead of showing, as handed out by AdViewFactory.createLoader for backends that
 * support it (AdViewFactory.isAvailable).
 */
interface AdLoader
