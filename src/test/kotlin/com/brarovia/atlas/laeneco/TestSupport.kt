/*
 * Shared helpers for the app's Robolectric tests. waitUntil and passTime drive the main looper
 * and, through AppTest's TestScheduler, the Rx computation clock, so the app's timers advance only
 * when a test says so. offMain runs repository work on an io thread and blocks for the result.
 * koin resolves objects from the app's graph, storeUser and storeMeasurement seed rows, and
 * connectedStethoscope connects a LaenecoStethoscope through BLEManager. launch keeps every
 * controller so that AppTest can destroy them after each test and reset RxJavaPlugins.
 */
package com.brarovia.atlas.laeneco

import android.Manifest
import android.graphics.Rect
import android.bluetooth.BluetoothGattDescriptor
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brarovia.atlas.laeneco.data.BLEManager
import com.brarovia.atlas.laeneco.data.ConnectionStatusCallBack
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import com.brarovia.atlas.laeneco.data.database.UserRepository
import com.brarovia.atlas.laeneco.data.model.MeasurementDatabaseModel
import com.brarovia.atlas.laeneco.data.model.UserDatabaseModel
import com.brarovia.atlas.laeneco.presentation.MainActivity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LaenecoStethoscope
import java.util.UUID

/**
 * Runs the main looper until [condition] holds, giving background (Rx, Room, stethoscope) work time
 * to land, and once more for what that work posted.
 */
fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean) {
    // The deadline uses the wall clock, since the looper's clock only moves when a test advances
    // it.
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // The looper idles again after the condition holds, so work posted by whatever made it
        // true also runs. A waitUntil { true } is therefore two full passes.
        if (condition()) return shadowOf(Looper.getMainLooper()).idle()
        // The condition is tested before the deadline, so it is always checked at least once.
        // After timeoutMillis, check throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // The short sleep hands time to background threads whose results the next idle() will
        // deliver.
        Thread.sleep(10)
    }
}

/** Room refuses the main thread. */
fun <T> offMain(work: () -> T): T = Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet()

/** An object of the app's Koin graph, as its screens get them. */
inline fun <reified T : Any> koin(): T =
        KoinContext.current.instanceRegistry.resolve(InstanceRequest("", T::class, null, emptyParameterDefinition()))

fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Stores a user through the app's repository and makes it the current one. */
fun storeUser(name: String, gender: Int = 0, current: Boolean = true): UserDatabaseModel {
    // Weight and height are fixed at 70 and 170. Only the name and gender vary per call.
    val user = UserDatabaseModel().apply { this.name = name; this.gender = gender; weight = 70; height = 170 }
    // blockingFirst waits for the save's first emission, so the row exists when this returns.
    offMain { koin<UserRepository>().saveUserToDb(user).blockingFirst() }
    // Only the current user's uuid goes to SharedPreferencesHelper; the others are stored rows
    // only.
    if (current) koin<SharedPreferencesHelper>().saveCurrentUserUuid(user.uuid)
    return user
}

fun storeMeasurement(user: UserDatabaseModel, tag: Long, express: Boolean, vararg results: Float): MeasurementDatabaseModel {
    // The tag is stored as the decimal string of the millis (1_600_000_000_000L becomes
    // "1600000000000"), and express as 1 or 0.
    val model = MeasurementDatabaseModel().apply { userGuid = user.uuid; this.tag = tag.toString(); this.express = if (express) 1 else 0 }
    // Results are saved in order as points 1, 2, …: result i goes to point i + 1.
    offMain { results.forEachIndexed { i, result -> koin<MeasurementRepository>().saveMeasurementResult(model, i + 1, result) } }
    return model
}

/** The stand-in stethoscope, connected through the app's BLEManager as a tap in the guide does, with every notification subscribed. */
fun connectedStethoscope(samples: List<Short> = List(800) { (it % 50 * 40).toShort() }): LaenecoStethoscope {
    val stethoscope = LaenecoStethoscope(RuntimeEnvironment.getApplication(), samples = { samples })
    koin<BLEManager>().connectLaenecoDevice(stethoscope.device, object : ConnectionStatusCallBack {
        override fun onDisconnect() {}
    })
    // Enabling notifications on the loading-data characteristic is the step waited for. If the
    // connection never gets there, waitUntil times out after 5 s.
    waitUntil { notifying(stethoscope, Constants.CHARACTERISTIC_LOADING_DATA_UUID) }
    return stethoscope
}

/** Whether the app has switched on the notifications of that characteristic. */
fun notifying(stethoscope: LaenecoStethoscope, characteristic: UUID): Boolean =
        shadowOf(stethoscope.device).bluetoothGatts.lastOrNull()?.getService(Constants.SERVICE_UUID)?.getCharacteristic(characteristic)
                ?.getDescriptor(Constants.DESCRIPTOR_UUID)?.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true

/**
 * Kept at file level and shared across tests. finishActivities empties it after each one.
 */
private val launched = mutableListOf<ActivityController<MainActivity>>()

fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched.add(it) }.get().also { waitUntil { true } }

/** The user leaves the app (home) and comes back to the last launched activity. */
fun leaveAndReturn() {
    // Uses the same controller, so the activity goes through pause, stop, restart and resume.
    launched.last().pause().stop().restart().resume()
    waitUntil { true }
}

/**
 * Base of the app's tests: the activities a test launched end with it, so that none of them hears
 * the next test's events on the app-wide RxBus.
 */
abstract class AppTest {
    /** Rx timers (the recorder's countdown) run on the test's clock, as the looper's do: see [passTime]. */
    private val rxClock = TestScheduler()

    @Before
    fun useTestClock() = RxJavaPlugins.setComputationSchedulerHandler { rxClock }

    @After
    fun finishActivities() {
        // Destroying the activities ends their subscriptions to the app-wide RxBus.
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        waitUntil { true }
        // Reset comes after the activities are destroyed, so their teardown still runs on the test
        // clock. It also removes handlers a test set, such as an error handler.
        RxJavaPlugins.reset()
    }

    fun passTime(millis: Long) {
        // Both clocks move by the same amount, so delayed looper posts and Rx timers stay in step.
        // The closing waitUntil delivers what they emitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rxClock.advanceTimeBy(millis, TimeUnit.MILLISECONDS)
        waitUntil { true }
    }
}

fun AppCompatActivity.fragment(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

/**
 * The manager's last fragment; throws if there is none.
 */
fun AppCompatActivity.top(): Fragment = supportFragmentManager.fragments.last()

/** Every view under [root] (itself included). */
fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/**
 * first throws NoSuchElementException when no TextView under this view shows exactly that text.
 */
fun View.withText(text: String): View = views(this).first { it is TextView && it.text.toString() == text }

/**
 * Only views that are shown count, so text of hidden views does not match.
 */
fun View.texts(): List<String> = views(this).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

/** A user's tap at the middle of what shows of [view], dispatched from the window's root as a finger's is. */
fun tap(view: View) {
    // getGlobalVisibleRect gives the visible part in window coordinates, matching the coordinates
    // the root view dispatches with.
    val shown = Rect().also { view.getGlobalVisibleRect(it) }
    val time = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        // Down and up share one timestamp. Dispatching from the root lets parents intercept as
        // they would a finger.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, it, shown.exactCenterX(), shown.exactCenterY(), 0))
    }
}
