/*
 * Hosts a video-on-demand details screen: it adds a child details fragment once, asks a view model
 * tied to the details navigation entry to load the item named by the fragment arguments, and shows
 * the poster with a blurred copy behind it. The overlay alpha is driven by two flows. One is the
 * view model's overlay flag. The other combines the child back stack's top entry name with the
 * view model history size. The back stack listener is added in onCreate and removed in onDestroy.
 */
package vod.details.host

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.fragment.app.createViewModelLazy
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.news.flix.R
import com.news.flix.databinding.FragmentVodDetailsHostBinding
import com.news.flix.navigation.MyNavigator.MyNavPath
import com.news.flix.navigation.MyNavigator.VodDetailsRequest
import com.news.flix.scenes.vod_details.VodDetailsViewModel
import com.news.flix.utils.BaseBindingFragment
import com.news.flix.utils.runOnMain
import com.news.flix.utils.screenSize
import entities.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import transformations.BlurTransformation
import vod.VodLoadRequest

class VodDetailsHostFragment :
        BaseBindingFragment<FragmentVodDetailsHostBinding>(FragmentVodDetailsHostBinding::inflate),
        FragmentManager.OnBackStackChangedListener {

    /**
     * Name of the child back stack's top entry, or null when that stack is empty.
     */
    val backStackName = MutableStateFlow<String?>(null)

    // Scoped to the navigation back stack entry of the vod details destination
    private val viewModel: VodDetailsViewModel by run {
        // The route is read from the first annotation on VodDetailsRequest, which is expected to
        // be MyNavPath.
        val path = (VodDetailsRequest::class.java.annotations.firstOrNull() as MyNavPath).path
        // This is lazy so the nav controller is looked up only when the view model is first used,
        // after attachment.
        val backStackEntry = lazy { findNavController().getBackStackEntry(path) }
        createViewModelLazy(
                VodDetailsViewModel::class,
                { backStackEntry.value.viewModelStore },
                { backStackEntry.value.defaultViewModelCreationExtras },
                { backStackEntry.value.defaultViewModelProviderFactory })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.apply {
            // Seeds the value here because the listener only reports later changes, such as a
            // stack restored on recreation.
            val tag = if (backStackEntryCount > 0) getBackStackEntryAt(backStackEntryCount - 1).name else null
            backStackName.value = tag
            addOnBackStackChangedListener(this@VodDetailsHostFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds the child only into an empty container, so a restored child is not duplicated after
        // recreation.
        if (childFragmentManager.findFragmentById(R.id.host) == null) {
            childFragmentManager.commit {
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                add(R.id.host, VodDetailsFragment::class.java, null)
            }
        }

        // Runs on every view creation with replaceCurrent false, using the ids rebuilt from the
        // arguments.
        viewModel.load(
                request = VodLoadRequest(currentVodDetailsRequest.vodId, currentVodDetailsRequest.type),
                replaceCurrent = false)
    }


    /**
     * Each collector runs on Dispatchers.Default and moves its view work to the main thread with
     * runOnMain.
     */
    override fun launchRestartableJobs(scope: CoroutineScope) {
        scope.launch(Dispatchers.Default) {
            viewModel.overlayVisible.collectLatest { overlayVisible ->
                runOnMain { binding?.blurredBg?.animate()?.alpha(if (overlayVisible) 1f else 0f)?.start() }
            }
        }


        scope.launch(Dispatchers.Default) {
            viewModel.posterUrl.collectLatest { posterUrl ->
                val _binding = binding ?: return@collectLatest
                runOnMain {
                    // Skips loading when the fragment is detached and has no context.
                    val currentContext = context ?: return@runOnMain
                    val parentScreenSize = currentContext.screenSize()
                    val scale = 2
                    val radius = 20
                    val sampling = 6

                    Glide
                            .with(_binding.root)
                            .load(posterUrl)
                            .into(_binding.posterView)

                    // On a 1080x1920 screen, scale 2 loads the blurred copy at 540x960, then
                    // applies radius 20 with sampling 6.
                    Glide
                            .with(_binding.root)
                            .load(posterUrl)
                            .override(parentScreenSize.width / scale, parentScreenSize.height / scale)
                            .transform(
                                    BlurTransformation(radius, sampling)
                            )
                            .into(_binding.posterBlur)

                }
            }
        }

        scope.launch(Dispatchers.Default) {
            // The overlay shows when either a child entry is stacked or the history is non-empty;
            // a null name with historySize 0 gives alpha 0.
            combine(backStackName, viewModel.historySize) { backStackName, historySize -> backStackName != null || historySize > 0 }.collectLatest { overlayVisible ->
                runOnMain { requireView().findViewById<View>(R.id.blurredBg).animate().alpha(if (overlayVisible) 1f else 0f).start() }
            }
        }

    }


    /**
     * Rebuilt from the "vodId" and "type" arguments on each read.
     */
    private val currentVodDetailsRequest: VodDetailsRequest
        get() = requireArguments().let { args ->
            val vodId = args.getLong("vodId")
            val type = args.getSerializable("type") as Category.Type
            VodDetailsRequest(
                    vodId = vodId,
                    type = type)
        }

    override fun onBackStackChanged() {
        childFragmentManager.apply {
            // Uses the same top-of-stack rule as onCreate, so the value stays current.
            val tag = if (backStackEntryCount > 0) getBackStackEntryAt(backStackEntryCount - 1).name else null
            backStackName.value = tag
        }
    }

    override fun onStop() {
        super.onStop()

        //Cancel any pending job
        viewModel.pendingJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registration made in onCreate.
        childFragmentManager.removeOnBackStackChangedListener(this)
    }
}
