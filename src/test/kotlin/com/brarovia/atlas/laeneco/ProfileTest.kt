/*
 * Tests the profile's list of measurement cards, built from stored measurement rows. The local
 * measurement helper writes rows the way the recorder leaves them: every point first pending (-2),
 * then each given result saved off the main thread through MeasurementRepository. The card helpers
 * find the window's only RecyclerView and scroll a position into view before reading it. One test
 * checks each card's label, date order and the tap through to the diagnostic card. The other adds
 * a measurement while the screen is open and expects a progress bar until its result is stored.
 */
package com.brarovia.atlas.laeneco

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import com.brarovia.atlas.laeneco.presentation.MainActivity
import com.brarovia.atlas.laeneco.presentation.screen.diagcard.DiagnosticCardFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /** A measurement as the recorder leaves it: each point pending (-2), then its result stored. */
    private fun measurement(user: UserDatabaseModel, tag: Long, vararg results: Float) =
            storeMeasurement(user, tag, false, *FloatArray(results.size) { -2f }).also { m ->
                offMain { results.forEachIndexed { i, r -> koin<MeasurementRepository>().saveMeasurementResult(m, i + 1, r) } }
            }

    /**
     * single() throws unless the window holds exactly one RecyclerView.
     */
    private fun MainActivity.cards() = views(window.decorView).filterIsInstance<RecyclerView>().single()

    /** The card at [position], scrolled into view. */
    private fun MainActivity.card(position: Int): View {
        val list = cards()
        // RecyclerView only binds holders for laid-out positions, so
        // findViewHolderForAdapterPosition stays null until the scroll has been laid out on the
        // looper.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsUserAndOneCardPerMeasurementWorstResultFirst() {
        grantPermissions()
        val eva = storeUser("Eva", gender = 1)
        // Measurements are one minute (60 000 ms) apart, so card i is expected to show tag + i
        // minutes.
        val tag = 1_600_000_000_000L
        // Expected labels: [0.1] is Normal and [0.1, -2, 0.3] is Noises. [-2, 0.3, 0.6] is
        // Pathology, and [0.1, -2] is Resend. So a pending point outranks 0.1 but is outranked by
        // 0.3 and 0.6.
        measurement(eva, tag, 0.1f)
        measurement(eva, tag + 60_000, 0.1f, -2f, 0.3f)
        measurement(eva, tag + 120_000, -2f, 0.3f, 0.6f)
        measurement(eva, tag + 180_000, 0.1f, -2f)
        // This user is not made current, so its measurement must not appear, leaving four cards.
        measurement(storeUser("Bob", current = false), tag + 240_000, 0.6f)

        val activity = launch()
        val avatar = activity.findViewById<ImageView>(R.id.avatar)
        // The list and the avatar load asynchronously, so the test waits for both before
        // asserting.
        waitUntil { activity.cards().adapter?.itemCount == 4 && avatar.drawable != null }
        assertEquals(true, activity.window.decorView.texts().contains("Eva"))
        // gender = 1 was stored for the current user, so the female avatar resource is expected.
        assertEquals(R.drawable.avatar_female, shadowOf(avatar.drawable).createdFromResId)
        assertEquals(listOf("Normal", "Noises", "Pathology", "Resend"), (0..3).map { activity.card(it).text(R.id.recyclerText) })
        val format = SimpleDateFormat("dd.MM.yy / HH:mm", Locale.getDefault())
        // The date pattern must match the card's, and the positions run in ascending tag order.
        assertEquals((0..3).map { format.format(Date(tag + it * 60_000)) }, (0..3).map { activity.card(it).text(R.id.recyclerDate) })

        // Card 2 holds the measurement tagged tag + 120 000, whose tag (as a string) the
        // diagnostic card's model must carry.
        activity.card(2).findViewById<View>(R.id.recyclerCard).performClick()
        waitUntil { activity.fragment("DIAG_CARD") != null }
        assertEquals((tag + 120_000).toString(), (activity.fragment("DIAG_CARD") as DiagnosticCardFragment).model.tag)
    }

    @Test
    fun measurementAddedWhileOpenLoadsThenShowsItsResult() {
        grantPermissions()
        val eva = storeUser("Eva")
        measurement(eva, 1_600_000_000_000L, 0.1f)
        val activity = launch()
        waitUntil { activity.cards().adapter?.itemCount == 1 }

        // Stored after launch, as an express measurement with its only point pending. The open
        // list must pick it up without a relaunch.
        val added = storeMeasurement(eva, 1_600_000_060_000L, true, -2f)
        waitUntil { activity.cards().adapter?.itemCount == 2 }
        val card = activity.card(1)
        // A card whose points are all pending shows the progress bar instead of its label.
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.recyclerText).visibility)

        // Storing 0.3 for point 1 must turn the card into Noises, and the first card must keep its
        // label.
        offMain { koin<MeasurementRepository>().saveMeasurementResult(added, 1, 0.3f) }
        waitUntil { activity.card(1).findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("Noises", activity.card(1).text(R.id.recyclerText))
        assertEquals("Normal", activity.card(0).text(R.id.recyclerText))
    }
}
