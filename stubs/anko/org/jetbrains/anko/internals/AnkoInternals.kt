// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.internals

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext

object AnkoInternals {
    /** [theme] 0 returns [ctx] as is. */
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme == 0) ctx else ContextThemeWrapper(ctx, theme)

    /**
     * For a manager that is neither kind, Anko throws its own AnkoException, where this stub and
     * addView throw IllegalArgumentException.
     */
    fun getContext(manager: ViewManager): Context = when (manager) {
        is View -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalArgumentException("$manager is neither a View nor an AnkoContext")
    }

    /** Adds [view] to a ViewGroup, or makes it the root view of an AnkoContext. */
    fun addView(manager: ViewManager, view: View) = when (manager) {
        is ViewGroup -> manager.addView(view)
        is AnkoContext<*> -> manager.addView(view, null)
        else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
    }

    /**
     * Anko's noGetter throws AnkoException instead of UnsupportedOperationException.
     */
    internal fun noGetter(): Nothing = throw UnsupportedOperationException("Property has no getter")
}
