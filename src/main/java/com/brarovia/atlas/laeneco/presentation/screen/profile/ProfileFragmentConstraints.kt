/*
 * Builds the ConstraintLayout rules for the profile screen: a header row with the user icon,
 * avatar and name, a status line under the name, a card list, and two cards that each hold a
 * rectangle with a centred icon and two stacked texts. An instance is a function of
 * ConstraintSetBuilder, so it can be passed wherever Anko expects a constraint-set block. Each
 * invoke call reads views from its constructor arguments and from the fragment's properties, so
 * the fragment's views must already be set when it runs. Every margin is given in dip and
 * converted through the layout's context.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.LEFT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.RIGHT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip

/**
 * Keeps references to the views it positions. As a Function1, the single invoke call does all the
 * work and returns nothing.
 */
class ProfileFragmentConstraints(private val layout: _ConstraintLayout,
                                 private val avatar: ImageView,
                                 private val statusOval: ImageView,
                                 private val expressRectangle: ImageView,
                                 private val expressIcon: ImageView,
                                 private val expressTextOne: TextView,
                                 private val expressTextTwo: TextView,
                                 private val fullRectangle: ImageView,
                                 private val fullIcon: ImageView,
                                 private val fullTextOne: TextView,
                                 private val fullTextTwo: TextView,
                                 private val fragment: ProfileFragment

)
    : Function1<ConstraintSetBuilder, Unit> {
    override fun invoke(builder: ConstraintSetBuilder) {
        // Inside with(builder), writing a view followed by a block scopes each connect call to
        // that view.
        with(builder) {
            (fragment.userIcon) {
                // A target of 0 means the parent, so the user icon is pinned 24dp from the
                // parent's top and left edges.
                connect(
                        TOP to TOP of 0 margin
                                layout.context.dip(24),
                        LEFT to LEFT of 0 margin
                                layout.context.dip(24)
                )
            }
            (avatar) {
                // 2 = packed chain
                horizontalChainStyle = 2
                // The avatar's right edge targets the name's left edge, and the name's left edge
                // targets the avatar's right edge. This makes a two-way horizontal chain headed by
                // the avatar. The chain style is set on the head, and packing keeps the avatar and
                // name side by side, 8dp after the icon.
                connect(
                        TOP to TOP of fragment.userIcon,
                        LEFT to RIGHT of fragment.userIcon margin
                                layout.context.dip(8),
                        RIGHT to LEFT of fragment.nameTextView
                )
            }
            (fragment.nameTextView) {
                // The right side is held 16dp from the parent, which closes the chain that the
                // avatar starts.
                connect(
                        TOP to TOP of fragment.userIcon,
                        LEFT to RIGHT of avatar margin
                                layout.context.dip(8),
                        RIGHT to RIGHT of 0 margin
                                layout.context.dip(16)
                )
            }
            (statusOval) {
                // The oval sits directly under the name and lines up with its left edge.
                connect(
                        TOP to BOTTOM of fragment.nameTextView,
                        LEFT to LEFT of fragment.nameTextView
                )
            }
            (fragment.statusText) {
                // Shares the oval's top and sits 8dp to its right, so the oval marks the start of
                // the status line.
                connect(
                        TOP to BOTTOM of fragment.nameTextView,
                        LEFT to RIGHT of statusOval margin
                                layout.context.dip(8)
                )
            }
            (fragment.cardRecycler) {
                // Sits 12dp below the avatar. Both sides target the parent, so the list is centred
                // horizontally.
                connect(
                        TOP to BOTTOM of avatar margin
                                layout.context.dip(12),
                        LEFT to LEFT of 0,
                        RIGHT to RIGHT of 0
                )
            }
            (fragment.cardExpress) {
                // Placed 128dp below the status text, not below the card list, so the list's
                // height does not move this card.
                connect(
                        TOP to BOTTOM of fragment.statusText margin
                                layout.context.dip(128),
                        LEFT to LEFT of 0 margin
                                layout.context.dip(16),
                        RIGHT to RIGHT of 0 margin
                                layout.context.dip(16)
                )
            }
            (expressRectangle) {
                // The top and bottom both target the card, which centres the rectangle vertically,
                // 24dp in from the card's left edge.
                connect(
                        TOP to TOP of fragment.cardExpress,
                        LEFT to LEFT of fragment.cardExpress margin
                                layout.context.dip(24),
                        BOTTOM to BOTTOM of fragment.cardExpress
                )
            }
            (expressIcon) {
                // All four sides target the rectangle, which centres the icon over it.
                connect(
                        TOP to TOP of expressRectangle,
                        LEFT to LEFT of expressRectangle,
                        RIGHT to RIGHT of expressRectangle,
                        BOTTOM to BOTTOM of expressRectangle
                )
            }
            (expressTextOne) {
                // Measured from the card's top, 18dp down and 32dp right of the rectangle.
                connect(
                        TOP to TOP of fragment.cardExpress margin
                                layout.context.dip(18),
                        LEFT to RIGHT of expressRectangle margin
                                layout.context.dip(32)
                )
            }
            (expressTextTwo) {
                // Stacks directly under the first text, left edges aligned.
                connect(
                        TOP to BOTTOM of expressTextOne,
                        LEFT to LEFT of expressTextOne
                )
            }
            (fragment.cardFull) {
                // Placed 24dp below the express card, with the same 16dp side margins.
                connect(
                        TOP to BOTTOM of fragment.cardExpress margin
                                layout.context.dip(24),
                        LEFT to LEFT of 0 margin
                                layout.context.dip(16),
                        RIGHT to RIGHT of 0 margin
                                layout.context.dip(16)
                )
            }
            (fullRectangle) {
                // Follows the express rectangle's pattern, centred vertically in the full card.
                connect(
                        TOP to TOP of fragment.cardFull,
                        LEFT to LEFT of fragment.cardFull margin
                                layout.context.dip(24),
                        BOTTOM to BOTTOM of fragment.cardFull
                )
            }
            (fullIcon) {
                // Centred over the full rectangle in the same way as the express icon.
                connect(
                        TOP to TOP of fullRectangle,
                        LEFT to LEFT of fullRectangle,
                        RIGHT to RIGHT of fullRectangle,
                        BOTTOM to BOTTOM of fullRectangle
                )
            }
            (fullTextOne) {
                // Uses the same 18dp and 32dp offsets as the express card's first text.
                connect(
                        TOP to TOP of fragment.cardFull margin
                                layout.context.dip(18),
                        LEFT to RIGHT of fullRectangle margin
                                layout.context.dip(32)
                )
            }
            (fullTextTwo) {
                // Sits under the first full text, left-aligned with it.
                connect(
                        TOP to BOTTOM of fullTextOne,
                        LEFT to LEFT of fullTextOne
                )
            }
        }
    }
}
