/*
 * Gives fragments a view model built by ViewModelFactory, whose type is read from the subclass's
 * generic argument. The steps follow the lifecycle. onAttach calls inject() to fill
 * viewModelFactory, onCreate gets the view model scoped to this fragment, onViewCreated calls
 * observeVm(), and onDestroyView clears disposables.
 */
package uk.co.solrinex.multiapp.ui.base

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.reactivex.disposables.CompositeDisposable
import java.lang.reflect.ParameterizedType
import javax.inject.Inject
import uk.co.solrinex.multiapp.di.ViewModelFactory

/**
 * A screen with a view model of type VM, built by the app's view model factory once inject() has
 * run. observeVm() is called when the view is created.
 */
abstract class BaseFragment<VM : ViewModel>(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    protected lateinit var vm: VM

    open val logTag: String = javaClass.simpleName

    protected val disposables = CompositeDisposable()

    /**
     * Must fill viewModelFactory, for example through an AppComponent inject method. onCreate
     * reads the field right after, and an unset lateinit field throws
     * UninitializedPropertyAccessException.
     */
    abstract fun inject()

    abstract fun observeVm()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        inject()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads VM from the direct superclass's type argument, so the concrete fragment must
        // extend BaseFragment<SomeViewModel> directly. With an intermediate class in between, one
        // of these casts throws.
        val vmClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>
        // Scoped to this fragment, so the view model survives configuration changes but is not
        // shared with other screens.
        vm = ViewModelProvider(this, viewModelFactory)[vmClass]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeVm()
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the CompositeDisposable usable for the next view.
        disposables.clear()
        super.onDestroyView()
    }
}
