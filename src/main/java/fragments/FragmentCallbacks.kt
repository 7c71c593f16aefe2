package fragments

/**
 * Marks a fragment shown over the home screens (a page, dialog or editor opened on top). The
 * activities look for a showing fragment of this type to decide how the back key acts.
 */
interface FragmentCallbacks
