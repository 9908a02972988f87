package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel

import io.reactivex.functions.BiConsumer

class RetrySendBiConsumer(val fragment: DiagnosticCardFragment, val counter: Int)
    : BiConsumer<UserDatabaseModel, Throwable> {

    /**
     * The throwable is never checked, so the wav file at counter is uploaded even when the
     * preceding step failed.
     */
    override fun accept(userModel: UserDatabaseModel, throwable: Throwable?) {
        fragment.measurementRepository.uploadMeasurement(userModel, fragment.getWavFile(counter))
            .subscribe(RetrySendSuccess(this), RetrySendError)
    }
}
