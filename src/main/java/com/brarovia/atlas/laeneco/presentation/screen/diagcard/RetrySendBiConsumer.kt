package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

import io.reactivex.functions.BiConsumer

class RetrySendBiConsumer(val fragment: DiagnosticCardFragment, val counter: Int)
    : BiConsumer<UserDatabaseModel?, Throwable?> {

    /**
     * When the user lookup failed, its error is printed like a failed upload and nothing is sent.
     */
    override fun accept(userModel: UserDatabaseModel?, throwable: Throwable?) {
        if (userModel == null) return RetrySendError.accept(throwable!!)
        fragment.measurementRepository.uploadMeasurement(userModel, fragment.getWavFile(counter))
            .subscribe(RetrySendSuccess(this), RetrySendError)
    }
}
