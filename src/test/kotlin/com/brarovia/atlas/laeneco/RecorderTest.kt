/*
 * Tests the recorder screen in express and full mode against a connected LaenecoStethoscope that
 * streams a fixed run of 800 samples. recordPoint starts a point, waits until the presenter stops
 * accepting a start, and advances both clocks by one recording. It then waits for one more RxBus
 * UploadToNeuro event, which carries the wav file, the measurement model and the point counter
 * that the tests inspect. stored reads the measurement row back, and wavSamples parses the written
 * file. The tests cover saving and uploading, closing after card formation, recording again,
 * stepping back through the ten points, and closing with or without confirmation.
 */
package com.brarovia.atlas.laeneco

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.presentation.MainActivity
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import com.brarovia.atlas.laeneco.presentation.screen.recorder.RecorderFragment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.LaenecoStethoscope
import unnamed.RxBus

@RunWith(RobolectricTestRunner::class)
class RecorderTest : AppTest() {
    /**
     * Sawtooth: it % 40 * 50 - 1000 runs -1000, -950 … 950 and repeats every 40 samples, so the
     * wav contents can be compared value by value.
     */
    private val samples = List(800) { (it % 40 * 50 - 1000).toShort() }
    private lateinit var activity: MainActivity
    private lateinit var recorder: RecorderFragment
    private lateinit var stethoscope: LaenecoStethoscope
    /**
     * Subscribed when the test instance is built, before any launch, so the TestObserver sees
     * every upload the test causes; valueCount() tells one point from the next.
     */
    private val uploads = RxBus.listen(RxBus.UploadToNeuro::class.java).test()

    private fun open(express: Boolean): View {
        grantPermissions()
        storeUser("Ann")
        activity = launch()
        // Connected after launch, through the app's own BLEManager, so the recorder finds an
        // already connected device when it opens.
        stethoscope = connectedStethoscope(samples)
        val profile = activity.fragment("MAIN") as ProfileFragment
        (if (express) profile.cardExpress else profile.cardFull).performClick()
        waitUntil { activity.top() is RecorderFragment }
        recorder = activity.top() as RecorderFragment
        return recorder.view!!
    }

    /** The device records for 6 s, then its samples come in and the point is saved. */
    private fun recordPoint(start: () -> Unit) {
        val before = uploads.valueCount()
        start()
        // isRecordable turns false once the start has taken effect; advancing time before that
        // would run the countdown for nothing.
        waitUntil { !recorder.presenter.isRecordable }
        // passTime moves both the looper's clock and the Rx computation clock, so the recorder's
        // countdown ends and the device's samples are processed.
        passTime(Constants.SINGLE_RECORDING_DURATION_MILLIS)
        waitUntil { uploads.valueCount() == before + 1 }
        // One more looper round lets the screen react to the saved point before the caller asserts
        // on it.
        waitUntil { true }
    }

    /** The stored row of the measurement, if any. */
    private fun stored(model: MeasurementDatabaseModel): MeasurementDatabaseModel? =
            offMain { koin<MeasurementRepository>().getMeasurementListById(model.userGuid).blockingFirst() }.find { it.tag == model.tag }

