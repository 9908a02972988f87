/*
 * Handles a successful resend by saving the returned result for the fragment's model at the
 * action's counter.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import com.brarovia.atlas.laeneco.data.model.MeasurementResponseModel
import io.reactivex.functions.Consumer

// Stores the result of a resent measurement and refreshes the list.
internal class RetrySendSuccess(private val retrySendAction: RetrySendBiConsumer) : Consumer<MeasurementResponseModel> {

    override fun accept(model: MeasurementResponseModel) {
        // The result is converted to Float before it is stored.
        retrySendAction.fragment.measurementRepository.saveMeasurementResult(retrySendAction.fragment.model, retrySendAction.counter, model.result.toFloat())
        // Runs after the save, once the result has been stored.
        retrySendAction.fragment.addMeasuresToArray()
    }
}
