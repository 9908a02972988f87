/*
 * Builds the ConstraintSet that positions every view of a full diagnostic card. It implements
 * Function1, so an instance can be passed wherever a block taking a ConstraintSetBuilder is
 * expected. Inside invoke, each view block records edge connections to the parent (id 0), to the
 * card or to sibling views. Margins are converted from dp to pixels through layout.dip. The result
 * is a card hung below the parent top, two columns of five icon and text rows, and a legend strip
 * with separators and a share button pinned to the card's bottom.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.*
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip

/**
 * Holds only view references and no mutable state. Constraints are keyed by view id, so each view
 * passed in should be a child of layout and have an id.
 */
class DiagnosticCardFullLayout(
    private val layout: _ConstraintLayout,
    private val card: View,
    private val lungs: ImageView,
    private val delete: ImageView,
    private val close: ImageView,
    private val partLeft: TextView,
    private val imageLeft1: ImageView,
    private val imageLeft2: ImageView,
    private val imageLeft3: ImageView,
    private val imageLeft4: ImageView,
    private val imageLeft5: ImageView,
    private val textLeft1: TextView,
    private val textLeft2: TextView,
    private val textLeft3: TextView,
    private val textLeft4: TextView,
    private val textLeft5: TextView,
    private val partRight: TextView,
    private val imageRight1: ImageView,
    private val imageRight2: ImageView,
    private val imageRight3: ImageView,
    private val imageRight4: ImageView,
    private val imageRight5: ImageView,
    private val textRight1: TextView,
    private val textRight2: TextView,
    private val textRight3: TextView,
    private val textRight4: TextView,
    private val textRight5: TextView,
    private val cardLegend: View,
    private val patologyText: TextView,
    private val separatorVertical: View,
    private val patologyLegend: ImageView,
    private val extraneousLegend: ImageView,
    private val extraneousText: TextView,
    private val fineLegend: ImageView,
    private val fineText: TextView,
    private val separatorHorizontal: View,
    private val buttonShare: Button
) : Function1<ConstraintSetBuilder, Unit> {

  /**
   * The blocks only record connections, so their order does not matter. For example, patologyText
   * can refer to separatorVertical before that view's own block runs.
   */
  override fun invoke(builder: ConstraintSetBuilder) {

    with(builder) {

      // 0 is the parent id
      card {
        // The card spans the parent width minus 8dp on each side, and its height is the parent
        // height minus 196dp (180 top + 16 bottom). On a 640dp tall parent that leaves 444dp.
        connect(
            TOP to TOP of 0 margin layout.dip(180),
            LEFT to LEFT of 0 margin layout.dip(8),
            RIGHT to RIGHT of 0 margin layout.dip(8),
            BOTTOM to BOTTOM of 0 margin layout.dip(16))
      }

      lungs {
        // The top is tied to the parent rather than the card, so the image is placed within the
        // span from the parent top down to the card bottom. Horizontally it is centered on the
        // card.
        connect(
            TOP to TOP of 0,
            LEFT to LEFT of card,
            RIGHT to RIGHT of card,
            BOTTOM to BOTTOM of card
        )
        // Places the image at 30% of the free vertical space. With a 624dp span and a 200dp image,
        // it sits about 127dp below the parent top.
        verticalBias = 0.3f
      }

      delete {
        // Pins delete to the card's top-left corner, 16dp down and 24dp in. The close block
        // mirrors this at the top-right corner.
        connect(
            TOP to TOP of card margin layout.dip(16),
            LEFT to LEFT of card margin layout.dip(24))
      }

      close {
        connect(
            TOP to TOP of card margin layout.dip(16),
            RIGHT to RIGHT of card margin layout.dip(24))
      }

      partLeft {
        // Shares delete's 24dp left inset, so the left column lines up under the delete icon.
        connect(
            TOP to BOTTOM of delete margin layout.dip(34),
            LEFT to LEFT of card margin layout.dip(24))
      }

      imageLeft1 {
        // The first icon sits 12dp under the heading, and each following icon stacks 8dp below the
        // previous one. All of them align to the heading's left edge.
        connect(
            TOP to BOTTOM of partLeft margin layout.dip(12),
            LEFT to LEFT of partLeft)
      }

      imageLeft2 {
        connect(
            TOP to BOTTOM of imageLeft1 margin layout.dip(8),
            LEFT to LEFT of partLeft)
      }

      imageLeft3 {
        connect(
            TOP to BOTTOM of imageLeft2 margin layout.dip(8),
            LEFT to LEFT of partLeft)
      }

      imageLeft4 {
        connect(
            TOP to BOTTOM of imageLeft3 margin layout.dip(8),
            LEFT to LEFT of partLeft)
      }

      imageLeft5 {
        connect(
            TOP to BOTTOM of imageLeft4 margin layout.dip(8),
            LEFT to LEFT of partLeft)
      }

      textLeft1 {
        // Each label is top-aligned with its icon and placed 8dp to the icon's right. The other
        // rows repeat this on both sides.
        connect(
            TOP to TOP of imageLeft1,
            LEFT to RIGHT of imageLeft1 margin layout.dip(8)
        )
      }

      textLeft2 {
        connect(
            TOP to TOP of imageLeft2,
            LEFT to RIGHT of imageLeft2 margin layout.dip(8)
        )
      }

      textLeft3 {
        connect(
            TOP to TOP of imageLeft3,
            LEFT to RIGHT of imageLeft3 margin layout.dip(8)
        )
      }

      textLeft4 {
        connect(
            TOP to TOP of imageLeft4,
            LEFT to RIGHT of imageLeft4 margin layout.dip(8)
        )
      }

      textLeft5 {
        connect(
            TOP to TOP of imageLeft5,
            LEFT to RIGHT of imageLeft5 margin layout.dip(8)
        )
      }

      partRight {
        // Anchored only by its right edge, 92dp in from the card's right. A wider heading text
        // therefore shifts the whole right column leftward, because its icons align to partRight's
        // left.
        connect(
            TOP to TOP of partLeft,
            RIGHT to RIGHT of card margin layout.dip(92))
      }

      imageRight1 {
        connect(
            TOP to BOTTOM of partLeft margin layout.dip(12),
            LEFT to LEFT of partRight
        )
      }

      imageRight2 {
        connect(
            TOP to BOTTOM of imageRight1 margin layout.dip(8),
            LEFT to LEFT of partRight
        )
      }

      imageRight3 {
        connect(
            TOP to BOTTOM of imageRight2 margin layout.dip(8),
            LEFT to LEFT of partRight
        )
      }

      imageRight4 {
        connect(
            TOP to BOTTOM of imageRight3 margin layout.dip(8),
            LEFT to LEFT of partRight
        )
      }

      imageRight5 {
        connect(
            TOP to BOTTOM of imageRight4 margin layout.dip(8),
            LEFT to LEFT of partRight
        )
      }

      textRight1 {
        connect(
            TOP to TOP of imageRight1,
            LEFT to RIGHT of imageRight1 margin layout.dip(8)
        )
      }

      textRight2 {
        connect(
            TOP to TOP of imageRight2,
            LEFT to RIGHT of imageRight2 margin layout.dip(8)
        )
      }

      textRight3 {
        connect(
            TOP to TOP of imageRight3,
            LEFT to RIGHT of imageRight3 margin layout.dip(8)
        )
      }

      textRight4 {
        connect(
            TOP to TOP of imageRight4,
            LEFT to RIGHT of imageRight4 margin layout.dip(8)
        )
      }

      textRight5 {
        connect(
            TOP to TOP of imageRight5,
            LEFT to RIGHT of imageRight5 margin layout.dip(8)
        )
      }

      cardLegend {
        // Has no top constraint, so the legend strip takes its own height and rests on the card
        // bottom across its full width.
        connect(
            BOTTOM to BOTTOM of card,
            LEFT to LEFT of card,
            RIGHT to RIGHT of card
        )
      }

      patologyText {
        // The legend items are centered vertically in the band between cardLegend's top and
        // separatorVertical's top. This label is held 24dp from the strip's left edge.
        connect(

            TOP to TOP of cardLegend,
            LEFT to LEFT of cardLegend margin layout.dip(24),
            BOTTOM to TOP of separatorVertical
        )
      }

      patologyLegend {
        // Only a right edge is set, so the icon hangs immediately left of its label. The same
        // holds for extraneousLegend and fineLegend.
        connect(
            TOP to TOP of cardLegend,
            RIGHT to LEFT of patologyText,
            BOTTOM to TOP of separatorVertical
        )
      }

      extraneousLegend {
        connect(
            TOP to TOP of cardLegend,
            RIGHT to LEFT of extraneousText,
            BOTTOM to TOP of separatorVertical
        )
      }

      extraneousText {
        // Both horizontal edges are set, so this label is centered in the strip.
        connect(
            TOP to TOP of cardLegend,
            LEFT to LEFT of cardLegend,
            RIGHT to RIGHT of cardLegend,
            BOTTOM to TOP of separatorVertical
        )
      }

      fineLegend {
        connect(
            TOP to TOP of cardLegend,
            RIGHT to LEFT of fineText,
            BOTTOM to TOP of separatorVertical
        )
      }

      fineText {
        // Mirrors patologyText's inset on the strip's right side.
        connect(
            TOP to TOP of cardLegend,
            RIGHT to RIGHT of cardLegend margin layout.dip(24),
            BOTTOM to TOP of separatorVertical
        )
      }

      separatorHorizontal {
        // Sits directly on top of the share button, spanning the legend width.
        connect(
            BOTTOM to TOP of buttonShare,
            LEFT to LEFT of cardLegend,
            RIGHT to RIGHT of cardLegend
        )
      }

      separatorVertical {
        // Fills the band from the horizontal separator down to the legend bottom. Its top edge is
        // the lower bound for the legend row above it.
        connect(
            TOP to BOTTOM of separatorHorizontal,
            LEFT to LEFT of cardLegend,
            RIGHT to RIGHT of cardLegend,
            BOTTOM to BOTTOM of cardLegend
        )
      }

      buttonShare {
        // The button is centered horizontally on the legend's bottom edge.
        connect(
            BOTTOM to BOTTOM of cardLegend,
            RIGHT to RIGHT of cardLegend,
            LEFT to LEFT of cardLegend
        )
      }
    }
  }
}
