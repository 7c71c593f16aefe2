package notify

/**
 * Makes the animation of an edited value; handed to a value editor row together with the layer
 * it belongs to.
 */
interface AnimateCreator
