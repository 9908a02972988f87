/*
 * Tests the profile's user spinner: making another user current, deleting another user, and
 * deleting the only user. The spinner helper waits until the adapter holds one row per user plus
 * the add-new row. deleteIcon builds a dropdown row to reach its delete button, and confirm
 * presses the positive button of the latest dialog. folder creates a directory named by a user's
 * uuid on external storage, with one file in it, so its deletion can be observed.
 */
package com.brarovia.atlas.laeneco

import android.app.AlertDialog
import android.os.Environment
import android.view.View
import android.widget.Spinner
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.presentation.MainActivity
import com.brarovia.atlas.laeneco.presentation.screen.newuser.NewUserFragment
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UsersTest : AppTest() {

    private fun MainActivity.spinner(users: Int): Spinner {
        waitUntil { findViewById<Spinner>(R.id.user_list)?.adapter?.count == users + 1 }
        return findViewById(R.id.user_list)
    }

    /** The delete (close) icon of the spinner's row [position], as its dropdown shows it. */
    private fun Spinner.deleteIcon(position: Int): View =
            adapter.getDropDownView(position, null, this).findViewById(R.id.item_action_button)

    private fun confirm() {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun uuids() = offMain { koin<UserRepository>().getUsersFromDb().blockingFirst().map { it.uuid } }

    private fun folder(uuid: String) = File(Environment.getExternalStorageDirectory(), uuid).apply { mkdirs(); File(this, "a.wav").writeText("x") }

    @Test
    fun choosingAnotherUserMakesItCurrentAndReloadsProfile() {
        grantPermissions()
        storeUser("Ann")
        val activity = launch()
        activity.spinner(1)
        // Stored after launch; the count of 3 in the next call shows that the open list picks the
        // new user up.
        val bob = storeUser("Bob", current = false) // joins the open list
        activity.spinner(2).setSelection(1)
        // The replaced profile is kept so the test can check afterwards that its
        // CompositeDisposable was cleared.
        val left = activity.fragment("MAIN") as ProfileFragment
        waitUntil { koin<SharedPreferencesHelper>().getCurrentUserUuid() == bob.uuid }
        // The current uuid changes first, then the profile is rebuilt showing the new user and not
        // the old one.
        waitUntil { activity.fragment("MAIN")!!.view?.texts()?.contains("Bob") == true }
        assertFalse(activity.fragment("MAIN")!!.view!!.texts().contains("Ann"))
        assertEquals(0, left.disposable.size())
    }

    @Test
    fun deletingAnotherUserRemovesRowEntryAndFolder() {
        grantPermissions()
        val ann = storeUser("Ann")
        val bob = storeUser("Bob", current = false)
        val bobFolder = folder(bob.uuid)
        val activity = launch()
        val spinner = activity.spinner(2)
        // The current user's row, at position 0, hides its delete icon.
        assertEquals(View.GONE, spinner.deleteIcon(0).visibility)
        spinner.deleteIcon(1).performClick()
        confirm()
        // Both the database and the spinner must drop the row: one remaining user plus the add-new
        // row makes 2.
        waitUntil { uuids() == listOf(ann.uuid) && spinner.adapter.count == 2 }
        assertEquals("Ann", spinner.adapter.getItem(0).toString())
        assertFalse(bobFolder.exists())
        assertEquals(ann.uuid, koin<SharedPreferencesHelper>().getCurrentUserUuid())
    }

    @Test
    fun deletingTheOnlyCurrentUserReturnsToRegistration() {
        grantPermissions()
        val ann = storeUser("Ann")
        val annFolder = folder(ann.uuid)
        val activity = launch()
        activity.spinner(1).deleteIcon(0).performClick()
        confirm()
        waitUntil { activity.fragment("REGISTER") is NewUserFragment && uuids().isEmpty() }
        // Deleting the only user clears the current uuid (null or empty are both accepted),
        // removes the user's folder and reopens registration.
        assertTrue(koin<SharedPreferencesHelper>().getCurrentUserUuid().isNullOrEmpty())
        assertFalse(annFolder.exists())
    }
}
