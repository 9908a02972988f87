/*
 * Pressing the dialog button deletes the fragment's card, then closes the fragment on the main
 * thread.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.content.DialogInterface

import io.reactivex.android.schedulers.AndroidSchedulers

class DeleteCardClickListener(private val fragment: DiagnosticCardFragment) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val directory = fragment.model.directory
        // Kept in the fragment's disposable so it can be cancelled along with the fragment.
        fragment.disposable.add(
            fragment.presenter.deleteCard(directory, fragment.model.tag)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { fragment.closeFragment() })
    }
}
