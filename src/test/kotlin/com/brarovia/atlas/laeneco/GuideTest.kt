/*
 * Drives the guide from the profile's full-measurement card, through device discovery, to the
 * recorder, using LaenecoStethoscope devices that advertise when told to. A device address is
 * saved in SharedPreferencesHelper before launch, so the guide starts out knowing one device. Four
 * advertisements then reach the guide's device list, which the test expects to drop the repeat and
 * the non-matching name and to put the saved device first. Tapping the newly found row must close
 * the guide and its slides, open the recorder, and store that row's address in place of the saved
 * one.
 */
package com.brarovia.atlas.laeneco

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.presentation.screen.guide.GuideFragment
import com.brarovia.atlas.laeneco.presentation.screen.guide.slides.GuideFirstSlideFragment
import com.brarovia.atlas.laeneco.presentation.screen.guide.slides.GuideThirdSlideFragment
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import com.brarovia.atlas.laeneco.presentation.screen.recorder.RecorderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LaenecoStethoscope

@RunWith(RobolectricTestRunner::class)
class GuideTest : AppTest() {

    @Test
    fun listsSavedAndFoundStethoscopesAndStartsTheDiagnosticOnceConnected() {
        val app = RuntimeEnvironment.getApplication()
        grantPermissions()
        storeUser("Ann")
        val saved = LaenecoStethoscope(app, address = "00:11:22:33:44:66", name = "Laeneco 02")
        // Saved before launch so the guide reads it on opening, which is why this device is
        // expected at the top of the list.
        koin<SharedPreferencesHelper>().saveDevice(saved.device.address)
        val activity = launch()
        (activity.fragment("MAIN") as ProfileFragment).cardFull.performClick()
        waitUntil { activity.fragment("GUIDE") != null }
        val guide = activity.fragment("GUIDE") as GuideFragment
        assertTrue(guide.adapter.getItem(0) is GuideFirstSlideFragment)
        // Position 1 of the guide's adapter must hold GuideThirdSlideFragment, whose device
        // RecyclerView the rest of the test reads.
        val slide = guide.adapter.getItem(1) as GuideThirdSlideFragment

        val found = LaenecoStethoscope(app)
        // One device advertises twice and one has an unrelated name. Only two rows are therefore
        // expected, even though the saved device advertises last.
        listOf(found, LaenecoStethoscope(app, address = "00:11:22:33:44:77", name = "Headphones"), found, saved)
                .forEach { it.advertise() }
        val list: RecyclerView = slide.deviceRecyclerView!!
        // Rows arrive as the advertisements are handled on the main looper, so the test waits for
        // exactly two before reading their names.
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("Laeneco 02", "Laeneco 01"),
                (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.deviceNameTextView).text.toString() })

        // Row 1 is the newly found device, not the saved one, so a successful tap must overwrite
        // the stored address (checked below).
        list.getChildAt(1).performClick()
        waitUntil { activity.top() is RecorderFragment }
        assertNull(activity.fragment("GUIDE"))
        assertTrue(activity.supportFragmentManager.fragments.none { it is GuideThirdSlideFragment }) // its slides went with it
        assertEquals(found.device.address, koin<SharedPreferencesHelper>().loadDevice())
        // dot1 exists only in the recorder's point-by-point layout, which the full card opens.
        assertTrue(activity.top().view!!.findViewById<android.view.View>(R.id.dot1) != null)
    }
}
