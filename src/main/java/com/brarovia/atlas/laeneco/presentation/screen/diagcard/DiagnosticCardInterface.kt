/*
 * Presenter contract for the card screen: play or stop a recording, delete a card with its files,
 * and stream a card by tag.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel

import io.reactivex.Flowable
import io.reactivex.Observable

interface DiagnosticCardInterface {

    fun playRecord(address: String)

    fun stopPlaying()

    fun deleteCard(path: String, tag: String): Observable<Unit>

    fun getCard(tag: String): Flowable<MeasurementDatabaseModel>

}
