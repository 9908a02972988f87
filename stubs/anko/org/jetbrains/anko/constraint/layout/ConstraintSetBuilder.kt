// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.constraint.layout

import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.view.View
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Connection
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Clones this layout's current constraints into a ConstraintSet, lets [init] change them and
 * applies the set back. Every child must have an id.
 */
fun ConstraintLayout.applyConstraintSet(init: ConstraintSetBuilder.() -> Unit) {
    val set = ConstraintSet()
    set.clone(this)
    ConstraintSetBuilder(set).init()
    set.applyTo(this)
}

/** Receiver of applyConstraintSet: `someView { connect(TOP to BOTTOM of other margin 8) }`. */
class ConstraintSetBuilder internal constructor(private val set: ConstraintSet) {
    enum class Side(internal val id: Int) {
        TOP(ConstraintSet.TOP),
        BOTTOM(ConstraintSet.BOTTOM),
        LEFT(ConstraintSet.LEFT),
        RIGHT(ConstraintSet.RIGHT),
        START(ConstraintSet.START),
        END(ConstraintSet.END)
    }

    /** This view's [side] to [targetSide] of the view [targetId] (0 = parent), [marginPx] apart. */
    class Connection internal constructor(
        internal val side: Side,
        internal val targetSide: Side,
        internal val targetId: Int,
        internal val marginPx: Int = 0
    ) {
        infix fun margin(px: Int): Connection = Connection(side, targetSide, targetId, px)
    }

    private var current: ViewConstraintBuilder? = null

    /** Configures the constraints of this view, found by its id. */
    operator fun View.invoke(init: ViewConstraintBuilder.() -> Unit) {
        val outer = current
        val builder = ViewConstraintBuilder(id, set)
        current = builder
        try {
            builder.init()
        } finally {
            current = outer
        }
    }

    /** Connects the view whose block is running; throws outside a view block. */
    fun connect(vararg connections: Connection) =
        (current ?: throw IllegalStateException("connect() called outside a view block")).connect(*connections)
}

/** Receiver of a view block inside applyConstraintSet. */
class ViewConstraintBuilder internal constructor(private val viewId: Int, private val set: ConstraintSet) {
    var verticalBias: Float
        get() = AnkoInternals.noGetter()
        set(value) = set.setVerticalBias(viewId, value)

    var horizontalChainStyle: Int
        get() = AnkoInternals.noGetter()
        set(value) = set.setHorizontalChainStyle(viewId, value)

    infix fun Pair<Side, Side>.of(view: View): Connection = of(view.id)

    infix fun Pair<Side, Side>.of(targetId: Int): Connection = Connection(first, second, targetId)

    fun connect(vararg connections: Connection) {
        for (c in connections) set.connect(viewId, c.side.id, c.targetId, c.targetSide.id, c.marginPx)
    }
}
