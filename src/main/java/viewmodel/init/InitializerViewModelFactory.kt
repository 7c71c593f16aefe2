/*
 * Creates ViewModels by matching the requested class against the registered Initializers and
 * invoking the matching lambda with the CreationExtras.
 */
package viewmodel.init

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class InitializerViewModelFactory(vararg initializers: Initializer<*>): ViewModelProvider.Factory{
    private val initializers = initializers

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: ViewModel? = null
        // All initializers are scanned without stopping, so with duplicate entries for one class
        // the last one registered wins.
        initializers.forEach {
            if (it.clazz == modelClass){
                val vm = it.initializer.invoke(extras)
                viewModel = vm as? ViewModel
            }
        }
        // An unregistered class throws IllegalArgumentException instead of returning null.
        if (viewModel == null){
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }

        return viewModel as T
    }
}
