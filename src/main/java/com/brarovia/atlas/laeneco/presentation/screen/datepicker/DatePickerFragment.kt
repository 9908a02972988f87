/*
 * Shows a date dialog opened on today's date. Once the user confirms, it publishes the chosen day
 * on RxBus. Cancelling the dialog never calls onDateSet, so nothing is published.
 */
package com.brarovia.atlas.laeneco.presentation.screen.datepicker

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker
import java.util.Calendar
import unnamed.RxBus

/**
 * Asks for a date and publishes it as RxBus.SetDate, in milliseconds at the start of that day.
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        return DatePickerDialog(context!!, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // clear drops the current time of day, so the instant is midnight in the device's time
        // zone. The month stays zero-based, as DatePicker and Calendar share that convention, so
        // it passes through unchanged.
        calendar.clear()
        calendar.set(year, month, dayOfMonth)
        RxBus.publish(RxBus.SetDate(calendar.timeInMillis))
    }
}
