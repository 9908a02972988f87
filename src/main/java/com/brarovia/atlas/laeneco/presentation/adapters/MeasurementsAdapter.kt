/*
 * Shows stored measurement records as cards in a RecyclerView and colours each card from its ten
 * readings. The adapter holds the list and one flag. addMeasurement appends a record and marks the
 * last card as still loading, while updateMeasurements swaps in a new list and clears the flag. On
 * each bind, a ViewHolder copies the record's ten values into its own array, and
 * calculateBackground then picks either a spinner or a coloured background with text. Tapping a
 * card publishes a ChangeFragment event on RxBus that carries the record.
 */
package com.brarovia.atlas.laeneco.presentation.adapters

import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.Keys
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.presentation.components.RecyclerCardItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.sp
import org.jetbrains.anko.sdk25.coroutines.onClick

import unnamed.RxBus

/**
 * The list is held by reference, so records added here also appear in the caller's list, and
 * updateMeasurements replaces it with the caller's new list.
 */
class MeasurementsAdapter(private var list: MutableList<MeasurementDatabaseModel>)
    : RecyclerView.Adapter<MeasurementsAdapter.ViewHolder>() {

    /**
     * True only between addMeasurement and the next updateMeasurements; while it is set, the card
     * at the last position shows a progress bar instead of a result.
     */
    private var isLoadingLastCard = false

    fun addMeasurement(measurement: MeasurementDatabaseModel) {
        list.add(measurement)
        isLoadingLastCard = true
        // Only the new last row is announced, so existing cards are not rebound; e.g. with 4
        // records before the call, the size becomes 5 and the insert is reported at position 4.
        notifyItemInserted(list.size - 1)
    }

    fun updateMeasurements(measurements: MutableList<MeasurementDatabaseModel>) {
        list = measurements
        isLoadingLastCard = false
        // Every row is rebound, which also redraws the formerly loading last card with its real
        // colour now that the flag is false.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeasurementsAdapter.ViewHolder {
        val item = RecyclerCardItem()
        // Rows are built in code by RecyclerCardItem through Anko, so the ids that ViewHolder
        // looks up must exist in that generated view.
        return ViewHolder(item.createView(AnkoContext.create(parent.context, parent)))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MeasurementsAdapter.ViewHolder, position: Int) {
        holder.onBind(list[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val dateText: TextView = itemView.findViewById(R.id.recyclerDate)
        private val card: CardView = itemView.findViewById(R.id.recyclerCard)
        private val resultText: TextView = itemView.findViewById(R.id.recyclerText)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        /**
         * Reused across binds of this holder; onBind clears it first so a recycled card never
         * mixes readings from an earlier record.
         */
        private var measureArray = arrayListOf<Float>()

        fun onBind(measurementDatabaseModel: MeasurementDatabaseModel) {
            // The record's tag is read as milliseconds since the epoch.
            dateText.text = formatDate(measurementDatabaseModel.tag.toLong())
            dateText.textSize = itemView.context.sp(4).toFloat()
            // The listener is replaced on every bind so a recycled card reports the record it
            // currently shows.
            card.onClick { emitSelected(measurementDatabaseModel) }

            measureArray.run {
                clear()
                add(measurementDatabaseModel.measurement1)
                add(measurementDatabaseModel.measurement2)
                add(measurementDatabaseModel.measurement3)
                add(measurementDatabaseModel.measurement4)
                add(measurementDatabaseModel.measurement5)
                add(measurementDatabaseModel.measurement6)
                add(measurementDatabaseModel.measurement7)
                add(measurementDatabaseModel.measurement8)
                add(measurementDatabaseModel.measurement9)
                add(measurementDatabaseModel.measurement10)
            }

            // Must run after the array is filled, since the colour checks read it.
            calculateBackground()
        }

        private fun formatDate(dateMillis: Long): String {
            val date = Date(dateMillis)
            // Formatted with the device's default locale and time zone.
            val formatter = SimpleDateFormat(Constants.DATE_PATTERN, Locale.getDefault())
            return formatter.format(date)

        }

        fun emitSelected(selected: MeasurementDatabaseModel) {
            val bundle = Bundle()
            bundle.putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_CARD)
            bundle.putSerializable(Keys.KEY_MODEL, selected)
            // Whatever subscribes to ChangeFragment decides which screen opens; the bundle names
            // the card fragment and carries the record under KEY_MODEL.
            RxBus.publish(RxBus.ChangeFragment(bundle))
        }

        private fun calculateBackground() {
            // The card that was just added is still being measured
            if (isLoadingLastCard && adapterPosition == (itemCount - 1)) {
                card.setBackgroundResource(R.drawable.card_bg)
                showProgress(true)
                return
            }

            // Checks run in priority order and the first match wins. Red beats yellow, yellow
            // beats a RETRY value, and anything else is green.
            val redResultFound = measureArray.find { measurement -> Constants.RED.contains(measurement) }
            if (redResultFound != null) {
                card.setBackgroundResource(R.drawable.card_item_red)
                resultText.setText(R.string.card_red)
                showProgress(false)
                return
            }

            val yellowResultFound = measureArray.find { measurement -> Constants.YELLOW.contains(measurement) }
            if (yellowResultFound != null) {
                card.setBackgroundResource(R.drawable.card_item_yellow)
                resultText.setText(R.string.card_yellow)
                showProgress(false)
                return
            }

            // A RETRY value is only reached when no reading is red or yellow, and it reuses the
            // red background with retry text.
            val retryResultFound = measureArray.find { measurement -> measurement == Constants.RETRY }
            if (retryResultFound != null) {
                card.setBackgroundResource(R.drawable.card_item_red)
                resultText.setText(R.string.card_retry)
                showProgress(false)
                return

            } else {
                // Reached when no reading matches RED, YELLOW or RETRY.
                card.setBackgroundResource(R.drawable.group_15)
                resultText.setText(R.string.card_green)
                showProgress(false)
            }

        }

        private fun showProgress(show: Boolean) {
            resultText.visibility = if (show) View.GONE else View.VISIBLE
            // Exactly one of the result text and the progress bar is visible at a time.
            progressBar.visibility = if (show.not()) View.GONE else View.VISIBLE
        }
    }


}
