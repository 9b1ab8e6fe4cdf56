/*
 * Shows the title name from the view model held by the VOD details back stack entry, so it shares
 * that state with its host and its siblings. It updates whenever details change.
 */
package vod.details.host

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.news.flix.navigation.MyNavigator
import com.news.flix.scenes.vod_details.VodDetailsViewModel
import kotlinx.coroutines.launch

// The details child of VodDetailsHostFragment: shows the loaded title's name.
class VodDetailsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).also { view ->
            view.textSize = 32f
            view.setPadding(48, 48, 48, 48)
            // Throws when no entry with the VOD_DETAILS route is on the back stack, so this
            // fragment works only under that destination.
            val entry = findNavController().getBackStackEntry(MyNavigator.VOD_DETAILS)
            // Scoped to the entry, not to this fragment, so the whole details destination uses a
            // single view model.
            val viewModel = ViewModelProvider(entry)[VodDetailsViewModel::class.java]
            // Collection ends with the view. Null details or a null title clear the text.
            viewLifecycleOwner.lifecycleScope.launch { viewModel.details.collect { view.text = it?.title } }
        }
}
