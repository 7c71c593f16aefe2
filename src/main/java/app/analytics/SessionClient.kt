/*
 * Declares the calls that fetch an analytics session and upload events against it, with
 * generation-aware variants that fall back to the plain calls.
 */
package app.analytics

import com.elrirel.analytics.AnalyticsEvent
import java.io.IOException
import java.net.URISyntaxException
import java.text.ParseException

interface SessionClient {
    @Throws(IOException::class, URISyntaxException::class, ParseException::class)
    fun requestSession(installationId: String): AnalyticsSession

    /**
     * Returns the accepted, duplicate and rejected events as an UploadAck.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun sendEvents(session: AnalyticsSession, events: List<AnalyticsEvent>): UploadAck

    /** By default the generation is ignored and the call is delegated to [requestSession]. */
    @Throws(IOException::class, URISyntaxException::class, ParseException::class)
    fun openSession(installationId: String, generation: Long): AnalyticsSession =
        requestSession(installationId)

    /**
     * This variant also ignores the generation unless it is overridden.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun uploadEvents(
        session: AnalyticsSession,
        events: List<AnalyticsEvent>,
        generation: Long,
    ): UploadAck = sendEvents(session, events)
}
