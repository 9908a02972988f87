/*
 * Switches the gender selector to male. It puts the male selector background on the layout, makes
 * the male label white and the female label colorPrimaryDark, stores MALE in the fragment and
 * shows the male avatar. textView only supplies resources.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.widget.ImageView
import android.widget.TextView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.textColorResource

internal suspend fun selectMale(fragment: NewUserFragment, textView: TextView,
                                selectorLayout: _LinearLayout, avatar: ImageView) {
    with(fragment) {
        selectorLayout.background = setSelector(true)
        maleTextView.textColorResource = R.color.white
        femaleTextView.textColorResource = R.color.colorPrimaryDark
        gender = Constants.GENDER.MALE
        avatar.setImageDrawable(textView.resources.getDrawable(R.drawable.avatar_male))
    }

}
