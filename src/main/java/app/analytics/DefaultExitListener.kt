/*
 * Declares an internal class that implements SlotInfo with no body.
 */
package app.analytics

import analytics.SlotInfo

internal class DefaultExitListener : SlotInfo
