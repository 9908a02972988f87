/*
 * Drives a timed recording screen whose presenter is injected with Koin and receives this fragment
 * as its view through setView. The diagnosis type argument picks the express or full layout and
 * tells the presenter which mode is active. In full mode a counter steps through ten numbered
 * positions, switching the torso image and marker dots between front and back. Each recording
 * shows a countdown from an Rx interval that fills a progress bar, and the presenter's
 * isRecordable flag gates the record button. expressRecording, or fullRecording once counter
 * reaches the maximum, shows a card overlay that closes the screen after a delay unless tapped,
 * which deletes progress and restarts listening.
 */
package com.brarovia.atlas.laeneco.presentation.screen.recorder

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.support.constraint.Group
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.Keys
import com.brarovia.atlas.laeneco.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.inject

class RecorderFragment: Fragment(), RecorderContract.View {
    
    private lateinit var torsoImageView : ImageView
    private lateinit var timerText: TextView
    private lateinit var cardFormationGroup: Group
    private lateinit var closeButton : ImageView
    /**
     * Nullable so a layout without back_button still works; every use goes through a safe call.
     */
    private var backButton : FloatingActionButton? = null
    private lateinit var recordFab: FloatingActionButton
    /**
     * Assigned only by timerPipe; retryCurrentMeasurement and onDestroyView check isInitialized
     * first, while fullRecording disposes it directly.
     */
    lateinit var disposableTime : Disposable
    /**
     * Set when the screen is paused during the first measurement; onResume then closes the screen,
     * and expressRecording and fullRecording stop showing the overlay.
     */
    private var isStoppedFragment = false
    
    private val measurementsArray = ArrayList<TextView>()
    private val dotArray = ArrayList<ImageView>()
    /**
     * Created on the thread that constructs the fragment, so the auto-close runs on that thread's
     * looper; it is cancelled on overlay tap, retry, pause during the first measurement and
     * onDestroyView.
     */
    private val cardFormationHandler = Handler()
    private val cardFormationRunnable = Runnable {
        cardFormationGroup.visibility = View.GONE
        closeFragment()
    }
    
    /**
     * Seconds left in the current countdown; timerPipe lowers it and resets it to the full
     * duration once it reaches zero.
     */
    private var timer = Constants.SINGLE_RECORDING_DURATION_SECONDS
    /**
     * Built once from the starting value, so it always shows the full duration and serves to reset
     * the label; later changes to timer do not update it.
     */
    private var timeText = "00:0$timer"
    /**
     * Current measurement number, starting at 1; it indexes dotArray and measurementsArray as
     * counter-1, so it must stay within the ten bound views.
     */
    override var counter = 1
    
    internal val presenter : RecorderContract.Presenter by inject()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for the whole recording session; onDestroy clears the flag.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires arguments, so the fragment must be built through newInstance; any diagnosis
        // type other than EXPRESS, including a missing one, selects the full layout.
        val view = if (arguments!!.getString(Keys.KEY_DIAGTYPE) == Constants.EXPRESS) {
            presenter.setExpress( true )
            inflater.inflate(R.layout.fragment_record, container, false)
        } else {
            presenter.setExpress( false )
            inflater.inflate(R.layout.fragment_record_full, container, false)
        }
        // A clickable root consumes touches so they do not fall through to views beneath this
        // fragment.
        view.isClickable = true
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        torsoImageView = view.findViewById( R.id.torso_front )
        closeButton = view.findViewById( R.id.close_button )
        backButton = view.findViewById( R.id.back_button )
    
    
        // The bar's max is in milliseconds, matching timerPipe, which adds Constants.INTERVAL per
        // tick.
        getView()!!.findViewById<ProgressBar>(R.id.recordingProgressBar).max = Constants.SINGLE_RECORDING_DURATION_MILLIS.toInt()
        timerText = view.findViewById( R.id.time_text )
        recordFab = view.findViewById( R.id.floatingActionButton )
        cardFormationGroup = view.findViewById(R.id.card_formation_group)
        // Tapping the overlay keeps the screen open instead of letting the auto-close run:
        // progress is deleted, listeners restart only after deletion completes, and the bar, timer
        // and label are reset for a new recording.
        cardFormationGroup.setOnClickListener {
            cardFormationGroup.visibility = View.GONE
            presenter.deleteProgress().doOnComplete { presenter.startLaenecoListeners() }.subscribe()
            cardFormationHandler.removeCallbacks(cardFormationRunnable)
            presenter.isRecordable = true
            getView()!!.findViewById<ProgressBar>(R.id.recordingProgressBar).progress = 0
            timer = Constants.SINGLE_RECORDING_DURATION_SECONDS
            timerText.text = timeText
        }
        // The Group itself measures 0 x 0: a tap lands on the overlay views it shows.
        cardFormationGroup.referencedIds.forEach { view.findViewById<View>(it).setOnClickListener { cardFormationGroup.performClick() } }
    
