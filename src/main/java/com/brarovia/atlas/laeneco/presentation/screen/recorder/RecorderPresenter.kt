/*
 * Drives the recording screen by subscribing to RxBus events for back presses, sensor touches,
 * recording state, Bluetooth key presses and completed loads, and keeps every subscription in one
 * CompositeDisposable. setExpress must precede startLaenecoListeners, because the express flag
 * picks which key listener is added and is copied into the measurement when the upload stream is
 * built. A sensor touch or key press calls startRecording, which clears isRecordable until
 * deleteProgress sets it back. Each completed load is saved as audio, stored with its measurement
 * and published for upload, and then the view is told which mode finished.
 */
package com.brarovia.atlas.laeneco.presentation.screen.recorder

import android.content.Context
import android.os.Environment

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.data.BLEManager
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.utils.AudioRecorder
import com.brarovia.atlas.laeneco.utils.FileUtils
import com.brarovia.atlas.laeneco.utils.NetworkUtil

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Calendar

import unnamed.RxBus

class RecorderPresenter(
        prefs: SharedPreferencesHelper,
        private val measurementRepository: MeasurementRepository,
        private val bleManager: BLEManager,
        val context: Context
) : RecorderContract.Presenter {

    /**
     * Blocks a second start: startRecording clears it, and only a completed deleteProgress
     * restores it.
     */
    override var isRecordable = true

    private var isExpress = false
    private var disposable = CompositeDisposable()
    private var view: RecorderContract.View? = null

    /**
     * The non-null assertion makes construction throw when no current user uuid is stored.
     */
    private val currentUuid: String = prefs.getCurrentUserUuid()!!
    private val timestamp: String
    private val DIRECTORY: String

    init {
        val cal = Calendar.getInstance()
        timestamp = cal.timeInMillis.toString()
        // The creation time in milliseconds serves as both the measurement tag and the session
        // folder name under the public Music directory, so a timestamp of 12345 gives
        // <Music>/12345/.
        DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath + "/" + timestamp + "/"
    }

    override fun startLaenecoListeners() {

        handleBackButton()

        // Sensor, recording-state and key listeners are added only while recordable, but the
        // upload listener is added in every case.
        if (isRecordable) {
            listenLaenecoSensor()
            listenLaenecoRecording()
            if (isExpress) listenBtKeyForExpress()
            else {
                view?.startFull()
                listenBtKeyForFull()
            }
        }
        listenRecordAndUpload()
    }

    override fun startRecording() {
        if (NetworkUtil.hasConnection(context)) {
            if (isRecordable) {
                // The device receives the view's counter minus one, so a counter of 1 sends 0; the
                // assertion throws if no view has been set.
                bleManager.sendStartRecording(view?.counter!! - 1)
                isRecordable = false
                view?.timerPipe()
            }
        } else {
            view?.showNetworkMissingError()
        }
    }

    override fun setView(view: RecorderContract.View) {
        this.view = view
    }

    override fun setExpress(isExpress: Boolean) {
        this.isExpress = isExpress
    }

    /**
     * Builds a stream that handles each LaenecoLoadingComplete event on the io scheduler. It
     * writes the byte stream as audio for the current counter, saves the measurement result with
     * Constants.RETRY, and publishes UploadToNeuro with the resulting file.
     */
    override fun recordAndUpload(): Observable<File> {
        var measurement = MeasurementDatabaseModel()

        measurement.express = if (isExpress) 1 else 0
        measurement.tag = timestamp
        measurement.userGuid = currentUuid

        val audioRecord = AudioRecorder(measurement, context)

        // The stored measurement replaces the local one before the result is saved and uploaded
        return RxBus.listen(RxBus.LaenecoLoadingComplete::class.java)
                .doOnNext { measurementRepository.getMeasurementByTag(timestamp).subscribe { measurement = it } }
                .map { laenecoLoadingComplete -> audioRecord.saveAudio(view?.counter!!, laenecoLoadingComplete.byteStream) }
                .doOnNext { measurementRepository.saveMeasurementResult(measurement, view?.counter!!, Constants.RETRY) }
                .doOnNext { RxBus.publish(RxBus.UploadToNeuro(it, measurement, view?.counter!!)) }
                .subscribeOn(Schedulers.io())
    }

    override fun deleteProgress(): Observable<Unit> {

        // Deletes the session's database row and its audio folder off the main thread, then on the
        // main thread re-enables recording and clears every held subscription.
        val file = File(DIRECTORY)

        return Observable.fromCallable {
            measurementRepository.deleteMeasurement(timestamp)
            FileUtils.deleteRecursive(file)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    isRecordable = true
                    disposable.clear()
                }


    }

    private fun handleBackButton() {

        // A counter from 2 to 11 inclusive asks for confirmation through a dialog; any other value
        // closes the fragment.
        disposable.add(RxBus.listen(RxBus.PublishBackButton::class.java)
                .subscribe { pressed ->
                    if (view?.counter in 2..11) view?.showDialog()
                    else view?.closeFragment()
                })
    }

    private fun listenLaenecoSensor() {

        disposable.add(RxBus.listen(RxBus.LaenecoSensorState::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { it ->
                    if (it.isSensorTouched)
                        startRecording()
                })
    }

    private fun listenLaenecoRecording() {

        disposable.add(RxBus.listen(RxBus.LaenecoRecordingState::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only the stop of a recording is acted on, by switching the view to its
                    // loading state.
                    if (!it.isRecording)
                        this@RecorderPresenter.view?.stateLoading(true)
                })
    }

    private fun listenBtKeyForFull() {
        disposable.add(RxBus.listen(RxBus.PublishBtKeyPress::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { startRecording() })
    }

    /**
     * Handles key presses the same way as listenBtKeyForFull; the modes differ only in whether
     * startFull was called first.
     */
    private fun listenBtKeyForExpress() {
        disposable.add(RxBus.listen(RxBus.PublishBtKeyPress::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { startRecording() })
    }

    private fun listenRecordAndUpload() {
        // Delivers each saved file on the main thread and tells the view whether an express or a
        // full recording completed.
        disposable.add(recordAndUpload().observeOn(AndroidSchedulers.mainThread())
                .subscribe { if (isExpress) view?.expressRecording() else view?.fullRecording() })
    }

    override fun onResume() {
        // Unlike clear, dispose leaves the CompositeDisposable unusable, so anything added later
        // is disposed at once.
        disposable.dispose()
    }

    override fun onDestroyView() {
        // A counter from 3 to 9 causes the session's row and folder to be deleted; any other value
        // just disposes the subscriptions.
        if (view?.counter in 3..9)
            disposable.add(deleteProgress().subscribe())
        else
            disposable.dispose()
    }
}
