package viewmodel.init

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.ViewModelFactoryDsl
import kotlin.reflect.KClass

/**
 * Central class of the inline DSL for building [ViewModelProvider.Factory]s.
 */
@ViewModelFactoryDsl
class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<Initializer<*>>()

    /**
     * Adds an initializer for the [ViewModel] given as [T] and implemented by [initializer]
     */
    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: CreationExtras.() -> T) {
        // Duplicates are kept. The factory runs all initializers for a class and keeps the last
        // one's result.
        initializers.add(
            Initializer(
                clazz.java,
                initializer
            )
        )
    }

    /**
     * Builds a [ViewModelProvider.Factory] for creating Viewmodels
     */
    fun build(): ViewModelProvider.Factory {
        // The list is copied into an array, so initializers added after build() never reach this
        // factory.
        return InitializerViewModelFactory(
            *initializers.toTypedArray()
        )
    }
}
