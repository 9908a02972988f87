/*
 * Pins a view's top, left and right edges to the parent layout inside an Anko constraint set. It
 * does this as a function object that can be passed wherever a (ViewConstraintBuilder) -> Unit
 * block is expected.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.LEFT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.RIGHT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout.ViewConstraintBuilder

internal class ConnectTopLeftRight:
        (ViewConstraintBuilder) -> Unit
{
    constructor(constraintSet: ConstraintSetBuilder)
    {
        this.constraintSet = constraintSet
    }

    private val constraintSet: ConstraintSetBuilder

    override fun invoke(view: ViewConstraintBuilder)
    {
        // target id 0 is the parent layout
        with(view)
        {
            // No bottom constraint is set, so the view's vertical size comes from its own height
            // rather than being stretched to the parent.
            constraintSet.connect(TOP to TOP of 0, LEFT to LEFT of 0, RIGHT to RIGHT of 0)
        }
    }
}
