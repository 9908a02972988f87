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
import android.widget.NumberPicker
import android.widget.TextView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R

import io.reactivex.disposables.CompositeDisposable

import org.jetbrains.anko.button
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.numberPicker
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textView
import org.koin.android.ext.android.inject

class NewUserFragment : Fragment() {
    internal val presenter: NewUserInterface by inject()

    /**
     * Starts as male to match the avatar_male image shown first; only selectMale changes it here.
     */
    internal var gender = Constants.GENDER.MALE
    /**
     * Passed to saveUser as is, so it stays 0 unless set elsewhere.
     */
    internal var date: Long = 0
    internal val disposable: CompositeDisposable = CompositeDisposable()

    internal lateinit var nameInputCard: EditText
    internal lateinit var maleTextView: TextView
    internal lateinit var femaleTextView: TextView
    internal lateinit var weightPicker: NumberPicker
    internal lateinit var heightPicker: NumberPicker

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI {
                constraintLayout {
                    val avatar = imageView(R.drawable.avatar_male)
                    nameInputCard = editText {
                        // Any editor action, such as Done, hides the keyboard.
                        setOnEditorActionListener(NewUserFragmentEditorActionListener(this@NewUserFragment))
                    }
                    // Gender selector
                    linearLayout {
                        maleTextView = textView {
                            // this@textView is the male label, which selectMale uses to reach
                            // resources.
                            onClick { selectMale(this@NewUserFragment, this@textView, this@linearLayout, avatar) }
                        }
                        femaleTextView = textView()
                    }
                    weightPicker = numberPicker()
                    heightPicker = numberPicker()
                    button {
                        onClick { submitName(this@NewUserFragment) }
                    }
                    button {
                        onClick { goBack(this@NewUserFragment) }
                    }
                }
            }.view

    override fun onPause() {
        super.onPause()
        hideSoftInputFromWindow()
    }

    /**
     * context!! throws once the fragment is detached, and nameInputCard must already be set by
     * onCreateView.
     */
    internal fun hideSoftInputFromWindow() =
            (context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(nameInputCard.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

    internal fun getNameInputFilter(length: Int): Array<InputFilter> {
        // Rejects input that would produce two consecutive spaces
        val filter = InputFilter { source, _, _, dest, dstart, _ ->
            val strBuilder = StringBuffer(dest).apply { insert(dstart, source) }
            // An empty result rejects the edit and null keeps it: dest "Ann " with " " inserted at
            // 4 gives "Ann  ", so it is dropped.
            if (strBuilder.contains("  ")) "" else null
        }
        // Filters run in array order, so the length limit is applied before the double-space
        // check.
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
