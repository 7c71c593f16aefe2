/*
 * Rethrows the CorruptionException from DataStore, so a corrupt read fails rather than yielding
 * replacement data.
 */
package app.datastore2

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class NoopCorruptionHandler<T> : CorruptionHandler<T>{
    override suspend fun handleCorruption(ex: CorruptionException): T = throw ex
}
