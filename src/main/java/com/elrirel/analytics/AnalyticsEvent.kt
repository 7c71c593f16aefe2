/*
 * Holds one analytics event. Unless values are passed in, eventId and logicalSessionId each get a
 * fresh random UUID for every instance.
 */
package com.elrirel.analytics

data class AnalyticsEvent(
    val schemaVersion: Int = 1,
    val eventId: String = java.util.UUID.randomUUID().toString(),
    val eventName: String,
    val occurredAtUtc: String,
    val operationId: String,
    val logicalSessionId: String = java.util.UUID.randomUUID().toString(),
    val anonymous: Boolean = true,
    val context: AnalyticsContext = AnalyticsContext(),
    val properties: Map<String, String> = emptyMap(),
)
