/*
 * Shows one stored measurement card, using either an express layout with one sound image or a full
 * layout with ten, depending on the model's express flag. The model comes from the fragment
 * arguments, and the presenter's getCard stream then replaces it through updateState. Each
 * emission recolours the sound images by which Constants set each value falls in and recomputes
 * the lungs picture from all ten values. Tapping a coloured image plays its wav file, while a
 * RETRY image offers a resend through userRepository and RetrySendBiConsumer. The share methods
 * hand the wav files to other apps through FileProvider.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.Keys
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.jetbrains.anko.support.v4.UI
import org.koin.android.ext.android.inject

/**
 * Needs arguments carrying a MeasurementDatabaseModel under Keys.KEY_MODEL, as newInstance
 * supplies.
 */
class DiagnosticCardFragment : Fragment() {
    /**
     * These three repositories and the presenter are resolved from Koin lazily, on first access.
     */
    val presenter: DiagnosticCardInterface by inject()
    val measurementRepository: MeasurementRepository by inject()
    private val userRepository: UserRepository by inject()

    /**
     * Cleared rather than disposed in onDestroyView, so the same container accepts the new
     * subscription when the view is created again.
     */
    internal val disposable = CompositeDisposable()
    /**
     * Copied from model.express in onCreateView. A value of 1 picks the express layout and its
     * single result image, and 0 fills statusArray.
     */
    private var isExpress = 0

    private val statusArray = arrayListOf<ImageView>()
    /**
     * Holds measurement1 to measurement10 in order and is rebuilt by every addMeasuresToArray
     * call.
     */
    private var measureArray = arrayListOf<Float>()
    private val wavType = "audio/wav"

    /**
     * Set in onCreateView before anything reads it, then replaced by each card the presenter
     * emits; file names are built from its directory.
     */
    lateinit var model: MeasurementDatabaseModel
    lateinit var delete: ImageView
    lateinit var close: ImageView
    private lateinit var lungs: ImageView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment has no arguments or the key holds another type; isExpress must be
        // known before the layout is chosen and before onViewCreated runs.
        model = arguments!!.getSerializable(Keys.KEY_MODEL) as MeasurementDatabaseModel
        isExpress = model.express
        return when (isExpress) {
            1 -> expressLayout()
            else -> fullLayout()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        delete = view.findViewById(R.id.diag_delete)
        close = view.findViewById(R.id.diag_close)
        lungs = view.findViewById(R.id.lungs)

        // Paints the lungs from the argument model before the first emission; lungs must already
        // be bound above or the lateinit read throws.
        addMeasuresToArray()

        // observeOn posts to the main looper, so updateState runs on the UI thread, and only after
        // this method has filled statusArray below.
        disposable.add(
            presenter
                .getCard(model.tag)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { model -> updateState(model) })

        delete.setOnClickListener { showDeleteDialog() }
        close.setOnClickListener { closeFragment() }

        if (isExpress == 0) {
            // The soundRight names hold the image_left views and the soundLeft names hold the
            // image_right views.
            val soundRight1 = view.findViewById<ImageView>(R.id.image_left1)
            val soundRight2 = view.findViewById<ImageView>(R.id.image_left2)
            val soundRight3 = view.findViewById<ImageView>(R.id.image_left3)
            val soundRight4 = view.findViewById<ImageView>(R.id.image_left4)
            val soundRight5 = view.findViewById<ImageView>(R.id.image_left5)
            val soundLeft1 = view.findViewById<ImageView>(R.id.image_right1)
            val soundLeft2 = view.findViewById<ImageView>(R.id.image_right2)
            val soundLeft3 = view.findViewById<ImageView>(R.id.image_right3)
            val soundLeft4 = view.findViewById<ImageView>(R.id.image_right4)
            val soundLeft5 = view.findViewById<ImageView>(R.id.image_right5)
            // Position in statusArray decides which image each measurement colours: index 0 shows
            // measurement1, index 9 shows measurement10, so this order must not change without
            // updateState. A recreated view starts the list again.
            statusArray.clear()
            statusArray.add(soundLeft1)
            statusArray.add(soundRight1)
            statusArray.add(soundRight3)
            statusArray.add(soundLeft3)
            statusArray.add(soundLeft4)
            statusArray.add(soundRight4)
            statusArray.add(soundRight5)
            statusArray.add(soundLeft5)
            statusArray.add(soundLeft2)
            statusArray.add(soundRight2)
        }
    }

