/*
 * Switches the new-user screen to the female choice. It swaps the gender selector background,
 * recolours both gender labels, records the gender on the fragment and shows the female avatar. It
 * only changes views and the fragment handed to its constructor, and every call sets the same
 * values, so repeated calls leave the same end state.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.widget.ImageView
import android.widget.TextView
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.textColorResource

internal class SelectFemaleAction
{
    operator fun invoke()
    {
        layout.background = fragment.setSelector(false)
        // The male label goes to the dark primary colour and the female label to white, which
        // marks the female side as the selected one.
        maleTextView.textColorResource = R.color.colorPrimaryDark
        femaleTextView.textColorResource = R.color.white
        fragment.gender = Constants.GENDER.FEMALE
        // textView is used here only to reach Resources for the drawable lookup.
        avatar.setImageDrawable(textView.resources.getDrawable(R.drawable.avatar_female))
    }

    constructor(
            avatar: ImageView,
            textView: TextView,
            layout: _LinearLayout,
            fragment: NewUserFragment,
            maleTextView: TextView,
            femaleTextView: TextView)
    {
        this.textView = textView
        this.avatar = avatar
        this.layout = layout
        this.fragment = fragment
        this.maleTextView = maleTextView
        this.femaleTextView = femaleTextView
    }

    private val fragment: NewUserFragment
    private val maleTextView: TextView
    private val femaleTextView: TextView
    private val textView: TextView
    private val avatar: ImageView
    private val layout: _LinearLayout
}
