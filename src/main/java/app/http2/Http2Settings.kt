package app.http2

/**
 * HTTP/2 settings stored by id. Ids outside 0..9 are ignored by [set].
 */
class Http2Settings {
  /** Bitmask: bit `i` is set iff setting `i` is present. Supports IDs 0..9. */
  private var presenceMask: Int = 0

  /**
   * Fixed at 10 slots, so set() drops ids outside 0..9 and valueAt() throws for them.
   */
  private val values = IntArray(10)

  fun valueAt(id: Int): Int = values[id]

  /** -1 indicates no header-table-size option. */
  fun headerTableSize(): Int = if ((presenceMask and (1 shl 1)) != 0) {
    values[1]
  } else {
    -1
  }

  val windowSize: Int get() = if ((presenceMask and (1 shl 7)) != 0) {
    values[7]
  } else {
    // Default of 65535 when setting 7 is absent.
    65535
  }

  /** Effectively unbounded ([Int.MAX_VALUE]) when the setting is absent. */
  fun maxConcurrentStreams(): Int = if ((presenceMask and (1 shl 4)) != 0) {
    values[4]
  } else {
    Int.MAX_VALUE
  }

  /** Value of setting 5, or [defaultValue] when it is absent. */
  fun valueOrDefault(defaultValue: Int): Int = if ((presenceMask and (1 shl 5)) != 0) {
    values[5]
  } else {
    defaultValue
  }

  /**
   * Only meaningful for ids 0..9; larger ids are never set by set().
   */
  fun isSet(id: Int): Boolean = (presenceMask and (1 shl id)) != 0

  fun size(): Int = presenceMask.countOneBits()

  operator fun set(id: Int, value: Int): Http2Settings {
    if (id < 0 || id >= values.size) return this // Discard unknown settings.
    // A repeated id keeps one presence bit, so size() counts distinct ids, not calls.
    presenceMask = presenceMask or (1 shl id)
    values[id] = value
    return this
  }

  fun merge(other: Http2Settings) {
    // Only present ids are copied; ids absent in other keep this object's values.
    for (i in 0 until values.size) {
      if (other.isSet(i)) {
        set(i, other.valueAt(i))
      }
    }
  }

  companion object
}
