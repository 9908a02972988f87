/*
 * Tests the diagnostic card end to end. Each test stores a user and a measurement with one WAV per
 * point, launches MainActivity and opens the card through RxBus. The tests then check: the point
 * and lung drawables for given results, playback through the captured players, sharing through
 * FileProvider content URIs, resending a point to the analysis server, deletion, and recolouring
 * when a result is saved while the card is open. The init block must run before each test's files
 * are made, and the upload URL is restored after every test because one test points it at a local
 * server.
 */
package com.brarovia.atlas.laeneco

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageView
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.presentation.MainActivity
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import com.brarovia.atlas.laeneco.utils.AudioRecorder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE
import org.robolectric.shadows.util.DataSource
import standin.AnalysisServer
import unnamed.RxBus

@RunWith(RobolectricTestRunner::class)
class DiagnosticCardTest : AppTest() {
    /**
     * init runs for each test instance, so every test starts with the storage folder in place and
     * a cleared FileProvider cache.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<MediaPlayer>()
    init {
        // as on a phone (Robolectric keeps them apart): Music/ lies in the external storage that the FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // FileProvider keeps the roots it parsed in a static cache, which would hold an earlier test's folder
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
    /**
     * Named after the timestamp that measurement() stores, which is the folder in the paths
     * asserted below.
     */
    private val recordings = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "1600000000000")
    /**
     * Read at construction, so that restoreUrl can reset whatever a test set.
     */
    private val defaultUrl = System.getProperty("laeneco.upload.url")

    @After
    fun restoreUrl() {
        System.setProperty("laeneco.upload.url", defaultUrl)
    }

    /** The current user's measurement, each point pending then given its result, with a playable WAV per point. */
    private fun measurement(express: Boolean, vararg results: Float): MeasurementDatabaseModel {
        grantPermissions()
        // Every point is stored as −2f first and only then given its real result, as an app row
        // would be.
        val model = storeMeasurement(storeUser("Ann"), 1_600_000_000_000L, express, *FloatArray(results.size) { -2f })
        offMain { results.forEachIndexed { i, r -> koin<MeasurementRepository>().saveMeasurementResult(model, i + 1, r) } }
        for (point in results.indices) {
            // Point p gets 800 samples all equal to 1000·p, so point 4's recording is a constant
            // 4000, which gives the RMS asserted below.
            val wav = AudioRecorder(model, app).saveAudio(point + 1, List(800) { (1000 * (point + 1)).toShort() })
            // Registers a 6000 ms length for the file's data source, so that players can prepare
            // it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(wav)), ShadowMediaPlayer.MediaInfo(6000, 0))
        }
        // a player refuses calls in a state that doesn't allow them, as a device's does
        ShadowMediaPlayer.setCreateListener { player, shadow -> shadow.invalidStateBehavior = EMULATE; players += player }
        return model
    }

    /** Opens the card as MeasurementsAdapter does. */
    private fun MainActivity.open(model: MeasurementDatabaseModel): View {
        RxBus.publish(RxBus.ChangeFragment(Bundle().apply {
            putString("FRAGMENT_CHANGE", "DIAG_CARD"); putSerializable("KEY_MODEL", model)
        }))
        waitUntil { fragment("DIAG_CARD")?.view != null }
        return fragment("DIAG_CARD")!!.view!!
    }

    private fun View.image(id: Int) = findViewById<ImageView>(id)
    /**
     * The resource id the image's drawable was created from.
     */
    private fun View.picture(id: Int) = shadowOf(image(id).drawable).createdFromResId
    /**
     * null until a background is set, which lets tests wait for the colouring.
     */
    private fun View.colour(id: Int) = image(id).background?.let { shadowOf(it).createdFromResId }

    /**
     * True only if the newest player is playing and its source is that file in the recordings
     * folder.
     */
    private fun playing(file: String) = players.last().let {
        it.isPlaying && shadowOf(it).dataSource == DataSource.toDataSource(app, Uri.fromFile(File(recordings, "$file.wav")))
    }

    /**
     * Share opens a chooser, and the intent it wraps is the real share.
     */
    private fun MainActivity.share(card: View): Intent {
        card.withText("Share").performClick()
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * The content scheme with the app's authority shows that the URI comes from the FileProvider
     * rather than being a file path.
     */
    private fun assertProvided(uri: Uri, file: String) {
        assertEquals(listOf("content", "com.brarovia.atlas.laeneco"), listOf(uri.scheme, uri.authority))
        assertTrue(uri.path!!.endsWith("/1600000000000/$file.wav"))
    }

    @Test
    fun expressCardColoursPlaysSharesAndCloses() {
        val model = measurement(true, 0.3f)
        val activity = launch()
        val card = activity.open(model)
        assertEquals(R.drawable.lungs_yellow, card.picture(R.id.lungs))
        waitUntil { card.colour(R.id.result_sound) == R.drawable.ic_voice_yellow }

        card.image(R.id.result_sound).performClick()
        assertTrue(playing("right_chest"))
        leaveAndReturn() // stops the sound
        // Tapping again after the stop must start playback anew, which the emulated players allow
        // only from a valid state.
        card.image(R.id.result_sound).performClick()
        assertTrue(playing("right_chest"))

        val shared = activity.share(card)
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("Express diagnostic", shared.getStringExtra(Intent.EXTRA_TEXT))
        // One point gives ACTION_SEND with a single stream.
        assertProvided(shared.getParcelableExtra(Intent.EXTRA_STREAM)!!, "right_chest")

        card.image(R.id.diag_close).performClick()
        waitUntil { activity.fragment("DIAG_CARD") == null }
        assertTrue(activity.top() is ProfileFragment)
    }

    @Test
    fun fullCardColoursPointsPlaysResendsAndShares() {
        AnalysisServer().use { server ->
            System.setProperty("laeneco.upload.url", server.url)
            // Ten points. 0.1 is expected green, 0.3 yellow, 0.6 red, and −2f shows the retry
            // icon.
            val model = measurement(false, 0.1f, 0.3f, 0.6f, -2f, 0.1f, 0.3f, 0.6f, 0.1f, 0.3f, 0.6f)
            val activity = launch()
            val card = activity.open(model)
            // points 1..10 as the full layout places them (right/left column, chest, side, back top/middle/bottom)
            val points = listOf(R.id.image_right1, R.id.image_left1, R.id.image_left3, R.id.image_right3, R.id.image_right4,
                    R.id.image_left4, R.id.image_left5, R.id.image_right5, R.id.image_right2, R.id.image_left2)
            val green = R.drawable.ic_voice_green; val yellow = R.drawable.ic_voice_yellow; val red = R.drawable.ic_voice_red
            // The colours are set after the card appears, so the test waits for the first one.
            waitUntil { card.colour(points[0]) != null }
            assertEquals(listOf(green, yellow, red, R.drawable.ic_voice_retry, green, yellow, red, green, yellow, red),
                    points.map { card.colour(it) })
            // The lungs are expected red with these results.
            assertEquals(R.drawable.lungs_red, card.picture(R.id.lungs))

            card.image(points[2]).performClick()
            assertTrue(playing("top_left_back"))

            // Point 4 is still pending. Declining in its dialog plays the recording made for it.
            card.image(points[3]).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            waitUntil { playing("top_right_back") }
            card.image(points[3]).performClick()
            // Confirming sends the recording again, and the point turns green once the server's
            // result is stored.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Longer wait, since the result goes through the server and the database.
            waitUntil(10_000) { card.colour(points[3]) == green }
            val stored = offMain { koin<MeasurementRepository>().getMeasurementByTag(model.tag).blockingFirst() }
            assertEquals(0.122f, stored.measurement4) // point 4's recording: RMS 4000 / 32767
            // Exactly one case reached the server, carrying the user's GUID and name.
            assertEquals(listOf(model.userGuid, "Ann"), server.cases.single().let { listOf(it["GUID"], it["name"]) })

            val shared = activity.share(card)
            // Several points give ACTION_SEND_MULTIPLE, with the URIs in point order 1 to 10.
            assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.action)
            val files = (1..10).map { model.getFileName(it, app) }
            shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.zip(files).forEach { (uri, file) -> assertProvided(uri, file) }
            // The text lists the point names, one per line, in the same order.
            assertEquals(listOf("Right chest", "Left chest", "Left back, top", "Right back, top", "Right back, middle",
                    "Left back, middle", "Left back, bottom", "Right back, bottom", "Right side", "Left side"),
                    shared.getStringExtra(Intent.EXTRA_TEXT)!!.lines())
        }
    }

    @Test
    fun deleteAsksThenRemovesRowAndFolderAndClosesCard() {
        val model = measurement(true, 0.1f)
        val activity = launch()
        val card = activity.open(model)
        leaveAndReturn()
        card.image(R.id.diag_delete).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // A lambda, so each call queries the database again.
        val rows = { offMain { koin<MeasurementRepository>().getMeasurementListById(model.userGuid).blockingFirst().size } }
        assertEquals(1, rows())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.fragment("DIAG_CARD") == null }
        assertEquals(0, rows())
        // The measurement's whole folder of recordings is gone.
        assertFalse(recordings.exists())
    }

    @Test
    fun resultStoredWhileOpenRecoloursPointAndLungs() {
        // A −2f result shows the retry icon until a real result arrives.
        val model = measurement(true, -2f)
        val card = launch().open(model)
        waitUntil { card.colour(R.id.result_sound) == R.drawable.ic_voice_retry }
        // as MainActivity does on upload, into the recorder's own copy of the row
        offMain { koin<MeasurementRepository>().run { saveMeasurementResult(getMeasurementByTag(model.tag).blockingFirst(), 1, 0.1f) } }
        waitUntil { card.colour(R.id.result_sound) == R.drawable.ic_voice_green }
        // The lungs follow the new result as well.
        assertEquals(R.drawable.lungs_green, card.picture(R.id.lungs))
    }
}
