/*
 * Defines the pairing between the recording screen's presenter and its view. The presenter exposes
 * listener setup, recording, upload and cleanup streams, and lifecycle hooks. The view exposes a
 * counter that the presenter reads, plus callbacks the presenter invokes to switch modes, show
 * loading or errors, or close the screen.
 */
package com.brarovia.atlas.laeneco.presentation.screen.recorder

import io.reactivex.Observable

import java.io.File

interface RecorderContract {

    interface Presenter {

        var isRecordable: Boolean

        fun startLaenecoListeners()

        fun startRecording()

        fun setView(view: RecorderContract.View)

        fun setExpress(isExpress: Boolean)

        fun recordAndUpload(): Observable<File>?

        fun deleteProgress(): Observable<Unit>

        fun onResume()

        fun onDestroyView()


    }

    interface View {

        var counter: Int

        fun startFull()

        fun expressRecording()

        fun fullRecording()

        fun stateLoading(loading: Boolean)

        fun timerPipe()

        fun showNetworkMissingError()

        fun closeFragment()

        fun showDialog()

    }
}
