/*
 * Builds the full-screen diagnostic card in code with Anko: a lungs image in the centre, two
 * mirrored columns of region labels each paired with an icon, a legend bar, and a share button at
 * the bottom. createView first creates every child inside one ConstraintLayout, keeping each in a
 * local lateinit variable. It then applies a single constraint set that places them all relative
 * to the parent and to each other. Views that other code looks up get fixed R.id ids, and the rest
 * get generated ones. The only behaviour attached here is the share button's click listener.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.support.constraint.ConstraintSet.PARENT_ID
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.utils.setDrawableLeft
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.button
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.END
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.START
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout.applyConstraintSet
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

/**
 * Builds the full diagnostic card screen in code. It keeps the fragment so the share button can
 * call back into it.
 */
internal class FullLayout(
      val fragment: DiagnosticCardFragment
) : AnkoComponent<DiagnosticCardFragment> {

    /**
     * with(ui) makes the AnkoContext the receiver, so the view builders inside add to it, and the
     * constraintLayout built below is returned as the root view.
     */
    override fun createView(ui: AnkoContext<DiagnosticCardFragment>) = with(ui) {
        // Children are added in the order written, which is also their drawing order among views
        // of equal elevation.
        constraintLayout {
            // Declared up front because the constraint block below refers to every view. Each one
            // must be assigned before applyConstraintSet runs, or reading it throws
            // UninitializedPropertyAccessException.
            lateinit var background:View
            lateinit var lungs: ImageView
            lateinit var delete: ImageView
            lateinit var close: ImageView
            lateinit var leftSide:TextView
            lateinit var left1: ImageView
            lateinit var left2: ImageView
            lateinit var left3: ImageView
            lateinit var left4: ImageView
            lateinit var left5: ImageView
            lateinit var leftChest:TextView
            lateinit var leftSideWord:TextView
            lateinit var leftBackUp:TextView
            lateinit var leftBackMiddle:TextView
            lateinit var leftBackBottom:TextView
            lateinit var rightSide:TextView
            lateinit var right1: ImageView
            lateinit var right2: ImageView
            lateinit var right3: ImageView
            lateinit var right4: ImageView
            lateinit var right5: ImageView
            lateinit var rightChest:TextView
            lateinit var rightSideWord:TextView
            lateinit var rightBackUp:TextView
            lateinit var rightBackMiddle:TextView
            lateinit var rightBackBottom:TextView
            lateinit var diagBar:View
            lateinit var verticalDivider:View
            lateinit var redOval:ImageView
            lateinit var pathologicalNoises:TextView
            lateinit var pathologicalOval:ImageView
            lateinit var extraneousNoises:TextView
            lateinit var noPathologicalOval:ImageView
            lateinit var noPathologicalNoises:TextView
            lateinit var horizontalDivider:View

            // The only view also used outside applyConstraintSet, for its click listener.
            lateinit var share: Button

            // Added first, so with zero elevation it draws beneath every later child. Being
            // clickable, it takes touches that land on empty areas, so they never reach views
            // behind this layout.
            background = view {
                // ConstraintSet links views by id. A view left with NO_ID cannot be constrained
                // separately, so each view without a fixed resource id gets a unique generated
                // one.
                id = View.generateViewId()
                // Context.getDrawable(Int) exists from API 21. On a color resource it gives a flat
                // ColorDrawable that fills the view.
                setBackground(context.getDrawable(R.color.gray_bg))
                isClickable = true
            }.lparams(matchConstraint, matchConstraint)

            // Fixed 100 dp square, centred by the four parent constraints below. Both icon columns
            // are measured from its edges, so resizing it moves the icons too.
            lungs = imageView {
                // Fixed resource ids, unlike the generated ones, can be looked up with
                // findViewById through R.id.
                id = R.id.lungs
                // The green image is the only one this builder sets; nothing here swaps it.
                imageResource = R.drawable.lungs_green
            }.lparams(dip(100), dip(100))

            // No lparams, so the size comes from the drawable at the default wrap_content.
            delete = imageView {
                // Neither delete nor close gets a click listener in this builder, unlike share.
                id = R.id.diag_delete
                imageResource = R.drawable.delete
            }

            close = imageView {
                id = R.id.diag_close
                imageResource = R.drawable.close_button
            }

            // Top of the left column. Each row label below hangs 16 under the one before it and
            // lines up with this view's start edge, so moving this label moves the whole column.
            leftSide = textView(context.getString(R.string.left_side)) {
                id = View.generateViewId()
                // Text sizes are in sp. All ten region labels and both headers use 12.
                textSize = 12f
                // Column headers use textBlack; the row labels under them use transparent_text.
                textColorResource = R.color.textBlack
            }

            // One 24 dp icon per row label. In the constraint block, each is centred vertically on
            // its label and placed 22 to the start side of the lungs image.
            left1 = imageView {
                // No image is set here. The constraint set pairs image_left1 with leftChest, and
                // so on down to image_left5 with leftBackBottom.
                id = R.id.image_left1
            }.lparams(dip(24), dip(24))

            left2 = imageView {
                id = R.id.image_left2
            }.lparams(dip(24), dip(24))

            left3 = imageView {
                id = R.id.image_left3
            }.lparams(dip(24), dip(24))

            left4 = imageView {
                id = R.id.image_left4
            }.lparams(dip(24), dip(24))

            left5 = imageView {
                id = R.id.image_left5
            }.lparams(dip(24), dip(24))

            // Five row labels follow: chest, side, back up, back middle, back bottom. Their chain
            // of TOP links in the constraint set, not the order they are added, fixes that
            // top-to-bottom order.
            leftChest = textView(context.getString(R.string.chest)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            leftSideWord = textView(context.getString(R.string.side)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            leftBackUp = textView(context.getString(R.string.back_up)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            leftBackMiddle = textView(context.getString(R.string.back_middle)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            leftBackBottom = textView(context.getString(R.string.back_bottom)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            // Mirror of the left column. Labels line up with this view's end edge, and icons sit
            // 22 past the lungs' end edge.
            rightSide = textView(context.getString(R.string.right_side)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.textBlack
                // The only column header with an elevation; leftSide has none, so the two headers
                // draw at different layers.
                elevation = Constants.VIEW_LAYER_2
            }

            right1 = imageView {
                // Mirrors the left icons: image_right1 pairs with rightChest, down to image_right5
                // with rightBackBottom.
                id = R.id.image_right1
            }.lparams(dip(24), dip(24))

            right2 = imageView {
                id = R.id.image_right2
            }.lparams(dip(24), dip(24))

            right3 = imageView {
                id = R.id.image_right3
            }.lparams(dip(24), dip(24))

            right4 = imageView {
                id = R.id.image_right4
            }.lparams(dip(24), dip(24))

            right5 = imageView {
                id = R.id.image_right5
            }.lparams(dip(24), dip(24))

            // Same strings as the left column, so both sides list the same five regions.
            rightChest = textView(context.getString(R.string.chest)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            rightSideWord = textView(context.getString(R.string.side)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            rightBackUp = textView(context.getString(R.string.back_up)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            rightBackMiddle = textView(context.getString(R.string.back_middle)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            rightBackBottom = textView(context.getString(R.string.back_bottom)) {
                id = View.generateViewId()
                textSize = 12f
                textColorResource = R.color.transparent_text
            }

            // Legend strip, 90 dp tall. It has to hold three legend rows: ovals 12 dp each, with a
            // 16 top margin and 12 gaps.
            diagBar = view {
                id = View.generateViewId()
                // White strip against the gray_bg background, which sets the legend apart from the
                // card.
                setBackground(context.getDrawable(R.color.white))
            }.lparams(matchConstraint, dip(90))

            // Legend items use elevation 10, so they draw above the bar (0) and the dividers (1)
            // whatever their child order.
            redOval = imageView {
                id = View.generateViewId()
                imageResource = R.drawable.oval_red
                elevation = Constants.VIEW_LAYER_2
            }.lparams(dip(12), dip(12))

            pathologicalNoises = textView {
                id = View.generateViewId()
                elevation = Constants.VIEW_LAYER_2
                // 6 sp is half the 12 sp of the region labels.
                textSize = 6f
                // No text color is set, so the legend text keeps the TextView default, unlike the
                // labels above.
                setText(R.string.pathological_noises)
            }

            pathologicalOval = imageView {
                id = View.generateViewId()
                // Plain oval marker for the second legend row, beside the extraneous noises text.
                imageResource = R.drawable.oval
                elevation = Constants.VIEW_LAYER_2
            }.lparams(dip(12), dip(12))

            extraneousNoises = textView {
                id = View.generateViewId()
                elevation = Constants.VIEW_LAYER_2
                textSize = 6f
                setText(R.string.extraneous_noises)
            }

            // No lparams, unlike the other two ovals, so it takes the drawable's own size rather
            // than 12 dp.
            noPathologicalOval = imageView {
                id = View.generateViewId()
                imageResource = R.drawable.oval_green
                elevation = Constants.VIEW_LAYER_2
            }

            noPathologicalNoises = textView {
                id = View.generateViewId()
                elevation = Constants.VIEW_LAYER_2
                textSize = 6f
                setText(R.string.no_pathological_noises)
            }

            // Sits between the legend bar and the share button. Elevation 1 draws it over the bar.
            horizontalDivider = view {
                id = View.generateViewId()
                setBackground(context.getDrawable(R.color.gray_bg))
                elevation = 1f
            }.lparams(matchConstraint, dip(1))

            // matchConstraint height plus top and bottom links to diagBar make it exactly as tall
            // as the bar, 90 dp. The start and end links to the parent centre it horizontally.
            verticalDivider = view {
                id = View.generateViewId()
                setBackground(context.getDrawable(R.color.gray_bg))
                elevation = 1f
            }.lparams(dip(1), matchConstraint)

            share = button(context.getString(R.string.share)) {
                id = View.generateViewId()
                elevation = 1f
                textColorResource = R.color.button_text
                textSize = 12f
                setBackground(context.getDrawable(R.color.white))
                // Compound drawables are drawn inside the padding. The 100 dp side padding pulls
                // the icon in from the edge toward the text. On a 360 dp wide screen that leaves
                // 160 dp for icon and text together.
                setDrawableLeft(context.getDrawable(R.drawable.share))
                setPadding(dip(100), 0, dip(100), 0)
            }.lparams(matchConstraint, dip(40))

            // Each tap shares the recordings through the fragment given to the constructor.
            share.setOnClickListener(FullLayoutShareListener(this@FullLayout))

            // Runs after all children exist, because the set is applied to current children by id.
            applyConstraintSet {
                // matchConstraint (0 dp) in both directions plus links to all four parent sides
                // make this view fill the layout. With a link missing on either axis, it would
                // shrink to zero on that axis.
                background {
                    connect(
                            TOP to TOP of PARENT_ID,
                            BOTTOM to BOTTOM of PARENT_ID,
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                // Linking opposite sides to the parent centres the image both ways.
                lungs {
                    connect(
                            TOP to TOP of PARENT_ID,
                            BOTTOM to BOTTOM of PARENT_ID,
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                delete {
                    // START and END follow layout direction, so in a right-to-left layout this
                    // corner and everything tied to END moves to the left side.
                    connect(
                            TOP to TOP of PARENT_ID margin 16,
                            END to END of PARENT_ID margin 16
                    )
                }
                // Stacked under delete. Both side columns start below this button, so its position
                // sets where the columns begin.
                close {
                    // Ends 16 from the parent end, like delete, so the two buttons share an end
                    // edge whatever their widths.
                    connect(
                            TOP to BOTTOM of delete margin 8,
                            END to END of PARENT_ID margin 16
                    )
                }
                leftSide {
                    // The right header uses the same TOP link, so both headers start at the same
                    // height, 16 below close.
                    connect(
                            TOP to BOTTOM of close margin 16,
                            START to START of PARENT_ID margin 16
                    )
                }
                leftChest {
                    // Only START is linked, so each label is as wide as its text and extends
                    // toward the end side as the text grows.
                    connect(
                            TOP to BOTTOM of leftSide margin 16,
                            START to START of leftSide
                    )
                }
                leftSideWord {
                    // From one label top to the next is the label's own text height plus 16 dp, so
                    // a larger text size spreads the whole column.
                    connect(
                            TOP to BOTTOM of leftChest margin 16,
                            START to START of leftSide
                    )
                }
                leftBackUp {
                    connect(
                            TOP to BOTTOM of leftSideWord margin 16,
                            START to START of leftSide
                    )
                }
                leftBackMiddle {
                    connect(
                            TOP to BOTTOM of leftBackUp margin 16,
                            START to START of leftSide
                    )
                }
                leftBackBottom {
                    // Nothing is linked below the last row, so the column never stretches to fill
                    // space.
                    connect(
                            TOP to BOTTOM of leftBackMiddle margin 16,
                            START to START of leftSide
                    )
                }
                // The top and bottom links to the row label centre the 24 dp icon on that text
                // line. The end link keeps all five left icons in one column beside the lungs.
                left1 {
                    // Worked example on a 360 dp wide layout: the 100 dp lungs image starts at 130
                    // dp, so a left icon ends at 108 dp and, being 24 wide, starts at 84.
                    connect(
                            TOP to TOP of leftChest,
                            BOTTOM to BOTTOM of leftChest,
                            END to START of lungs margin 22
                    )
                }
                left2 {
                    connect(
                            TOP to TOP of leftSideWord,
                            BOTTOM to BOTTOM of leftSideWord,
                            END to START of lungs margin 22
                    )
                }
                left3 {
                    connect(
                            TOP to TOP of leftBackUp,
                            BOTTOM to BOTTOM of leftBackUp,
                            END to START of lungs margin 22
                    )
                }
                left4 {
                    connect(
                            TOP to TOP of leftBackMiddle,
                            BOTTOM to BOTTOM of leftBackMiddle,
                            END to START of lungs margin 22
                    )
                }
                left5 {
                    connect(
                            TOP to TOP of leftBackBottom,
                            BOTTOM to BOTTOM of leftBackBottom,
                            END to START of lungs margin 22
                    )
                }
                rightSide {
                    // Mirrors leftSide's START link. In a left-to-right layout this header's right
                    // edge sits 16 dp from the screen edge.
                    connect(
                            TOP to BOTTOM of close margin 16,
                            END to END of PARENT_ID margin 16
                    )
                }
                rightChest {
                    // END to END of rightSide right-aligns every label under the header, so longer
                    // text grows toward the start side.
                    connect(
                            TOP to BOTTOM of rightSide margin 16,
                            END to END of rightSide
                    )
                }
                rightSideWord {
                    connect(
                            TOP to BOTTOM of rightChest margin 16,
                            END to END of rightSide
                    )
                }
                rightBackUp {
                    connect(
                            TOP to BOTTOM of rightSideWord margin 16,
                            END to END of rightSide
                    )
                }
                rightBackMiddle {
                    connect(
                            TOP to BOTTOM of rightBackUp margin 16,
                            END to END of rightSide
                    )
                }
                rightBackBottom {
                    connect(
                            TOP to BOTTOM of rightBackMiddle margin 16,
                            END to END of rightSide
                    )
                }
                // Same as the left icons, but tied to the lungs' end edge, so both columns stay
                // the same distance from the image.
                right1 {
                    // On the same 360 dp layout the lungs end at 230 dp, so a right icon spans 252
                    // to 276, the mirror of 84 to 108 on the left.
                    connect(
                            TOP to TOP of rightChest,
                            BOTTOM to BOTTOM of rightChest,
                            START to END of lungs margin 22
                    )
                }
                right2 {
                    connect(
                            TOP to TOP of rightSideWord,
                            BOTTOM to BOTTOM of rightSideWord,
                            START to END of lungs margin 22
                    )
                }
                right3 {
                    connect(
                            TOP to TOP of rightBackUp,
                            BOTTOM to BOTTOM of rightBackUp,
                            START to END of lungs margin 22
                    )
                }
                right4 {
                    connect(
                            TOP to TOP of rightBackMiddle,
                            BOTTOM to BOTTOM of rightBackMiddle,
                            START to END of lungs margin 22
                    )
                }
                right5 {
                    connect(
                            TOP to TOP of rightBackBottom,
                            BOTTOM to BOTTOM of rightBackBottom,
                            START to END of lungs margin 22
                    )
                }
                // The bottom stack is built upward from here: share sits on the parent bottom, the
                // divider sits on share, and the bar sits on the divider. Changing share's 40 dp
                // height moves everything above it.
                share {
                    // There is no TOP link, so the fixed 40 dp height rests on the parent bottom,
                    // while matchConstraint width with both side links spans the full width.
                    connect(
                            BOTTOM to BOTTOM of PARENT_ID,
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                horizontalDivider {
                    // Sits directly on share with no gap, as a 1 dp line.
                    connect(
                            BOTTOM to TOP of share,
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                // Only its bottom is linked, so its 90 dp height decides how far up the bar
                // reaches.
                diagBar {
                    // Measured up from the parent bottom: share covers 0 to 40 dp, the divider 40
                    // to 41, and the bar 41 to 131.
                    connect(
                            BOTTOM to TOP of horizontalDivider,
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                verticalDivider {
                    // Splits the bar into start and end halves. The legend rows begin in the start
                    // half, 16 from the bar's start edge.
                    connect(
                            TOP to TOP of diagBar,
                            BOTTOM to BOTTOM of diagBar,
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                // Anchors the whole legend. The other ovals line up with this one's start edge,
                // and each row sits 12 below the oval above it.
                redOval {
                    // Worked from the bar top: row one spans 16 to 28 dp and row two 40 to 52. Row
                    // three starts at 64, which leaves 26 dp of the 90 for the third oval's
                    // drawable height.
                    connect(
                            TOP to TOP of diagBar margin 16,
                            START to START of diagBar margin 16
                    )
                }
                // Centred vertically on its oval by the top and bottom links, so the 6 sp text
                // lines up with the 12 dp marker.
                pathologicalNoises {
                    connect(
                            TOP to TOP of redOval,
                            BOTTOM to BOTTOM of redOval,
                            START to END of redOval margin 8
                    )
                }
                pathologicalOval {
                    connect(
                            TOP to BOTTOM of redOval margin 12,
                            START to START of redOval
                    )
                }
                extraneousNoises {
                    connect(
                            TOP to TOP of pathologicalOval,
                            BOTTOM to BOTTOM of pathologicalOval,
                            START to END of pathologicalOval margin 8
                    )
                }
                // Lines up with redOval's start edge, not pathologicalOval's. The two are the
                // same, because pathologicalOval is itself aligned to redOval.
                noPathologicalOval {
                    connect(
                            TOP to BOTTOM of pathologicalOval margin 12,
                            START to START of redOval
                    )
                }
                noPathologicalNoises {
                    // The centre line follows noPathologicalOval, whose height comes from its
                    // drawable, so resizing that drawable moves this text up or down.
                    connect(
                            TOP to TOP of noPathologicalOval,
                            BOTTOM to BOTTOM of noPathologicalOval,
                            START to END of noPathologicalOval margin 8
                    )
                }
            }
        }
    }
}