        backButton?.setOnClickListener { goBack() }
        closeButton.setOnClickListener {
            // From the second measurement on, the confirm dialog appears, and because it does not
            // block, the running measurement is rolled back at once, before the user answers; on
            // the first measurement progress is deleted and the screen closes without asking.
            if( counter in 2..Constants.MAX_MEASURES ) {
                showDialog()
                // Si se presiona la cruz restauramos la ultima medicion.
                retryCurrentMeasurement()
            } else presenter.deleteProgress().doOnComplete { closeFragment() }.subscribe()
        
        }
    
        recordFab.setOnClickListener {
            // Taps do nothing while isRecordable is false; this class sets it back to true on
            // reset, completion, retry and close.
            if( presenter.isRecordable ) {
                presenter.startRecording()
            }
        }
        // setView runs before startLaenecoListeners so the presenter already holds this view when
        // listening begins.
        presenter.setView( this )
        presenter.startLaenecoListeners()
    }
    
    override fun onResume() {
        super.onResume()
        // Only onPause sets the flag, so an ordinary resume does nothing.
        if (isStoppedFragment){
            closeFragment()
            presenter.onResume()
        }
    }
    
    override fun onPause() {
        // Acts only when isRecordable is false: during the first measurement progress is dropped
        // and the screen is marked to close on resume, while later measurements only roll back the
        // current one.
        if ( !presenter.isRecordable ){
            if (counter < 2){
                presenter.deleteProgress().subscribe()
                cardFormationHandler.removeCallbacks(cardFormationRunnable)
                isStoppedFragment = true
            }
            else retryCurrentMeasurement()
        }
        super.onPause()
    }
    
    /**
     * Esta función se encarga de restaurar la ultima medición si se estaba grabando.
     *
     * */
    internal fun retryCurrentMeasurement(){
        cardFormationHandler.removeCallbacks(cardFormationRunnable)
        if (::disposableTime.isInitialized && !disposableTime.isDisposed){
            presenter.isRecordable = true
            view!!.findViewById<ProgressBar>(R.id.recordingProgressBar).progress = 0
            // Setting timer to 0 makes the next interval tick reset it to 6 and dispose the
            // countdown. When no countdown is running, nothing is undone.
            timer = 0
            // Example: at counter 4 with a live countdown, counter drops to 3, the bar returns to
            // 0 and the label shows the full duration; dot and label highlights are not changed
            // here.
            counter--
            timerText.text = timeText
        }
    }
    
    override fun expressRecording() {
        // After a pause during the first measurement the overlay is skipped, since onResume closes
        // the screen anyway.
        if (!isStoppedFragment){
            stateLoading(false)
            cardFormationGroup.visibility = View.VISIBLE
            cardFormationHandler.postDelayed(cardFormationRunnable, Constants.CARD_FORMATION_DURATION)
        }
    }
    
    override fun fullRecording() {
        // Example: with counter 1 the call moves to 2 and marks dot index 0 as recorded; once
        // counter equals MAX_MEASURES the next call shows the overlay and schedules the close
        // instead.
        if (counter < Constants.MAX_MEASURES) {
            counter++
            setCurrent()
            view!!.findViewById<ProgressBar>(R.id.recordingProgressBar).progress = 0
            // disposableTime must already be assigned by timerPipe here, unlike the other call
            // sites, which check isInitialized.
            disposableTime.dispose()
            stateLoading(false)
            timer = Constants.SINGLE_RECORDING_DURATION_SECONDS
            timerText.text = timeText
            presenter.isRecordable = true
    
        }
        else if (counter == Constants.MAX_MEASURES && !isStoppedFragment){
            cardFormationGroup.visibility = View.VISIBLE
            cardFormationHandler.postDelayed(cardFormationRunnable, Constants.CARD_FORMATION_DURATION)
        }
    }
    
    override fun stateLoading( loading : Boolean ){
        // The spinner and the recording bar swap places; INVISIBLE keeps the bar's layout space
        // while the spinner shows.
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.GONE
        view!!.findViewById<ProgressBar>(R.id.recordingProgressBar).visibility= if (loading) View.INVISIBLE else View.VISIBLE
    }
    
    override fun showNetworkMissingError() {
        val dialogBuilder = AlertDialog.Builder(context)
    
        dialogBuilder.setTitle(R.string.network_missing_dialog_title)
        dialogBuilder.setMessage(R.string.network_missing_dialog_message)
    
        // The only button just dismisses; nothing is retried here.
        dialogBuilder.setPositiveButton(R.string.yes) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.show()
    }
    
    /**
     * Muestra un dialog para confirmar si el usuario quiere cerrar el fragment y asi detener la grabación.
     * En caso de que este de acuerdo se borra el progreso y se cierra el fragment.
     * */
    override fun showDialog(){
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle( R.string.close_popup_title )
        dialogBuilder.setMessage(R.string.close_popup_message)
        dialogBuilder.setPositiveButton(R.string.yes) { _, _ ->
            presenter.deleteProgress().doOnComplete { closeFragment() }.subscribe()
        }
        dialogBuilder.setNegativeButton(R.string.no) { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.show()
    }
    
    override fun startFull(){
        // Views are looked up only when the root view exists; the ten dots and ten labels are
        // stored in position order, so index n is measurement n+1.
        val rootView = view
        if (rootView != null) {
            dotArray.add( rootView.findViewById( R.id.dot1 ) )
            dotArray.add( rootView.findViewById( R.id.dot2 ) )
            dotArray.add( rootView.findViewById( R.id.dot3 ) )
            dotArray.add( rootView.findViewById( R.id.dot4 ) )
            dotArray.add( rootView.findViewById( R.id.dot5 ) )
            dotArray.add( rootView.findViewById( R.id.dot6 ) )
            dotArray.add( rootView.findViewById( R.id.dot7 ) )
            dotArray.add( rootView.findViewById( R.id.dot8 ) )
            dotArray.add( rootView.findViewById( R.id.dot9 ) )
            dotArray.add( rootView.findViewById( R.id.dot10 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter1 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter2 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter3 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter4 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter5 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter6 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter7 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter8 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter9 ) )
            measurementsArray.add( rootView.findViewById( R.id.counter10 ) )
        }
        // Highlights the current measurement; with counter 1 this selects label index 0 and paints
        // dot index 0 as recording.
        measurementsArray[(counter-1)].isSelected = true
        dotArray[(counter-1)].setImageDrawable( context!!.getDrawable( R.drawable.dot_recording_green ))
    }
    
    private fun setCurrent(){
        // Measurements 1, 2, 9 and 10 are on the front and 3 to 8 on the back, so the torso flips
        // on entering 3 and 9.
        when(counter) {
            3 -> showBack()
            9 -> showFront()
        }
        iterateNext()
    }
    
    private fun iterateNext(){
        setBackButtonVisibility()
        // Example: moving from 2 to 3 paints dot index 1 as recorded and dot index 2 as recording,
        // and moves the label selection the same way.
        dotArray[(counter-2)].setImageDrawable( context!!.getDrawable( R.drawable.dot_recorded_green ))
        dotArray[(counter-1)].setImageDrawable(context!!.getDrawable( R.drawable.dot_recording_green ))
        measurementsArray[(counter-2)].isSelected = false
        measurementsArray[(counter-1)].isSelected = true
    }
    
    /***
     * Esta función sirve para regresar una medición y restaura la visibilidad de la info no relevante.
     *
     * ***/
    private fun goBack(){
        // The guard keeps counter at least 1, so counter-1 stays a valid index.
        if (counter > 1){
            counter--
            when(counter) {
                2 -> showFront()
                8 -> showBack()
            }
            iterateBack()
        }
    }
    
    private fun iterateBack(){
        setBackButtonVisibility()
        // The measurement just left is painted purple, not recorded green. Example: going from 3
        // to 2 paints dot index 2 purple and dot index 1 as recording.
        dotArray[(counter)].setImageDrawable( context!!.getDrawable( R.drawable.dot_recording_purple ))
        dotArray[(counter-1)].setImageDrawable( context!!.getDrawable( R.drawable.dot_recording_green ) )
        measurementsArray[(counter-1)].isSelected = true
        measurementsArray[(counter)].isSelected = false
        
    }
    
    @SuppressLint("RestrictedApi")
    private fun setBackButtonVisibility(){
        // Hidden on the first measurement, since there is nothing to step back to.
        backButton?.visibility = if (counter > 1) View.VISIBLE else View.GONE
    }
    
    override fun timerPipe(){
        // Ticks are numbered from 0, and timer drops by one on ticks 20, 40 and so on, so a
        // countdown of N seconds reaches zero on tick 20N and the next tick resets timer and
        // disposes the subscription.
        disposableTime = Observable.interval(Constants.INTERVAL.toLong(), TimeUnit.MILLISECONDS)
            .observeOn( AndroidSchedulers.mainThread() )
            .subscribe { it ->
                if( timer > 0 ) {
                    // Each live tick adds one interval's worth of milliseconds, matching the bar's
                    // millisecond max.
                    view!!.findViewById<ProgressBar>(R.id.recordingProgressBar).incrementProgressBy( Constants.INTERVAL )
                    if( it%20 == 0L && it != 0L) {
                        timer--
                        timerText.text = "00:0$timer"
                    }
                }
                else {
                    timer = Constants.SINGLE_RECORDING_DURATION_SECONDS
                    disposableTime.dispose()
                }
            }
    }
    
    private fun showBack(){
        // Back view: only the dots for measurements 3 to 8 stay visible.
        dotArray[0].visibility = View.GONE
        dotArray[1].visibility = View.GONE
        dotArray[8].visibility = View.GONE
        dotArray[9].visibility = View.GONE
        dotArray[2].visibility = View.VISIBLE
        dotArray[3].visibility = View.VISIBLE
        dotArray[4].visibility = View.VISIBLE
        dotArray[5].visibility = View.VISIBLE
        dotArray[6].visibility = View.VISIBLE
        dotArray[7].visibility = View.VISIBLE
        torsoImageView.setImageDrawable( context!!.getDrawable( R.drawable.torso_back ) )
    }
    
    private fun showFront(){
        // Front view: only the dots for measurements 1, 2, 9 and 10 stay visible.
        dotArray[0].visibility = View.VISIBLE
        dotArray[1].visibility = View.VISIBLE
        dotArray[8].visibility = View.VISIBLE
        dotArray[9].visibility = View.VISIBLE
        dotArray[2].visibility = View.GONE
        dotArray[3].visibility = View.GONE
        dotArray[4].visibility = View.GONE
        dotArray[5].visibility = View.GONE
        dotArray[6].visibility = View.GONE
        dotArray[7].visibility = View.GONE
        torsoImageView.setImageDrawable( context!!.getDrawable( R.drawable.torso_front ) )
    }
    
    override fun closeFragment(){
        // Resets isRecordable before leaving, then pops the back stack and removes this fragment;
        // the fragmentManager calls are safe calls, so nothing happens once it is null.
        presenter.isRecordable = true
        fragmentManager?.popBackStack()
        fragmentManager?.beginTransaction()?.remove( this )?.commit()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // A pending auto-close would pop the back stack after the screen is gone.
        cardFormationHandler.removeCallbacks(cardFormationRunnable)
        // The countdown is disposed only if one was ever started.
        if (::disposableTime.isInitialized) {
            disposableTime.dispose()
        }
        presenter.onDestroyView()
    }
    
    /**
     * Deja de mantener la pantalla encendida.
     *
     * */
    override fun onDestroy(){
        activity?.window?.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON )
        super.onDestroy()
    }
    
    companion object {
        /**
         * The supplied bundle must hold KEY_DIAGTYPE, which onCreateView reads to pick the layout.
         */
        fun newInstance( args : Bundle ) = RecorderFragment().apply {
            arguments = args
        }
    }
}
