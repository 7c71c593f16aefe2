/*
 * Makes DataStore reads of corrupt data fail by rethrowing the CorruptionException instead of
 * returning a replacement.
 */
package app.datastore2

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class ThrowingCorruptionHandler<T> : CorruptionHandler <T> {
    override suspend fun handleCorruption(ex: CorruptionException): T = throw ex
}
