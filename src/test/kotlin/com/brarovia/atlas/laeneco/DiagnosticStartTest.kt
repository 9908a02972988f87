/*
 * Tests what the profile's express and full cards do before a diagnosis. With no network, a dialog
 * appears and the guide does not open. With a network but no stethoscope, the guide opens. With a
 * connected stethoscope, the recorder opens once permissions are given, in the full layout or the
 * express one.
 */
package com.brarovia.atlas.laeneco

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.brarovia.atlas.laeneco.presentation.screen.guide.GuideFragment
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import com.brarovia.atlas.laeneco.presentation.screen.recorder.RecorderFragment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DiagnosticStartTest : AppTest() {

    @Test
    fun noNetworkShowsDialogNoStethoscopeOpensGuide() {
        grantPermissions()
        storeUser("Ann")
        val activity = launch()
        val profile = activity.fragment("MAIN") as ProfileFragment
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // A null active network counts as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        profile.cardExpress.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // With the dialog showing, the guide must not have opened.
        assertNull(activity.fragment("GUIDE"))

        shadowOf(connectivity).setActiveNetworkInfo(network)
        profile.cardFull.performClick()
        waitUntil { activity.fragment("GUIDE") is GuideFragment }
    }

    @Test
    fun connectedStartsRecorderOncePermissionsAreGiven() {
        storeUser("Ann")
        val activity = launch()
        connectedStethoscope()
        val profile = activity.fragment("MAIN") as ProfileFragment

        // asked at once by the profile and refused, then asked again by the tap and given
        answerPermissions(activity, PackageManager.PERMISSION_DENIED)
        profile.cardFull.performClick()
        waitUntil { true }
        // Refused permissions keep the profile on top.
        assertTrue(activity.top() is ProfileFragment)
        grantPermissions()
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED)
        waitUntil { activity.top() is RecorderFragment }
        // dot10 exists only in the full layout, and the express recorder at the end lacks it.
        assertNotNull(activity.top().view!!.findViewById(R.id.dot10))

        activity.onBackPressed()
        waitUntil { activity.top() is ProfileFragment }
        profile.cardExpress.performClick()
        waitUntil { activity.top() is RecorderFragment }
        assertNull(activity.top().view!!.findViewById(R.id.dot10))
    }

    /** The user answers the permission dialog (the system's answer also ends the pending request). */
    private fun answerPermissions(activity: Activity, result: Int) {
        // The request the activity made last: its code and permissions.
        val request = shadowOf(activity).lastRequestedPermission
        // Without clearing this flag, the activity would treat its next request as still pending
        // and not pass it on.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        // The same answer is given for each of three permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { result })
    }
}
