/*
 * Implements ShareTarget with an empty body, adding or overriding nothing.
 */
package app.share

import app.telberia.ShareTarget

class EmptyShareTarget : ShareTarget
