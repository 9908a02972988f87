/*
 * Builds the express diagnostic card in code. A ConstraintLayout is created from the AnkoContext,
 * and each child view is created, given an id and added to it. One ExpressCardConstraints object
 * then receives every child and positions them through applyConstraintSet, after which the
 * finished layout is attached to the receiver. The delete and close images are handed to the
 * fragment. The share button calls back into the fragment through ExpressLayoutShareListener,
 * which reaches it via this action's fragment property.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.utils.setDrawableLeft
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.constraint.layout.applyConstraintSet
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textColorResource

// Builds the express diagnostic card view hierarchy.
internal class ExpressLayoutAction(val fragment: DiagnosticCardFragment) : (AnkoContext<Fragment>) -> Unit {

    /**
     * Creation order also sets drawing order among children of equal elevation, since a ViewGroup
     * draws later children on top of earlier ones.
     */
    override fun invoke(receiver: AnkoContext<Fragment>) {
        // With theme 0, Anko uses the receiver's context without a theme wrapper; every child
        // below repeats this with the layout's context.
        val layout = _ConstraintLayout(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(receiver), 0))

        val background = View(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        // A generated id gives a view that has no resource id a unique handle, which a constraint
        // set needs in order to refer to it.
        background.id = View.generateViewId()
        background.background = background.context.getDrawable(R.color.gray_bg)
        // Being clickable, this full-size background consumes taps on empty parts of the card
        // instead of letting them reach views beneath it.
        background.isClickable = true
        AnkoInternals.addView(layout, background)
        // Params are set after addView and replace the defaults assigned on adding;
        // matchConstraint is a zero size, so width and height come from the constraints.
        background.layoutParams = ConstraintLayout.LayoutParams(layout.matchConstraint, layout.matchConstraint)

        val lungs = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        // A resource id, unlike a generated one, lets code outside this builder look the view up.
        lungs.id = R.id.lungs
        lungs.elevation = Constants.VIEW_LAYER_3
        AnkoInternals.addView(layout, lungs)
        // dip converts dp to pixels for the screen density, e.g. 100 dp becomes 200 px at density
        // 2.0.
        lungs.layoutParams = ConstraintLayout.LayoutParams(layout.context.dip(100), layout.context.dip(100))

        val delete = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        delete.id = R.id.diag_delete
        delete.setImageResource(R.drawable.delete)
        AnkoInternals.addView(layout, delete)
        // The fragment keeps this reference; delete and close get no explicit layoutParams, so
        // they keep the defaults set when they were added.
        fragment.delete = delete

        val close = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        close.id = R.id.diag_close
        close.setImageResource(R.drawable.close_button)
        AnkoInternals.addView(layout, close)
        fragment.close = close

        val chestText = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        chestText.id = View.generateViewId()
        // setTextSize with a plain float uses sp, so this text scales with the user's font size
        // setting.
        chestText.textSize = 17.0f
        chestText.textColorResource = R.color.textBlack
        chestText.text = layout.context.getString(R.string.chest)
        AnkoInternals.addView(layout, chestText)

        val resultSound = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        resultSound.id = R.id.result_sound
        AnkoInternals.addView(layout, resultSound)
        resultSound.layoutParams = ConstraintLayout.LayoutParams(layout.context.dip(60), layout.context.dip(60))

        val sideText = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        sideText.id = View.generateViewId()
        sideText.textSize = 12.0f
        sideText.textColorResource = R.color.transparent_text
        sideText.text = layout.context.getString(R.string.side)
        AnkoInternals.addView(layout, sideText)

        val legendBackground = View(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        legendBackground.id = View.generateViewId()
        legendBackground.background = legendBackground.context.getDrawable(R.color.white)
        legendBackground.elevation = 1.0f
        AnkoInternals.addView(layout, legendBackground)
        // A white strip 90 dp tall sits behind the legend, spanning the width its constraints give
        // it; elevation 1 lifts it above the gray background at elevation 0.
        legendBackground.layoutParams = ConstraintLayout.LayoutParams(layout.matchConstraint, layout.context.dip(90))

        // The legend pairs each oval image with a label: the red oval with pathological noises,
        // the plain oval with extraneous noises, and the green oval with no pathological noises.
        val pathImg = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        pathImg.id = View.generateViewId()
        pathImg.elevation = Constants.VIEW_LAYER_2
        pathImg.setImageResource(R.drawable.oval_red)
        AnkoInternals.addView(layout, pathImg)

        val pathText = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        pathText.id = View.generateViewId()
        pathText.elevation = Constants.VIEW_LAYER_2
        pathText.textSize = 8.0f
        pathText.setText(R.string.pathological_noises)
        AnkoInternals.addView(layout, pathText)

        val extraneousImg = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        extraneousImg.id = View.generateViewId()
        extraneousImg.elevation = Constants.VIEW_LAYER_2
        extraneousImg.setImageResource(R.drawable.oval)
        AnkoInternals.addView(layout, extraneousImg)

        val extraneousText = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        extraneousText.id = View.generateViewId()
        extraneousText.elevation = Constants.VIEW_LAYER_2
        extraneousText.textSize = 8.0f
        extraneousText.setText(R.string.extraneous_noises)
        AnkoInternals.addView(layout, extraneousText)

        val noPathImg = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        noPathImg.id = View.generateViewId()
        noPathImg.elevation = Constants.VIEW_LAYER_2
        noPathImg.setImageResource(R.drawable.oval_green)
        AnkoInternals.addView(layout, noPathImg)

        val noPathText = TextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        noPathText.id = View.generateViewId()
        noPathText.elevation = Constants.VIEW_LAYER_2
        noPathText.textSize = 8.0f
        noPathText.setText(R.string.no_pathological_noises)
        AnkoInternals.addView(layout, noPathText)

        val border1 = View(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        border1.id = View.generateViewId()
        border1.background = border1.context.getDrawable(R.color.gray_bg)
        border1.elevation = 1.0f
        AnkoInternals.addView(layout, border1)
        // One dp tall with its width from the constraints, this is a horizontal divider; border2
        // is the vertical counterpart, 1 dp wide.
        border1.layoutParams = ConstraintLayout.LayoutParams(layout.matchConstraint, layout.context.dip(1))

        val border2 = View(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        border2.id = View.generateViewId()
        border2.background = border2.context.getDrawable(R.color.gray_bg)
        border2.elevation = 1.0f
        AnkoInternals.addView(layout, border2)
        border2.layoutParams = ConstraintLayout.LayoutParams(layout.context.dip(1), layout.matchConstraint)

        val button = Button(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(layout), 0))
        button.id = View.generateViewId()
        button.elevation = 1.0f
        button.textColorResource = R.color.button_text
        button.textSize = 12.0f
        button.background = button.context.getDrawable(R.color.white)
        button.setDrawableLeft(button.context.getDrawable(R.drawable.share))
        // 100 dp of side padding pushes the left drawable and the text in from the edges; the two
        // paddings alone take 200 dp of the button's width.
        button.setPadding(button.context.dip(100), 0, button.context.dip(100), 0)
        button.text = layout.context.getString(R.string.share)
        AnkoInternals.addView(layout, button)
        button.layoutParams = ConstraintLayout.LayoutParams(layout.matchConstraint, layout.context.dip(40))
        // The listener holds this action and reaches the fragment through it to call
        // shareExpressDiag.
        button.setOnClickListener(ExpressLayoutShareListener(this))

        // Arguments are positional and many share a type, so a swap still compiles but places
        // views wrongly; the order must follow the ExpressCardConstraints parameter list, not the
        // creation order above.
        layout.applyConstraintSet(ExpressCardConstraints(layout, background, lungs, chestText, resultSound, sideText,
                legendBackground, pathText, border2, pathImg, extraneousImg, extraneousText, noPathImg, noPathText,
                border1, button, delete, close))
        // Attaching the layout to the receiver is the last step, done only after the constraints
        // are applied.
        AnkoInternals.addView(receiver, layout)
    }
}
