/*
 * Checks the entered name, then pops the back stack and passes the form values to the presenter;
 * otherwise it flags the name field.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import com.brarovia.atlas.laeneco.R

internal suspend fun submitName(fragment: NewUserFragment) {
    // Empty text or exactly one space fails, e.g. " " shows the error.
    if (fragment.nameInputCard.text.isNotEmpty() &&
            fragment.nameInputCard.text.toString() != " ") {
        // Pops only when at least one back stack entry exists.
        if (fragment.fragmentManager?.backStackEntryCount!! > 0) {
            fragment.fragmentManager?.popBackStack()
        }

        fragment.presenter.saveUser(fragment.nameInputCard.text.toString(),
                fragment.weightPicker.value, fragment.heightPicker.value,
                fragment.date, fragment.gender)
    } else {
        fragment.nameInputCard.error = fragment.getString(R.string.input_name)
    }
}
