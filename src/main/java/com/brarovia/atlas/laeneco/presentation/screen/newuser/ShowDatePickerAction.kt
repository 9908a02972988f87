/*
 * Opens a date picker dialog on the new-user screen and waits on the RxBus for the date it reports
 * back. When a SetDate event arrives, its timestamp is stored on the fragment and shown in the
 * birth date field in short date format.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

import android.widget.TextView
import com.brarovia.atlas.laeneco.presentation.screen.datepicker.DatePickerFragment
import io.reactivex.functions.Consumer
import java.text.DateFormat
import unnamed.RxBus

internal class ShowDatePickerAction
{
    operator fun invoke()
    {
        val newFragment = DatePickerFragment()
        // The dialog is shown through the child fragment manager under the tag "datepicker", so it
        // belongs to the new-user fragment.
        newFragment.show(fragment.childFragmentManager, "datepicker")
        // Each call adds a SetDate subscription that ends with the first date it gets, or when
        // fragment.disposable is cleared or disposed.
        fragment.disposable.add(
                RxBus.listen(RxBus.SetDate::class.java).take(1).subscribe(object: Consumer<RxBus.SetDate>
                {
                    override fun accept(date: RxBus.SetDate)
                    {
                        fragment.date = date.timestamp
                        // The field is formatted from the value just stored on the fragment, using
                        // the default locale's short style.
                        birthDateView.text = DateFormat.getDateInstance(DateFormat.SHORT).format(fragment.date)
                    }
                }))
    }

    constructor(
            birthDateView: TextView,
            fragment: NewUserFragment)
    {
        this.birthDateView = birthDateView
        this.fragment = fragment
    }

    private val birthDateView: TextView
    private val fragment: NewUserFragment
}
