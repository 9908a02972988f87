/*
 * Builds one recycler list item entirely in code with Anko: a fixed-size card with a drawable
 * background, and a date label, a category label and a hidden progress bar layered over it. Every
 * overlay is positioned by a single constraint set against the card, and the resource ids let
 * outside code find each view.
 */
package com.brarovia.atlas.laeneco.presentation.components

import android.view.View
import android.view.ViewGroup

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.cardview.v7.cardView
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.LEFT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.RIGHT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout.applyConstraintSet
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint

class RecyclerCardItem : AnkoComponent<ViewGroup> {
    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        constraintLayout() {

            // The card's fixed 110×68 dp size is the frame that every other view is anchored to.
            val card = cardView {
                id = R.id.recyclerCard
                backgroundDrawable = context.getDrawable(R.drawable.group_15)
            }.lparams(dip(110), dip(68))

            val date = textView("") {
                id = R.id.recyclerDate
                textColorResource = R.color.white
                // The raised elevation keeps the label drawn above the card, which carries its own
                // elevation.
                elevation = Constants.VIEW_LAYER_2
            }

            val category = textView {
                id = R.id.recyclerText
                textColorResource = R.color.white
                textSize = 8f
                elevation = Constants.VIEW_LAYER_2
            }.lparams(matchConstraint, matchConstraint)

            val progress = progressBar {
                id = R.id.progressBar
                elevation = Constants.VIEW_LAYER_2
                // Starts hidden, so it takes no space until code sets it visible.
                visibility = View.GONE
            }.lparams(dip(30), dip(30))

            // Runs after all four views are created, because each connection refers to those view
            // objects.
            applyConstraintSet {
                date {
                    connect(
                        TOP to TOP of card margin dip(4),
                        LEFT to LEFT of card,
                        RIGHT to RIGHT of card
                    )
                }
                category {
                    connect(
                        TOP to BOTTOM of date margin dip(4),
                        LEFT to LEFT of card margin dip(42),
                        RIGHT to RIGHT of card,
                        BOTTOM to BOTTOM of card
                    )
                }
                // Bound on all four sides, the 30 dp bar is centred in the card's 68 dp height
                // after the 8 dp top margin: (68−8−30)/2 = 15, so its top sits 23 dp below the
                // card's top.
                progress {
                    connect(
                        TOP to TOP of card margin dip(8),
                        LEFT to LEFT of card,
                        RIGHT to RIGHT of card,
                        BOTTOM to BOTTOM of card
                    )
                }
            }
        }
    }
}
