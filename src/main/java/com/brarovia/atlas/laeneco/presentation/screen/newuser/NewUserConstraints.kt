/*
 * Lays out the new-user screen by pinning each view to the parent, the toolbar or another view
 * through an Anko ConstraintSetBuilder. Views stack top to bottom: the toolbar, the avatar, the
 * name input card, then three two-column rows (gender and birth labels, gender selector and date
 * picker, weight and height labels), then the two pickers. Left-column views line up with the name
 * card's left edge and right-column views with its right edge. Every margin is given in dip and
 * converted through the layout's context. The name card and both pickers are read from the
 * fragment when invoke runs.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.support.constraint.ConstraintSet.PARENT_ID
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.LEFT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.RIGHT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip

/**
 * Because it implements the function type, an instance can be passed anywhere a
 * (ConstraintSetBuilder) -> Unit lambda is accepted.
 */
class NewUserConstraints(

       private val layout: _ConstraintLayout,
       private val toolbar: Toolbar,
       private val titleText: TextView,
       private val nextText: TextView,

       private val avatar: ImageView,

       private val genderText: TextView,
       private val birthText: TextView,
       private val genderSelect: LinearLayout,
       private val datePicker: TextView,
       private val weightText: TextView,
       private val heightText: TextView,
       private val fragment: NewUserFragment
) : (ConstraintSetBuilder) -> Unit {

    override fun invoke(builder: ConstraintSetBuilder) {

        with(builder) {

            toolbar {
                connect(
                        TOP to TOP of PARENT_ID,
                        LEFT to LEFT of PARENT_ID,
                        RIGHT to RIGHT of PARENT_ID
                )
            }

            titleText {

                // Tying all four sides to the toolbar centres the title within the toolbar's
                // bounds.
                connect(
                        TOP to TOP of toolbar,
                        LEFT to LEFT of toolbar,
                        RIGHT to RIGHT of toolbar,
                        BOTTOM to BOTTOM of toolbar
                )
            }

            nextText {

                // With only the right and bottom sides set, the label sits in the toolbar's
                // bottom-right corner, 32dip in from the right and 16dip up from the bottom.
                connect(
                        RIGHT to RIGHT of toolbar margin layout.context.dip(32),
                        BOTTOM to BOTTOM of toolbar margin layout.context.dip(16)
                )
            }

            avatar {
                // Tying both the left and right sides to the parent centres the avatar
                // horizontally, 24dip below the toolbar.
                connect(
                        TOP to BOTTOM of toolbar margin layout.context.dip(24),
                        LEFT to LEFT of PARENT_ID,
                        RIGHT to RIGHT of PARENT_ID
                )
            }

            fragment.nameInputCard {
                // The card fills the width minus 16dip on each side, and the card's edges then act
                // as the column guides for the rows below.
                connect(
                        TOP to BOTTOM of avatar margin layout.context.dip(8),
                        LEFT to LEFT of PARENT_ID margin layout.context.dip(16),
                        RIGHT to RIGHT of PARENT_ID margin layout.context.dip(16)
                )
            }

            genderText {

                // Both labels share this top anchor, so they form one row at opposite edges of the
                // card.
                connect(
                        TOP to BOTTOM of fragment.nameInputCard margin layout.context.dip(24),
                        LEFT to LEFT of fragment.nameInputCard
                )
            }

            birthText {

                connect(
                        TOP to BOTTOM of fragment.nameInputCard margin layout.context.dip(24),
                        RIGHT to RIGHT of fragment.nameInputCard
                )
            }

            genderSelect {

                // The selector starts a row 24dip below genderText, so its top is set from that
                // label and not from birthText.
                connect(
                        TOP to BOTTOM of genderText margin layout.context.dip(24),
                        LEFT to LEFT of fragment.nameInputCard
                )
            }

            datePicker {

                // The picker spans from 16dip right of the gender selector to the card's right
                // edge, and its top matches the selector's.
                connect(
                        TOP to BOTTOM of genderText margin layout.context.dip(24),
                        LEFT to RIGHT of genderSelect margin layout.context.dip(16),
                        RIGHT to RIGHT of fragment.nameInputCard
                )
            }

            weightText {

                // This row's top is measured from the gender selector, 32dip below it.
                connect(
                        TOP to BOTTOM of genderSelect margin layout.context.dip(32),
                        LEFT to LEFT of fragment.nameInputCard
                )
            }

            heightText {
                connect(
                        TOP to BOTTOM of genderSelect margin layout.context.dip(32),
                        RIGHT to RIGHT of fragment.nameInputCard
                )
            }

            fragment.weightPicker {

                // Both pickers hang 8dip under weightText and sit 64dip in from opposite parent
                // edges.
                connect(
                        TOP to BOTTOM of weightText margin layout.context.dip(8),
                        LEFT to LEFT of PARENT_ID margin layout.context.dip(64)
                )
            }

            fragment.heightPicker {

                connect(
                        TOP to BOTTOM of weightText margin layout.context.dip(8),
                        RIGHT to RIGHT of PARENT_ID margin layout.context.dip(64)
                )
            }
        }
    }
}
