/*
 * Signals an analytics HTTP failure as an IOException that keeps the HTTP status code.
 */
package com.elrirel.analytics

import java.io.IOException

internal class AnalyticsHttpFailure(val status: Int) : IOException("analytics HTTP failure")
