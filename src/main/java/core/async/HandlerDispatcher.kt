package core.async

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base for a main-thread dispatcher that also supports delays.
 */
abstract class HandlerDispatcher : MainCoroutineDispatcher(), Delay
