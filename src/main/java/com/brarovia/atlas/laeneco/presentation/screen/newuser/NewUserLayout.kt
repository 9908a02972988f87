/*
 * Builds the new-user profile form in code with Anko inside one ConstraintLayout, and wires it to
 * the NewUserFragment passed to the constructor. Click handlers hand control back to fragment
 * methods for saving, gender selection, birth date picking and cancelling. The name input, both
 * gender labels and both number pickers are also stored in fragment fields while the form is
 * built. Views are only created and sized in their DSL blocks. The closing applyConstraintSet then
 * positions them in a vertical chain below the toolbar, linking views by the ids generated for
 * each one.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.support.constraint.ConstraintSet.PARENT_ID
import android.view.Gravity
import android.view.View
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import java.text.DateFormat
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.END
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.START
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout.applyConstraintSet
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.numberPicker
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.toolbar
import org.jetbrains.anko.wrapContent

internal class NewUserLayout(private val fragment: NewUserFragment) : AnkoComponent<NewUserFragment> {

    /**
     * Returns the root ConstraintLayout. The fragment must be attached while this runs, because
     * its fragmentManager and activity are asserted non-null with !! and would throw otherwise.
     */
    override fun createView(ui: AnkoContext<NewUserFragment>) = with(ui) {
        constraintLayout {
            // A clickable root consumes touch events, so taps on empty areas are not passed to
            // views lying beneath this layout.
            isClickable = true
            backgroundColor = resources.getColor(R.color.white)

            val topBar = toolbar {
                // Each view gets a generated id because ConstraintLayout constraints, both in
                // lparams and in the constraint set, refer to views by id.
                id = View.generateViewId()
                backgroundColorResource = R.color.colorPrimaryDark
            }.lparams(width = matchParent, height = dip(56))

            // The title, the Next button and the optional Cancel are all anchored 16dp above the
            // toolbar's bottom edge, so they sit on top of the 56dp bar.
            val title = textView {
                id = View.generateViewId()
                textColorResource = R.color.white
                setText(R.string.profile)
            }

            val nextButton = textView {
                id = View.generateViewId()
                textColorResource = R.color.white
                // This onClick comes from the sdk25 coroutines package. Tapping Next only
                // delegates to fragment.saveUser(), which collects the input from the fields
                // stored below.
                onClick { fragment.saveUser() }
                setText(R.string.next)
            }

            // Cancel is offered only when there is a screen to return to
            if (fragment.fragmentManager!!.backStackEntryCount > 0)
                // Cancel is not kept in a variable and is absent from the constraint set. It is
                // positioned entirely by its own lparams, anchored to the toolbar's left and
                // bottom edges.
                textView {
                    id = View.generateViewId()
                    textColorResource = R.color.white
                    onClick { fragment.activity!!.onBackPressed() }
                    setText(R.string.cancel)
                }.lparams(width = wrapContent, height = wrapContent) {
                    leftToLeft = topBar.id
                    bottomToBottom = topBar.id
                    marginStart = dip(32)
                    bottomMargin = dip(16)
                }

            // The avatar starts as the male image, matching the male-selected switch below. It is
            // passed to both gender click handlers.
            val avatar = imageView {
                id = View.generateViewId()
                imageResource = R.drawable.avatar_male
            }.lparams(width = dip(95), height = dip(95))

            val nameInput = editText {
                id = View.generateViewId()
                hint = this@NewUserLayout.fragment.getString(R.string.your_name)
                gravity = Gravity.CENTER
                background = context.getDrawable(R.drawable.blur_background)
                elevation = 1F
                // The length limit comes from the fragment's filter factory, using
                // Constants.MAX_NAME_LENGTH.
                filters = fragment.getNameInputFilter(Constants.MAX_NAME_LENGTH)
                // Returning false after clearing focus leaves the editor action unconsumed, so the
                // keyboard's default handling for that action still runs.
                setOnEditorActionListener { view, _, _ ->
                    view.clearFocus()
                    false
                }
            }.lparams(width = matchConstraint, height = wrapContent)
                    .also { fragment.nameInputCard = it }

            val sexLabel = textView {
                id = View.generateViewId()
                text = fragment.getString(R.string.your_sex)
                textSize = 15F
                textColorResource = R.color.colorPrimaryDark
            }

            val birthDateLabel = textView {
                id = View.generateViewId()
                text = fragment.getString(R.string.birth_date)
                textSize = 15F
                textColorResource = R.color.colorPrimaryDark
            }

            // The container's background drawable shows which half is selected. It starts with the
            // male selector, matching the white male label, while the female label keeps the
            // default text color.
            val genderSwitch = linearLayout {
                id = View.generateViewId()
                background = context.getDrawable(R.drawable.gender_selector_male)

                textView {
                    id = View.generateViewId()
                    gravity = Gravity.CENTER
                    textSize = 8F
                    textColorResource = R.color.white
                    // The handler receives the tapped label, the switch container and the avatar.
                    onClick { fragment.selectMaleOnClick(this@textView, this@linearLayout, avatar) }
                    setText(R.string.male)
                }.lparams(width = 0, height = matchParent, weight = 5f).also { fragment.maleTextView = it }

                textView {
                    id = View.generateViewId()
                    gravity = Gravity.CENTER
                    textSize = 8F
                    onClick { fragment.selectFemaleOnClick(this@textView, this@linearLayout, avatar) }
                    setText(R.string.female)
                }.lparams(width = 0, height = matchParent, weight = 5f).also { fragment.femaleTextView = it }
            }.lparams(width = dip(190), height = dip(42))

            // The field starts with today's date in the default locale's short format. Tapping it
            // passes the view to fragment.birthDateOnClick.
            val currentDate = DateFormat.getDateInstance(DateFormat.SHORT).format(System.currentTimeMillis())
            val birthDateView = textView {
                id = View.generateViewId()
                background = context.getDrawable(R.drawable.bg_rounded_gray)
                gravity = Gravity.CENTER
                onClick { fragment.birthDateOnClick(this@textView) }
                text = currentDate
            }.lparams(width = matchConstraint, height = dip(42))

            val weightLabel = textView {
                id = View.generateViewId()
                textSize = 15F
                textColorResource = R.color.colorPrimaryDark
                setText(R.string.input_weight)
            }

            val heightLabel = textView {
                id = View.generateViewId()
                textSize = 15F
                textColorResource = R.color.colorPrimaryDark
                setText(R.string.input_growth)
            }

            // The weight picker allows 10 to 300 and starts at 60. The height picker below allows
            // 60 to 250 and starts at 150. Both are stored in fragment fields.
            val weightPicker = numberPicker(R.style.NumberPickerText) {
                id = View.generateViewId()
                minValue = 10
                maxValue = 300
                value = 60
            }.lparams(width = dip(50), height = dip(150))
                    .also { fragment.weightPicker = it }

            val heightPicker = numberPicker(R.style.NumberPickerText) {
                id = View.generateViewId()
                minValue = 60
                maxValue = 250
                value = 150
            }.lparams(width = dip(50), height = dip(150))
                    .also { fragment.heightPicker = it }

            // Constraints are applied only after every view exists, because each rule references
            // the ids of other views.
            applyConstraintSet {
                // Constraining both start and end to the toolbar centers the title horizontally.
                title {
                    connect(
                            START to START of topBar,
                            END to END of topBar,
                            BOTTOM to BOTTOM of topBar margin dip(16)
                    )
                }
                nextButton {
                    connect(
                            END to END of topBar margin dip(32),
                            BOTTOM to BOTTOM of topBar margin dip(16)
                    )
                }
                // Start and end are both tied to the parent, which centers the 95dp avatar.
                avatar {
                    connect(
                            TOP to BOTTOM of topBar margin dip(24),
                            START to START of PARENT_ID,
                            END to END of PARENT_ID
                    )
                }
                // With matchConstraint width, the input stretches between the 32dp margins on each
                // side.
                nameInput {
                    connect(
                            TOP to BOTTOM of avatar margin dip(16),
                            START to START of PARENT_ID margin dip(32),
                            END to END of PARENT_ID margin dip(32)
                    )
                }
                sexLabel {
                    connect(
                            TOP to BOTTOM of nameInput margin dip(24),
                            START to START of PARENT_ID margin dip(32)
                    )
                }
                // The switch and the birth date label align to sexLabel's start, so they inherit
                // its 32dp inset.
                genderSwitch {
                    connect(
                            TOP to BOTTOM of sexLabel margin dip(8),
                            START to START of sexLabel
                    )
                }
                birthDateLabel {
                    connect(
                            TOP to BOTTOM of genderSwitch margin dip(24),
                            START to START of sexLabel
                    )
                }
                birthDateView {
                    connect(
                            TOP to BOTTOM of birthDateLabel margin dip(8),
                            START to START of PARENT_ID margin dip(32),
                            END to END of PARENT_ID margin dip(32)
                    )
                }
                weightLabel {
                    connect(
                            TOP to BOTTOM of birthDateView margin dip(24),
                            START to START of PARENT_ID margin dip(32)
                    )
                }
                // The height label shares the weight label's top, which places the two labels on
                // one row at opposite edges.
                heightLabel {
                    connect(
                            TOP to TOP of weightLabel,
                            END to END of PARENT_ID margin dip(32)
                    )
                }
                // Both picker edges are tied to the label's edges, which centers the 50dp picker
                // under its label. The height picker is centered the same way.
                weightPicker {
                    connect(
                            TOP to BOTTOM of weightLabel margin dip(8),
                            START to START of weightLabel,
                            END to END of weightLabel
                    )
                }
                heightPicker {
                    connect(
                            TOP to BOTTOM of heightLabel margin dip(8),
                            START to START of heightLabel,
                            END to END of heightLabel
                    )
                }
            }
        }
    }
}