    /**
     * Yes hands this fragment to DeleteCardClickListener, and No goes to DismissClickListener.
     */
    private fun showDeleteDialog() {
        val dialog = AlertDialog.Builder(context)
        dialog.setTitle(R.string.delete_dialog_title)
        dialog.setMessage(R.string.delete_dialog_message)
        dialog.setPositiveButton(R.string.yes, DeleteCardClickListener(this))
        dialog.setNegativeButton(R.string.no, DismissClickListener)
        dialog.show()
    }

    /**
     * The model is stored first because setColor and addMeasuresToArray read this.model, not the
     * parameter. view!! relies on the subscription living only between onViewCreated and
     * onDestroyView.
     */
    private fun updateState(model: MeasurementDatabaseModel) {
        this.model = model
        if (isExpress == 1) {
            val image = view!!.findViewById<ImageView>(R.id.result_sound)
            setColor(image, model.measurement1, 1)
        } else {
            // For example, measurement3 colours statusArray[2] and uses counter 3, so its tap
            // plays the file named by getFileName(3).
            setColor(statusArray[0], model.measurement1, 1)
            setColor(statusArray[1], model.measurement2, 2)
            setColor(statusArray[2], model.measurement3, 3)
            setColor(statusArray[3], model.measurement4, 4)
            setColor(statusArray[4], model.measurement5, 5)
            setColor(statusArray[5], model.measurement6, 6)
            setColor(statusArray[6], model.measurement7, 7)
            setColor(statusArray[7], model.measurement8, 8)
            setColor(statusArray[8], model.measurement9, 9)
            setColor(statusArray[9], model.measurement10, 10)
        }
        // Recomputes the lungs picture from the new values.
        addMeasuresToArray()
    }

    override fun onStop() {
        super.onStop()
        // Stops any playing audio once the fragment is no longer visible.
        presenter.stopPlaying()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Card updates and a pending delete end with the view; onViewCreated subscribes again.
        disposable.clear()
    }

    /**
     * counter picks the file through model.getFileName, and the name is built before the branch so
     * each listener captures it. Every matching branch replaces the old click listener, so a RETRY
     * image that later turns GREEN plays instead of offering a resend.
     */
    private fun setColor(imageButton: ImageView, measure: Float, counter: Int) {
        val fileName = "${model.directory}${model.getFileName(counter, context!!)}.wav"
        // A value outside GREEN, YELLOW and RED that is not RETRY leaves the image's background
        // and click listener as they were.
        when (measure) {
            in Constants.GREEN -> {
                imageButton.background = context!!.getDrawable(R.drawable.ic_voice_green)
                imageButton.setOnClickListener { presenter.playRecord(fileName) }
            }

            in Constants.YELLOW -> {
                imageButton.background = context!!.getDrawable(R.drawable.ic_voice_yellow)
                imageButton.setOnClickListener { presenter.playRecord(fileName) }
            }

            in Constants.RED -> {
                imageButton.background = context!!.getDrawable(R.drawable.ic_voice_red)
                imageButton.setOnClickListener { presenter.playRecord(fileName) }
            }

            Constants.RETRY -> {
                imageButton.background = context!!.getDrawable(R.drawable.ic_voice_retry)
                imageButton.setOnClickListener { showRetrySendDialog(fileName, counter) }
            }
        }
    }

    /**
     * The dialog has no title: one button resends this measurement and the other plays the stored
     * recording anyway.
     */
    private fun showRetrySendDialog(audioFile: String, counter: Int) {
        val builder = AlertDialog.Builder(context)
        builder.setPositiveButton(R.string.retry_send) { _, _ ->
            retrySend(counter)
        }
        builder.setNegativeButton(R.string.play) { _, _ ->
            presenter.playRecord(audioFile)
        }
        builder.show()
    }

    @SuppressLint("CheckResult")
    private fun retrySend(counter: Int) {
        // The retry picture shows at once; the next addMeasuresToArray call replaces it with the
        // colour the values give.
        lungs.setImageResource(R.drawable.lungs_retry)
        // The user lookup runs on the io scheduler and is not added to disposable, so clearing it
        // in onDestroyView does not stop it. RetrySendBiConsumer gets the fragment and the
        // counter.
        userRepository.getUserById(model.userGuid)
            .subscribeOn(Schedulers.io())
            .subscribe(RetrySendBiConsumer(this, counter))
    }

