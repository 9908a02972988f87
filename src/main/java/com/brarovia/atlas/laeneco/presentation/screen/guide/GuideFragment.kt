/*
 * Shows a guide as swipeable slides and, once the device reports a connection, leaves the guide
 * and starts a diagnostic on the main fragment. The express flag travels in the arguments from
 * newInstance to startDiagnostic. Connection events arrive through RxBus and, like the adapter,
 * are cleaned up in onDestroy.
 */
package com.brarovia.atlas.laeneco.presentation.screen.guide

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.presentation.screen.profile.DiagnosticFragmentInteraction

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import unnamed.RxBus

class GuideFragment : Fragment() {

    lateinit var adapter: GuidePagerAdapter

    private val disposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.guide_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbarActions(view)
        initViewPager(view)
        listenLaenecoConnected()
    }

    private fun listenLaenecoConnected() {
        // Only events with isConnected true pass, and they are handled on the main thread because
        // startDiagnostic touches the fragment manager.
        disposable.add(RxBus.listen(RxBus.LaenecoConnected::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it.isConnected }
            .subscribe { startDiagnostic() })
    }

    private fun initToolbarActions(view: View) {
        view.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            activity!!.onBackPressed()
        }
    }

    private fun startDiagnostic() {
        // Defaults to true when the key is missing; it is null only when the fragment has no
        // arguments, and then no diagnostic is started.
        val isExpress: Boolean? = arguments?.getBoolean(IS_EXPRESS_KEY, true)
        fragmentManager?.findFragmentByTag(Constants.FRAGMENT_MAIN).also {
            // Back is pressed before the main fragment is asked to start the diagnostic.
            activity?.onBackPressed()
            if (isExpress != null)
                (it as DiagnosticFragmentInteraction).startDiagnostic(isExpress)
        }
    }

    private fun initViewPager(view: View) {
        // The slides are this fragment's children, so they go with it.
        adapter = GuidePagerAdapter(childFragmentManager)
        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = adapter
        view.findViewById<TabLayout>(R.id.guide_tab_layout).apply {
            // Passing true keeps the tabs in step when the adapter's data changes.
            setupWithViewPager(viewPager, true)
            // Zero height hides the tab indicator line.
            setSelectedTabIndicatorHeight(0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter is set only in onViewCreated, so it may not exist if the view was never
        // created.
        if (::adapter.isInitialized) {
            adapter.onDestroy()
        }
        disposable.dispose()
    }

    companion object {
        private const val IS_EXPRESS_KEY = "IS_EXPRESS"

        fun newInstance(isExpress: Boolean): GuideFragment {
            return GuideFragment().apply {
                val args = Bundle()
                // Kept in arguments, which the framework restores, so the flag survives fragment
                // recreation.
                args.putBoolean(IS_EXPRESS_KEY, isExpress)
                arguments = args
            }
        }
    }
}