    private fun wavSamples(file: File): List<Short> {
        // Standard 44-byte PCM WAV layout: "RIFF" at 0, little-endian sample rate at byte 24, then
        // 16-bit samples from byte 44. For 800 samples the file is 44 + 1600 bytes.
        val buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(file.readBytes(), 0, 4))
        assertEquals(Constants.HZ, buffer.getInt(24))
        // Steps of 2 bytes read one short per sample up to the file's end.
        return (44 until file.length().toInt() step 2).map { buffer.getShort(it) }
    }

    /**
     * The resource id the ImageView's current drawable was created from, used to tell which torso
     * or dot image is shown.
     */
    private fun image(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun expressRecordsSavesAsksUploadAndClosesAfterCardFormation() {
        val view = open(express = true)
        val timer = view.findViewById<TextView>(R.id.time_text)

        recordPoint { view.findViewById<View>(R.id.floatingActionButton).performClick() }
        // The timer has left its start value "00:06", so the countdown actually ran.
        assertNotEquals("00:06", timer.text.toString())
        val upload = uploads.values().last()
        // Express mode records a single point, saved as point 1 in right_chest.wav under the
        // measurement's directory. Its row stays pending at -2 until the analysis result arrives.
        assertEquals(1, upload.counter)
        assertEquals(File(upload.model.directory + "right_chest.wav").path, upload.file.path)
        assertEquals(samples, wavSamples(upload.file))
        assertEquals(-2f, stored(upload.model)!!.measurement1)
        assertEquals(1, stored(upload.model)!!.express)
        // Once the point is saved, the card-formation text shows and a timer runs for
        // CARD_FORMATION_DURATION.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.card_formation_text).visibility)

        // Letting that duration pass without a tap closes the recorder and returns to the profile.
        passTime(Constants.CARD_FORMATION_DURATION)
        waitUntil { activity.top() is ProfileFragment }
        // The fragment may still be on its way out when the check runs, so either state is
        // accepted.
        assertTrue(recorder.isRemoving || !recorder.isAdded)
    }

    @Test
    fun cardFormationTapRecordsAgainAndSensorOrMediaKeyStart() {
        val view = open(express = true)
        // Touching the device's sensor starts a point just as the button does.
        recordPoint { stethoscope.touchSensor(true) }
        val model = uploads.values().last().model
        val folder = File(uploads.values().last().model.directory)
        assertTrue(folder.exists())

        // Sent as touch events through the window's root, so the text's own touch handling runs,
        // not just its click listener.
        tap(view.findViewById(R.id.card_formation_text))
        // Tapping card formation discards the point: its folder and row go and the timer resets.
        // The measurement's directory disappears only after a background deletion.
        waitUntil { !folder.exists() }
        Thread.sleep(300) // the deletion's end reaches the main thread, which listens again
        waitUntil { true }
        assertNull(stored(model))
        assertEquals("00:06", view.findViewById<TextView>(R.id.time_text).text.toString())
        passTime(Constants.CARD_FORMATION_DURATION)
        // The same recorder instance is still on top after the formation time, so the tap also
        // stopped the automatic close.
        assertTrue(activity.top() === recorder)

        // A media play key sent to the activity also starts a point.
        recordPoint { activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)) }
        // The new point is stored under the same tag as the discarded one, since the model is
        // reused.
        assertEquals(-2f, stored(model)!!.measurement1)
    }

    @Test
    fun fullRecordsTenPointsInOrderStepsBackAndClosesAfterAsking() {
        // Full mode starts with dot 1 marked as the point to record.
        val view = open(express = false)
        val fab = view.findViewById<View>(R.id.floatingActionButton)
        val dots = (1..10).map { view.findViewById<ImageView>(resId("dot$it")) }
        val counters = (1..10).map { view.findViewById<TextView>(resId("counter$it")) }
        assertEquals(R.drawable.dot_recording_green, shadowOf(dots[0].drawable).createdFromResId)

        recordPoint { fab.performClick() }
        recordPoint { fab.performClick() }
        // After two points the counter stands at 3 and the picture turns to the back of the torso.
        // Only dots 3 to 8 show there, with dot 2 drawn as recorded and counter 3 selected.
        assertEquals(3, recorder.counter)
        assertEquals(R.drawable.torso_back, image(view, R.id.torso_front))
        assertEquals(listOf(false, false, true, true, true, true, true, true, false, false), dots.map { it.visibility == View.VISIBLE })
        assertEquals(R.drawable.dot_recorded_green, shadowOf(dots[1].drawable).createdFromResId)
        assertEquals(listOf(3), counters.indices.filter { counters[it].isSelected }.map { it + 1 })

        // Back steps one point back, to the front of the torso
        view.findViewById<View>(R.id.back_button).performClick()
        // Back undoes one step: counter 2, front torso, dot 2 marked for recording again and dot 3
        // drawn purple.
        assertEquals(2, recorder.counter)
        assertEquals(R.drawable.torso_front, image(view, R.id.torso_front))
        assertEquals(R.drawable.dot_recording_purple, shadowOf(dots[2].drawable).createdFromResId)
        assertEquals(R.drawable.dot_recording_green, shadowOf(dots[1].drawable).createdFromResId)

        // point 2 again, then the rest
        repeat(9) { recordPoint { fab.performClick() } }
        assertEquals(10, recorder.counter)
        val model = uploads.values().last().model
        // Point 2 was uploaded twice, hence distinct().
        assertEquals((1..10).toList(), uploads.values().map { it.counter }.distinct().sorted())
        // Re-recording point 2 replaced its file, so the folder holds exactly ten.
        assertEquals(10, File(model.directory).list()!!.size)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.card_formation_text).visibility)

        // Back goes through the bus and, from the 2nd point on, asks first; so does closing
        activity.onBackPressed()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Dismissing the dialog keeps the recorder. The close button then asks again, and the
        // positive button deletes the row and the folder before returning to the profile.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        view.findViewById<View>(R.id.close_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.top() is ProfileFragment }
        assertNull(stored(model))
        assertFalse(File(model.directory).exists())
    }

    @Test
    fun closingInTheFirstSecondOfAPointUndoesIt() {
        val view = open(express = false)
        val fab = view.findViewById<View>(R.id.floatingActionButton)
        recordPoint { fab.performClick() }
        fab.performClick()
        passTime(500)
        view.findViewById<View>(R.id.close_button).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick()
        assertTrue(recorder.presenter.isRecordable)
        assertEquals(0, view.findViewById<ProgressBar>(R.id.recordingProgressBar).progress)
    }

    /**
     * The dots and counters are looked up by their names dot1…dot10 and counter1…counter10, so the
     * ten views can be gathered in a loop.
     */
    private fun resId(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
}
