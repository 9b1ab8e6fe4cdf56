/*
 * Gives fragments a view binding tied to the life of their view, and a place to start coroutines
 * that run only while the view is started. Subclasses pass their binding's inflate function and
 * read binding between onCreateView and onDestroyView. They launch their collectors in
 * launchRestartableJobs, which is called again on every start.
 */
package com.news.flix.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class BaseBindingFragment<B : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> B,
) : Fragment() {

    /**
     * Null before onCreateView and after onDestroyView, so the fragment doesn't keep the views of
     * a destroyed view.
     */
    var binding: B? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The jobs run in a scope that each start of the view opens and each stop cancels.
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle runs the block on each STARTED, cancels it on each stop, and ends
            // when the view is destroyed.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { launchRestartableJobs(this) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Launch into the given scope. That scope is cancelled on every stop, so no job outlives it.
     */
    abstract fun launchRestartableJobs(scope: CoroutineScope)
}
