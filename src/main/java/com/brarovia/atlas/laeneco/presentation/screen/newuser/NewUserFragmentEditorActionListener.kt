/*
 * Hides the soft keyboard on any editor action and returns the hide call's Boolean as the handled
 * flag.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.view.KeyEvent
import android.widget.TextView

internal class NewUserFragmentEditorActionListener(private val fragment: NewUserFragment)
    : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?) =
            fragment.hideSoftInputFromWindow()

}
