/*
 * Backs the card screen: plays a recording through one reusable MediaPlayer, streams a stored
 * measurement by tag, and deletes a measurement with its folder. Database and file work runs on
 * the IO scheduler, while playback runs on the calling thread.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.utils.FileUtils

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File

class DiagnosticCardPresenter(
    private val measurementRepository: MeasurementRepository,
    private val context: Context
) : DiagnosticCardInterface {

    // Made on the first play after each stopPlaying, which releases it.
    private var mediaPlayer: MediaPlayer? = null

    override fun playRecord(address: String) {
        val uri: Uri = Uri.fromFile(File(address))
        with(mediaPlayer ?: MediaPlayer().also { mediaPlayer = it }) {
            // reset returns a reused player to the idle state, the only state in which
            // setDataSource is allowed.
            reset()
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setDataSource(context, uri)
            // prepare is synchronous, so the calling thread waits until the file is ready.
            prepare()
            start()
        }
    }

    override fun getCard(tag: String): Flowable<MeasurementDatabaseModel> {
        return measurementRepository.getMeasurementByTag(tag).subscribeOn(Schedulers.io())
    }

    override fun deleteCard(path: String, tag: String): Observable<Unit> {
        return Observable.fromCallable {
            // The row is deleted first; if that throws, the folder stays and the error reaches the
            // subscriber.
            measurementRepository.deleteMeasurement(tag)
            FileUtils.deleteRecursive(File(path))
        }.subscribeOn(Schedulers.io())
    }

    override fun stopPlaying() {
        // Released as well when playback has already ended.
        mediaPlayer?.run {
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }
}
