/*
 * Lays out an express diagnosis card by wiring ConstraintLayout constraints between the views
 * passed to the constructor. The class is itself a ConstraintSetBuilder function, so one instance
 * can be handed to any code that takes a constraint-building lambda. It holds only view references
 * and changes no state between calls. The card is attached to the parent. Everything else is
 * attached to the card, to the legend strip at its bottom, or to each other, stacking a header
 * column above a legend row, separators and a share button.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.LEFT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.RIGHT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip

internal class ExpressCardConstraints(
        private val layout: _ConstraintLayout,
        private val card: View,
        private val lungs: ImageView,
        private val partName: TextView,
        private val resultSound: ImageView,
        private val sideText: TextView,
        private val cardLegend: View,
        private val patologyText: TextView,
        private val separatorVertical: View,
        private val patologyLegend: ImageView,
        private val extraneousLegend: ImageView,
        private val extraneousText: TextView,
        private val fineLegend: ImageView,
        private val fineText: TextView,
        private val separatorHorizontal: View,
        private val buttonShare: Button,
        private val delete: View,
        private val close: View) : (ConstraintSetBuilder) -> Unit {

    /**
     * Each block names a view and connects its sides. Margins go through layout.dip, so they scale
     * with screen density.
     */
    override fun invoke (builder: ConstraintSetBuilder): Unit = with(builder) {
        // Target id 0 is the parent layout
        card {
            // The card fills the parent's width, less 8dp on each side. It spans from 200dp below
            // the parent top to 16dp above its bottom.
            connect (
                    TOP to TOP of 0 margin layout.dip(200),
                    LEFT to LEFT of 0 margin layout.dip(8),
                    RIGHT to RIGHT of 0 margin layout.dip(8),
                    BOTTOM to BOTTOM of 0 margin layout.dip(16)
            )
        }

        // The top is tied to the parent rather than the card. The vertical range therefore runs
        // from the parent top to the card bottom.
        lungs {
            connect (
                    TOP to TOP of 0,
                    LEFT to LEFT of card,
                    RIGHT to RIGHT of card,
                    BOTTOM to BOTTOM of card
            )

            // A bias of 0.3 puts the image 30% of the way down that range instead of centering it.
            verticalBias = 0.3f
        }

        // Delete and close mirror each other, 16dp below the card top and 24dp in from its left
        // and right edges.
        delete {
            connect (
                    TOP to TOP of card margin layout.dip(16),
                    LEFT to LEFT of card margin layout.dip(24)
            )
        }

        close {
            connect (
                    TOP to TOP of card margin layout.dip(16),
                    RIGHT to RIGHT of card margin layout.dip(24)
            )
        }

        // Part name, result sound and side text form a column, each hanging below the previous
        // view and centered across the card.
        partName {
            connect (
                    TOP to BOTTOM of lungs margin layout.dip(8),
                    LEFT to LEFT of card,
                    RIGHT to RIGHT of card
            )
        }

        resultSound {
            connect (
                    TOP to BOTTOM of partName margin layout.dip(24),
                    LEFT to LEFT of card,
                    RIGHT to RIGHT of card
            )
        }

        sideText {
            connect (
                    TOP to BOTTOM of resultSound margin layout.dip(8),
                    LEFT to LEFT of card,
                    RIGHT to RIGHT of card
            )
        }

        // Only the bottom and sides are pinned here, so the legend strip's height comes from the
        // view itself.
        cardLegend {
            connect (
                    BOTTOM to BOTTOM of card,
                    LEFT to LEFT of card,
                    RIGHT to RIGHT of card
            )
        }

        // Top and bottom constraints center the label vertically between the legend top and the
        // vertical separator. It sits 24dp in from the legend's left edge.
        patologyText {
            connect (
                    TOP to TOP of cardLegend,
                    LEFT to LEFT of cardLegend margin layout.dip(24),
                    BOTTOM to TOP of separatorVertical
            )
        }

        // Each legend icon's right edge sits 5dp left of its label, keeping icon and text
        // together.
        patologyLegend {
            connect (
                    TOP to TOP of cardLegend,
                    RIGHT to LEFT of patologyText margin layout.dip(5),
                    BOTTOM to TOP of separatorVertical
            )
        }

        extraneousLegend {
            connect (
                    TOP to TOP of cardLegend,
                    RIGHT to LEFT of extraneousText margin layout.dip(5),
                    BOTTOM to TOP of separatorVertical
            )
        }

        // Constraints on both sides with a 15dp left margin center this label, offset slightly to
        // the right, making it the middle of the three pairs.
        extraneousText {
            connect (
                    TOP to TOP of cardLegend,
                    LEFT to LEFT of cardLegend margin layout.dip(15),
                    RIGHT to RIGHT of cardLegend,
                    BOTTOM to TOP of separatorVertical
            )
        }

        fineLegend {
            connect (
                    TOP to TOP of cardLegend,
                    RIGHT to LEFT of fineText margin layout.dip(5),
                    BOTTOM to TOP of separatorVertical
            )
        }

        // This label is pinned 5dp from the legend's right edge, closing the row.
        fineText {
            connect (
                    TOP to TOP of cardLegend,
                    RIGHT to RIGHT of cardLegend margin layout.dip(5),
                    BOTTOM to TOP of separatorVertical
            )
        }

        // The horizontal separator sits directly on top of the share button.
        separatorHorizontal {
            connect (
                    BOTTOM to TOP of buttonShare,
                    LEFT to LEFT of cardLegend,
                    RIGHT to RIGHT of cardLegend
            )
        }

        separatorVertical {
            connect (
                    TOP to BOTTOM of separatorHorizontal,
                    LEFT to LEFT of cardLegend,
                    RIGHT to RIGHT of cardLegend,
                    BOTTOM to BOTTOM of cardLegend
            )
        }

        // The share button spans the legend strip's width along its bottom edge.
        buttonShare {
            connect (
                    BOTTOM to BOTTOM of cardLegend,
                    RIGHT to RIGHT of cardLegend,
                    LEFT to LEFT of cardLegend
            )
        }
    }
}
