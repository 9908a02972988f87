/*
 * Tests the terms and registration screens. register accepts the terms shown on a launch without a
 * user and returns the NewUserFragment tagged "REGISTER". nameField takes the first EditText
 * outside a NumberPicker, and users reads the stored rows off the main thread. The tests check
 * that blank names are refused, that a female user's birth date, weight and height are stored once
 * despite a double tap, and that the add-new-user row of the profile spinner opens a form that
 * Cancel removes.
 */
package com.brarovia.atlas.laeneco

import android.app.DatePickerDialog
import android.app.Dialog
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.presentation.MainActivity
import com.brarovia.atlas.laeneco.presentation.screen.newuser.NewUserFragment
import com.brarovia.atlas.laeneco.presentation.screen.profile.ProfileFragment
import java.text.DateFormat
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationTest : AppTest() {

    private fun MainActivity.register(): NewUserFragment {
        window.decorView.withText("Accept").performClick()
        waitUntil { fragment("REGISTER") != null }
        return fragment("REGISTER") as NewUserFragment
    }

    /**
     * NumberPicker holds an EditText of its own, so those are skipped to reach the name field.
     */
    private fun nameField(root: android.view.View) = views(root).filterIsInstance<EditText>().first { it.parent !is NumberPicker }

    private fun users() = offMain { koin<UserRepository>().getUsersFromDb().blockingFirst() }

    @Test
    fun acceptingTermsOpensRegistration() {
        assertTrue(launch().register().isAdded)
    }

    @Test
    fun emptyOrSpaceNameIsRefused() {
        val activity = launch()
        val form = activity.register()
        val name = nameField(form.view!!)
        // Both the empty string and a single space must be refused with the input_name error.
        for (text in listOf("", " ")) {
            name.setText(text)
            // Clearing the error first makes the assertion see the error set by this tap, not one
            // left by the previous round.
            name.error = null
            form.view!!.withText("Next").performClick()
            waitUntil { true }
            assertEquals(activity.getString(R.string.input_name), name.error?.toString())
        }
        // Gives a save that might have started on a background thread time to land before checking
        // that no user was stored and the profile never opened.
        Thread.sleep(200)
        waitUntil { true }
        assertTrue(users().isEmpty())
        assertTrue(activity.fragment("MAIN") == null)
    }

    @Test
    fun registersFemaleWithBirthDateWeightAndHeight() {
        val activity = launch()
        val form = activity.register()
        val root = form.view!!
        nameField(root).setText("Eva")

        // The gender options are found by their visible text. The selected one's parent gets the
        // female selector background and white text, while the other keeps colorPrimaryDark.
        val female = root.withText("Female") as TextView
        val male = root.withText("Male") as TextView
        female.performClick()
        assertEquals(R.drawable.gender_selector_female, shadowOf((female.parent as android.view.View).background).createdFromResId)
        assertEquals(activity.getColor(R.color.white), female.currentTextColor)
        assertEquals(activity.getColor(R.color.colorPrimaryDark), male.currentTextColor)
        val avatar = views(root).filterIsInstance<android.widget.ImageView>().first()
        assertEquals(R.drawable.avatar_female, shadowOf(avatar.drawable).createdFromResId)

        val format = DateFormat.getDateInstance(DateFormat.SHORT)
        // The date field starts out showing today's date in the short format, which is how it is
        // found.
        val dateField = root.withText(format.format(System.currentTimeMillis()))
        dateField.performClick()
        waitUntil { ShadowDialog.getLatestDialog() is DatePickerDialog }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(1990, Calendar.MAY, 17)
            getButton(Dialog.BUTTON_POSITIVE).performClick()
        }
        // clear() zeroes every field, so birth is local midnight of the chosen day, the value
        // expected both in the field and in the stored row.
        val birth = Calendar.getInstance().apply { clear(); set(1990, Calendar.MAY, 17) }.timeInMillis
        waitUntil { (dateField as TextView).text == format.format(birth) }

        // Destructuring takes the first two NumberPickers, weight then height, and fails if there
        // are fewer.
        val (weight, height) = views(root).filterIsInstance<NumberPicker>()
        weight.value = 72
        height.value = 181
        val errors = mutableListOf<Throwable>()
        // Collects Rx errors that reach the global handler, so a failure of the second save that
        // is not handled shows up in the final assertion.
        RxJavaPlugins.setErrorHandler { errors += it }
        root.withText("Next").performClick()
        root.withText("Next").performClick() // a double tap saves once, and the second save's failure is handled

        waitUntil { activity.fragment("MAIN") is ProfileFragment }
        val user = users().single()
        // gender 1 stands for female here, and exactly one row must exist after the double tap.
        assertEquals(listOf<Any>("Eva", 1, birth, 72, 181), listOf<Any>(user.name, user.gender, user.birthDate, user.weight, user.height))
        assertEquals(user.uuid, koin<SharedPreferencesHelper>().getCurrentUserUuid())
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun addNewUserOpensFormOverProfileWithCancel() {
        grantPermissions()
        storeUser("Ann")
        val activity = launch()
        val spinner = activity.findViewById<Spinner>(R.id.user_list)
        waitUntil { spinner.adapter?.count == 2 }
        assertEquals(activity.getString(R.string.add_new_user), spinner.adapter.getView(1, null, spinner).findViewById<TextView>(R.id.item_name).text.toString())
        spinner.setSelection(1)
        waitUntil { activity.fragment("ADD_USER") is NewUserFragment }
        activity.fragment("ADD_USER")!!.view!!.withText("Cancel").performClick()
        waitUntil { activity.fragment("ADD_USER") == null }
        assertTrue(activity.top() is ProfileFragment)
    }
}
