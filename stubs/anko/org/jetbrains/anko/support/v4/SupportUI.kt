// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment
import org.jetbrains.anko.AnkoContext

/** Builds a view tree in the fragment's context; the result's `view` is the (unattached) root. */
inline fun <T : Fragment> T.UI(init: AnkoContext<T>.() -> Unit): AnkoContext<T> =
    AnkoContext.create(requireContext(), this).apply(init)
