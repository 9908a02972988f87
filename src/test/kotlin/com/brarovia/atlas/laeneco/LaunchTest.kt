/*
 * Checks the first screen: with no stored user the top fragment is TermsFragment. After
 * permissions are granted and a current user is stored, a fresh launch puts ProfileFragment under
 * the tag "MAIN".
 */
package com.brarovia.atlas.laeneco

import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import com.brarovia.atlas.laeneco.presentation.screen.terms.TermsFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {

    @Test
    fun withoutUserShowsTermsElseProfile() {
        assertTrue(launch().top() is TermsFragment)

        grantPermissions()
        storeUser("Ann")
        assertTrue(launch().fragment("MAIN") is ProfileFragment)
    }
}