    /**
     * Does nothing when the fragment is detached and fragmentManager is null.
     */
    fun closeFragment() {
        fragmentManager?.popBackStackImmediate()
    }

    fun addMeasuresToArray() {
        measureArray.clear()
        measureArray.add(model.measurement1)
        measureArray.add(model.measurement2)
        measureArray.add(model.measurement3)
        measureArray.add(model.measurement4)
        measureArray.add(model.measurement5)
        measureArray.add(model.measurement6)
        measureArray.add(model.measurement7)
        measureArray.add(model.measurement8)
        measureArray.add(model.measurement9)
        measureArray.add(model.measurement10)

        // Lung picture priority: any RED value gives red, else any YELLOW gives yellow, else any
        // RETRY gives red as well, else green. A value in no range and not RETRY counts toward
        // green.
        val red = measureArray.firstOrNull { it in Constants.RED }
        // Example: values green, yellow, green, RETRY and so on give lungs_yellow, since yellow is
        // checked before RETRY; all green with one RETRY gives lungs_red.
        when (red) {
            null -> {
                val yellow = measureArray.firstOrNull { it in Constants.YELLOW }
                when (yellow) {
                    null -> {
                        val retry = measureArray.firstOrNull { it == Constants.RETRY }
                        when (retry) {
                            null -> lungs.setImageResource(R.drawable.lungs_green)
                            else -> lungs.setImageResource(R.drawable.lungs_red)
                        }
                    }
                    else -> lungs.setImageResource(R.drawable.lungs_yellow)
                }
            }
            else -> lungs.setImageResource(R.drawable.lungs_red)
        }
    }

    /**
     * Anko's UI builds the view tree, and ExpressLayoutAction is invoked with that UI context.
     */
    private fun expressLayout(): View = UI { ExpressLayoutAction(this@DiagnosticCardFragment)(this) }.view

    /**
     * Returns without sharing when the fragment is detached or when the first wav file does not
     * exist.
     */
    fun shareExpressDiag() {
        val context = this.context ?: return
        val file = getWavFile(1)
        if (file.exists()) {
            // getUriForFile needs this authority to match a FileProvider declared by the app, and
            // the file path must lie under its configured paths, or it throws.
            val uri = FileProvider.getUriForFile(context, "com.brarovia.atlas.laeneco", file)

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = wavType
            // Lets the receiving app read the content URI without file permissions.
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.express_diag))
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(shareIntent, "Share File"))
        }
    }

    /**
     * The text lists ten body positions, one per line, in the same order as the files for counters
     * 1 to MAX_MEASURES.
     */
    fun shareFullDiag() {
        val context = this.context ?: return
        val uris = arrayListOf<Uri>()
        val text = StringBuffer()
        text.append(getString(R.string.right_breast)).appendln()
        text.append(getString(R.string.left_breast)).appendln()
        text.append(getString(R.string.left_back_top)).appendln()
        text.append(getString(R.string.right_back_top)).appendln()
        text.append(getString(R.string.right_back_middle)).appendln()
        text.append(getString(R.string.left_back_middle)).appendln()
        text.append(getString(R.string.left_back_bottom)).appendln()
        text.append(getString(R.string.right_back_bottom)).appendln()
        text.append(getString(R.string.right_flank)).appendln()
        text.append(getString(R.string.left_flank))
        (1..Constants.MAX_MEASURES).forEach { counter ->
            val file = getWavFile(counter)
            val uri = FileProvider.getUriForFile(context, "com.brarovia.atlas.laeneco", file)
            uris.add(uri)
        }
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = wavType
        shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString())
        shareIntent.putExtra(Intent.EXTRA_STREAM, uris)
        startActivity(Intent.createChooser(shareIntent, "Share File"))
    }

    /**
     * Uses the same name rule as setColor: model.directory, then getFileName(counter), then
     * ".wav". context!! throws when the fragment is detached.
     */
    fun getWavFile(counter: Int): File {
        val fileName = "${model.directory}${model.getFileName(counter, context!!)}.wav"
        return File(fileName)
    }

    /**
     * Anko's UI builds the view tree through FullLayout.createView.
     */
    private fun fullLayout(): View = UI { FullLayout(this@DiagnosticCardFragment).createView(this) }.view

    companion object {
        /**
         * The bundle is stored as-is and read only in onCreateView, so the caller must put the
         * model in under Keys.KEY_MODEL.
         */
        fun newInstance(args: Bundle): DiagnosticCardFragment {
            val fragment = DiagnosticCardFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
