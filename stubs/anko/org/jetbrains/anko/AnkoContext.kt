// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/**
 * Receiver of a view DSL block. The first view added becomes [view]; it is never attached to
 * [owner] (a fragment returns it from onCreateView, a RecyclerView attaches an item itself).
 */
class AnkoContext<out T> private constructor(val ctx: Context, val owner: T) : ViewManager {
    private var root: View? = null

    val context: Context get() = ctx

    val view: View get() = root ?: throw IllegalStateException("No view was added to this AnkoContext")

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        check(root == null) { "AnkoContext already has a root view" }
        if (params != null) view.layoutParams = params
        root = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) =
        throw UnsupportedOperationException("AnkoContext cannot update a view layout")

    override fun removeView(view: View) = throw UnsupportedOperationException("AnkoContext cannot remove a view")

    companion object {
        // Anko's create also takes a setContentView flag that makes the first view an activity's
        // content view; this stub has no such option.
        fun <T> create(ctx: Context, owner: T): AnkoContext<T> = AnkoContext(ctx, owner)
    }
}

interface AnkoComponent<T> {
    fun createView(ui: AnkoContext<T>): View
}
