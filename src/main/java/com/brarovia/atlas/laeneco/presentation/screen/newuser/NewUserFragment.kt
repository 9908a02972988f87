/*
 * Hosts the new-user form, whose views onCreateView builds through an Anko layout object that
 * receives this fragment. Click handlers pass work to top-level functions and action objects,
 * which update the gender selection, avatar, label colours and birth date. saveUser sends the
 * name, picker values, date and gender to the injected presenter. The lateinit view fields must be
 * assigned before any handler reads them. The soft keyboard is hidden on pause and, through the
 * editor listener, on editor actions.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.support.v4.UI
import org.koin.android.ext.android.inject

class NewUserFragment : Fragment() {
    /**
     * Resolved by Koin on first access, so a module providing NewUserInterface must be loaded
     * before then.
     */
    internal val presenter: NewUserInterface by inject()

    /**
     * Starts as male to match the avatar_male image shown first.
     */
    internal var gender = Constants.GENDER.MALE
    /**
     * Birth date as a Long; if nothing assigns it, 0 reaches the presenter.
     */
    internal var date: Long = 0
    internal val disposable: CompositeDisposable = CompositeDisposable()

    internal lateinit var nameInputCard: EditText
    internal lateinit var maleTextView: TextView
    internal lateinit var femaleTextView: TextView
    internal lateinit var weightPicker: NumberPicker
    internal lateinit var heightPicker: NumberPicker

    /**
     * The layout gets this fragment so its widgets can call the internal handlers below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI { NewUserLayout(this@NewUserFragment).createView(this) }.view

    internal suspend fun saveUser() = submitName(this)

    internal suspend fun selectMaleOnClick(textView: TextView, selectorLayout: _LinearLayout, avatar: ImageView) =
            selectMale(this, textView, selectorLayout, avatar)

    internal fun selectFemaleOnClick(textView: TextView, selectorLayout: _LinearLayout, avatar: ImageView) =
            SelectFemaleAction(avatar, textView, selectorLayout, this, maleTextView, femaleTextView)()

    internal fun birthDateOnClick(textView: TextView) = ShowDatePickerAction(textView, this)()

    /**
     * Keeps the keyboard from staying open once the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        hideSoftInputFromWindow()
    }

    /**
     * Returns the manager's Boolean result, which the editor action listener hands back as its
     * own.
     */
    internal fun hideSoftInputFromWindow() =
            (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(nameInputCard.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

    /**
     * LengthFilter runs first and may trim the source. The second filter rebuilds the resulting
     * text: dest "Ann " with a space typed at index 4 gives "Ann  ". It then returns "" to drop
     * that input, or null to keep it.
     */
    internal fun getNameInputFilter(length: Int): Array<InputFilter> {
        // Rejects input that would produce two consecutive spaces
        val filter = InputFilter { source, _, _, dest, dstart, dend ->
            val strBuilder = StringBuffer(dest).apply { replace(dstart, dend, source.toString()) }
            if (strBuilder.contains("  ")) "" else null
        }
        return arrayOf(InputFilter.LengthFilter(length), filter)
    }

    /**
     * Returns null when the fragment has no context.
     */
    internal fun setSelector(isMaleSelected: Boolean): Drawable? =
            if (isMaleSelected) {
                context?.getDrawable(R.drawable.gender_selector_male)
            } else {
                context?.getDrawable(R.drawable.gender_selector_female)
            }
}
