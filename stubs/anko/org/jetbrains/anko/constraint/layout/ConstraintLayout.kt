// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.constraint.layout

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.ankoView
import org.jetbrains.anko.wrapContent

const val matchConstraint: Int = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

/** A ConstraintLayout whose DSL children get ConstraintLayout.LayoutParams through [lparams]. */
class _ConstraintLayout(ctx: Context) : ConstraintLayout(ctx) {
    val matchConstraint: Int get() = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT

    inline fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: ConstraintLayout.LayoutParams.() -> Unit = {}
    ): T {
        layoutParams = ConstraintLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.constraintLayout(init: _ConstraintLayout.() -> Unit): _ConstraintLayout =
    ankoView({ _ConstraintLayout(it) }, 0, init)
