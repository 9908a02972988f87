/*
 * Tests the BLE manager against a simulated stethoscope. Connecting stores the device's address,
 * turns on notifications for the sensor and recording characteristics, and publishes sensor and
 * connection changes on RxBus. A requested recording comes back as the same samples, with progress
 * published along the way.
 */
package com.brarovia.atlas.laeneco

import android.bluetooth.BluetoothProfile
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.RxBus

@RunWith(RobolectricTestRunner::class)
class BleManagerTest : AppTest() {

    @Test
    fun connectsSubscribesInTurnAndPublishesStates() {
        // Subscribed before connecting, because the bus does not replay the connected event.
        val connected = RxBus.listen(RxBus.LaenecoConnected::class.java).map { it.isConnected }.test()
        val sensor = RxBus.listen(RxBus.LaenecoSensorState::class.java).map { it.isSensorTouched }.test()
        val stethoscope = connectedStethoscope()

        assertEquals(stethoscope.device.address, koin<SharedPreferencesHelper>().loadDevice())
        assertTrue(notifying(stethoscope, Constants.CHARACTERISTIC_SENSOR_STATE_UUID))
        assertTrue(notifying(stethoscope, Constants.CHARACTERISTIC_RECORDING_STATE_UUID))
        stethoscope.touchSensor(true)
        stethoscope.touchSensor(false)
        // Events arrive from other threads, so the test waits for the count before comparing the
        // values.
        waitUntil { sensor.valueCount() == 2 }
        sensor.assertValues(true, false)

        // A simulated disconnect must publish false and close the last GATT the manager opened.
        shadowOf(stethoscope.device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        waitUntil { connected.valueCount() == 2 }
        connected.assertValues(true, false)
        assertTrue(shadowOf(shadowOf(stethoscope.device).bluetoothGatts.last()).isClosed)
    }

    @Test
    fun recordingIsAskedForAndDecodedBack() {
        // steps of one-byte (|d| < 64) and two-byte halved differences, of both signs
        val samples = listOf<Short>(0, 2, -2, 100, 0, 300, -1000, 8000, -8000, 126, 0, -128, 32000, 32766)
        val stethoscope = connectedStethoscope(samples)
        // These are subscribed before the start request, so that no state is missed.
        val recording = RxBus.listen(RxBus.LaenecoRecordingState::class.java).map { it.isRecording }.test()
        val loaded = RxBus.listen(RxBus.LaenecoLoadingComplete::class.java).map { it.byteStream }.test()
        val progress = RxBus.listen(RxBus.LaenecoLoadingProgress::class.java).map { it.progress }.test()

        koin<com.brarovia.atlas.laeneco.data.BLEManager>().sendStartRecording(3)
        waitUntil { recording.valueCount() == 1 }
        // Nothing is loaded before the recording time has passed.
        assertFalse(loaded.valueCount() > 0)
        // Moves the clock past one recording's length, which ends the recording and starts the
        // transfer.
        passTime(Constants.SINGLE_RECORDING_DURATION_MILLIS)
        waitUntil { loaded.valueCount() == 1 }

        recording.assertValues(true, false)
        assertTrue(stethoscope.lastStream.any { it.toInt() and 0x80 != 0 })
        // The decoded samples must equal the ones the stethoscope was given, in order.
        assertEquals(samples, loaded.values()[0])
        // after each packet but the last: percent of the stream's bytes (15 a packet) received
        val size = stethoscope.lastStream.size
        // For a 50-byte stream, packets end at 15, 30 and 45, giving 30, 60 and 90 (integer
        // division). The last packet publishes no progress.
        assertEquals((15 until size step 15).map { it * 100 / size }, progress.values())
    }
}
