package viewmodel.init

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Pairs a ViewModel class with the lambda the factory calls to build it.
 */
class Initializer<T : ViewModel>(
    /**
     * The [Class] of the [ViewModel] to be built by this [Initializer].
     */
    val clazz: Class<T>,
    /**
     * A lambda which constructs a new [ViewModel] using a provided [CreationExtras]
     */
    val initializer: (CreationExtras) -> T
) {

}
