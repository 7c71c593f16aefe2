package ae.melvinor

/** Conservative budget; every doubt resolves to it. */
private const val CONSERVATIVE_CACHE_SIZE = 64 * 1024 * 1024

/** Budget used when every fact clears its threshold. */
private const val RAISED_CACHE_SIZE = 128 * 1024 * 1024

private const val TOTAL_THRESHOLD = 6L * 1024 * 1024 * 1024 // 6 GB
private const val AVAILABLE_THRESHOLD = 1L * 1024 * 1024 * 1024 // 1 GB
private const val HEAP_THRESHOLD = 256L * 1024 * 1024 // 256 MB
private const val RAISE_MIN_SDK = 26 // Android 8.0

/**
 * Picks the in-memory cache size from device memory facts: raises the budget only when every
 * fact clears its threshold; any low, constrained, or below-target fact (or pre-8.0 SDK) falls
 * back to [CONSERVATIVE_CACHE_SIZE].
 */
fun computeMemoryBudget(
    sdkInt: Int,
    totalMem: Long,
    availMem: Long,
    lowMemory: Boolean,
    isLowRamDevice: Boolean,
    maxHeap: Long,
): Int {
    val ofHeap = sdkInt >= RAISE_MIN_SDK && maxHeap >= HEAP_THRESHOLD
    // Total memory must be strictly above 6 GB, while the available memory and heap limits accept
    // equality.
    val raise = ofHeap && totalMem > TOTAL_THRESHOLD && availMem >= AVAILABLE_THRESHOLD &&
        !lowMemory && !isLowRamDevice
    return if (raise) RAISED_CACHE_SIZE else CONSERVATIVE_CACHE_SIZE
}
