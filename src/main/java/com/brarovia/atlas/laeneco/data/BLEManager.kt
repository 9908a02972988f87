/*
 * Connects to one BLE device, turns on notifications for three characteristics one after another,
 * and turns their updates into RxBus events. After a connection succeeds, service discovery runs.
 * Then onServicesDiscovered and each onDescriptorWrite subscribe the next characteristic still
 * missing, because a GATT client runs one operation at a time. When a recording-state packet
 * reports that recording stopped, the expected size is stored and a load command is written.
 * Loading-data packets are then buffered until their total covers that size, and the payloads are
 * decoded into 16-bit samples. All state lives in fields of this one instance and is reset on
 * disconnect.
 */
package com.brarovia.atlas.laeneco.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import com.brarovia.atlas.laeneco.Constants.Companion.CHARACTERISTIC_LOADING_DATA_UUID
import com.brarovia.atlas.laeneco.Constants.Companion.CHARACTERISTIC_LOADING_MANAGER_UUID
import com.brarovia.atlas.laeneco.Constants.Companion.CHARACTERISTIC_RECORDING_MANAGER_UUID
import com.brarovia.atlas.laeneco.Constants.Companion.CHARACTERISTIC_RECORDING_STATE_UUID
import com.brarovia.atlas.laeneco.Constants.Companion.CHARACTERISTIC_SENSOR_STATE_UUID
import com.brarovia.atlas.laeneco.Constants.Companion.CHARSET_ISO_8859_1
import com.brarovia.atlas.laeneco.Constants.Companion.DESCRIPTOR_UUID
import com.brarovia.atlas.laeneco.Constants.Companion.META_DATA_LENGTH
import com.brarovia.atlas.laeneco.Constants.Companion.SERVICE_UUID
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.UUID
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import unnamed.RxBus

class BLEManager(val context: Context) : BluetoothGattCallback(), KoinComponent {

    /**
     * Injected lazily through Koin and used only to remember the address of the device being
     * connected.
     */
    private val prefs by inject<SharedPreferencesHelper>()

    private var gatt: BluetoothGatt? = null

    /**
     * Set from the result of each subscription request. They decide which characteristic
     * onDescriptorWrite subscribes next and are cleared on disconnect.
     */
    private var subscribedSensor = false
    private var subscribedRecording = false
    private var subscribedLoading = false

    /**
     * Held weakly so this manager does not keep the caller alive; if the callback has been
     * collected, the disconnect notice is silently skipped.
     */
    private var connectionCallback: WeakReference<ConnectionStatusCallBack?> = WeakReference(null)

    /**
     * Raw loading packets in arrival order, headers included; currentByteListSize is the sum of
     * their lengths.
     */
    private var bytesList = arrayListOf<ByteArray>()
    private var currentByteListSize = 0

    /**
     * Payload bytes expected for the current download, read from the stop-recording packet.
     */
    private var dataSize: Int = 0

    /**
     * Ignored while a gatt exists, so a second call cannot open a parallel connection; autoConnect
     * is false, so this is a direct one-time connection attempt.
     */
    fun connectLaenecoDevice(bluetoothDevice: BluetoothDevice, connectionStatusCallBack: ConnectionStatusCallBack) {
        if (gatt == null) {
            saveDevice(bluetoothDevice)
            connectionCallback = WeakReference(connectionStatusCallBack)
            gatt = bluetoothDevice.connectGatt(context, false, this)
        }
    }

    private fun saveDevice(bluetoothDevice: BluetoothDevice) {
        val address = bluetoothDevice.address
        prefs.saveDevice(address)
    }

    // Only STATE_CONNECTED counts as connected; every other state is handled as a disconnect
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        val connected = newState == BluetoothProfile.STATE_CONNECTED

        if (connected) {
            gatt?.discoverServices()
        } else {
            // Closing and clearing gatt lets connectLaenecoDevice start a fresh connection, and
            // resetting the flags makes the next session subscribe all three characteristics
            // again.
            gatt?.close()
            this.gatt = null

            connectionCallback.get()?.onDisconnect()
            subscribedSensor = false
            subscribedRecording = false
            subscribedLoading = false
        }
        // Published for both outcomes, carrying true only for STATE_CONNECTED.
        RxBus.publish(RxBus.LaenecoConnected(connected))
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // Starts the chain; the remaining subscriptions follow from onDescriptorWrite, since a
        // second descriptor write issued now would overlap the first.
        subscribedSensor = subscribeBLENotifications(CHARACTERISTIC_SENSOR_STATE_UUID)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        Log.i("onDescriptorWrite", "subscribedSensor $subscribedSensor, subscribedRecording $subscribedRecording, " +
                "subscribedLoading $subscribedLoading")
        // Each completed descriptor write triggers the next subscription in the fixed order
        // sensor, recording, loading; once all three flags are set, further writes do nothing.
        if (!subscribedSensor) {
            subscribedSensor = subscribeBLENotifications(CHARACTERISTIC_SENSOR_STATE_UUID)
        } else if (!subscribedRecording) {
            subscribedRecording = subscribeBLENotifications(CHARACTERISTIC_RECORDING_STATE_UUID)
        } else if (!subscribedLoading) {
            subscribedLoading = subscribeBLENotifications(CHARACTERISTIC_LOADING_DATA_UUID)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        super.onCharacteristicChanged(gatt, characteristic)
        val bytes = characteristic?.value
        Log.i("${characteristic?.uuid} value: ", Arrays.toString(bytes))
        // Notifications from any other characteristic are logged and ignored.
        when (characteristic?.uuid) {
            CHARACTERISTIC_SENSOR_STATE_UUID -> {
                onSensorStateChange(bytes!!)
            }
            CHARACTERISTIC_RECORDING_STATE_UUID -> {
                onRecordingStateChange(bytes!!)
            }
            CHARACTERISTIC_LOADING_DATA_UUID -> {
                onLoadingData(bytes!!)
            }
        }
    }

    private fun onSensorStateChange(value: ByteArray) {
        if (value.isEmpty()) {
            return
        }
        // Only a first byte of exactly 1 means true; any other value, such as 2, publishes false.
        val sensorState = value[0].toInt() == 1
        RxBus.publish(RxBus.LaenecoSensorState(sensorState))
    }

    private fun onRecordingStateChange(value: ByteArray) {
        if (value.isEmpty()) {
            return
        }
        val recording = value[0].toInt() == 1
        RxBus.publish(RxBus.LaenecoRecordingState(recording))
        if (!recording) {
            // A stop packet shorter than 8 bytes carries no size, so no download starts.
            if (value.size < 8) {
                return
            }
            // ByteBuffer reads big-endian, so bytes 00 00 04 00 at positions 4..7 give a dataSize
            // of 1024.
            dataSize = ByteBuffer.wrap(value.copyOfRange(4, 8)).int
            // The buffer is cleared before the load command is sent, so packets from an earlier
            // download stay out of this one; byte 1 is passed on as the record number.
            currentByteListSize = 0
            bytesList.clear()
            sendStartLoading(value[1].toInt())
        }
    }

    private fun onLoadingData(value: ByteArray) {
        // Packets too short to hold a header are dropped and counted nowhere.
        if (value.size < META_DATA_LENGTH) {
            return
        }
        addBytes(value)
        // The download is complete once the bytes received, minus one header per packet, reach
        // dataSize. For example, a dataSize of 1024 is reached when the payloads without headers
        // sum to at least 1024, however many packets carried them.
        if (currentByteListSize >= dataSize + bytesList.size * META_DATA_LENGTH) {
            val list = transformationBytes()
            RxBus.publish(RxBus.LaenecoLoadingComplete(list))
        } else {
            // Percent of the recording's bytes received, without the packet headers.
            RxBus.publish(RxBus.LaenecoLoadingProgress((currentByteListSize - bytesList.size * META_DATA_LENGTH) * 100 / dataSize))
        }
    }

    private fun subscribeBLENotifications(char: UUID): Boolean {
        val service = this.gatt?.getService(SERVICE_UUID)
        if (service != null) {
            val characteristic = service.getCharacteristic(char)
            // Enabling notifications locally only routes them to this client. Writing
            // ENABLE_NOTIFICATION_VALUE to the descriptor asks the device to send them, and its
            // completion arrives in onDescriptorWrite. Returns true only if that write was
            // started.
            if (gatt?.setCharacteristicNotification(characteristic, true)!!) {
                val descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID)
                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    return gatt!!.writeDescriptor(descriptor)
                }
            }
        } else {
            // A connection without the expected service is closed and forgotten, without calling
            // onDisconnect.
            gatt?.close()
            gatt = null
        }
        return false
    }

    /**
     * Concatenates each packet's payload after its header, decodes the variable-length values,
     * then turns them into absolute samples. Returns an empty list only if the charset is not
     * supported.
     */
    private fun transformationBytes(): List<Short> {
        val byteArray = ByteArrayOutputStream()
        for (bytes in bytesList) {
            if (bytes.size < META_DATA_LENGTH) {
                continue
            }
            try {
                byteArray.write(bytes.copyOfRange(META_DATA_LENGTH, bytes.size))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            // ISO-8859-1 maps every byte 0..255 to the char with the same code, so decompress sees
            // unsigned byte values.
            val byteStream = String(byteArray.toByteArray(), CHARSET_ISO_8859_1).toCharArray()
            val shortList = decompress(byteStream)
            reconstitution(shortList)
            return shortList
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return arrayListOf()
    }

    // A byte with the high bit clear holds a 6-bit value (bit 6 = sign); with it set, it starts a two-byte value
    private fun decompress(byteStream: CharArray): MutableList<Short> {
        val shortList = arrayListOf<Short>()
        var prevByte: Short = 0
        // True while the high part of a two-byte value waits for its low byte; a trailing high
        // byte with no partner is dropped.
        var flagStatic = false
        var flagPositive = 1

        // Worked example: 0x05 gives 5 and 0x45 gives -5. 0x83 followed by 0x10 gives (3 shl 8 or
        // 0x10) = 784, and 0xC3 first instead gives -784. Two-byte magnitudes reach at most
        // 0x3FFF.
        for (byte in byteStream) {
            if (!flagStatic) {
                if (byte.toInt() and 0b10000000 == 0) {
                    if (byte.toInt() and 0b01000000 == 0) {
                        shortList.add(byte.toShort())
                    } else {
                        shortList.add((-(byte.toInt() and 0b00111111)).toShort())
                    }
                } else {
                    flagPositive = if (byte.toInt() and 0b01000000 == 0) 1 else -1
                    prevByte = (byte.toInt() and 0b00111111).toShort()
                    flagStatic = true
                }
            } else {
                shortList.add((((prevByte.toInt() shl 8) or (byte.toInt())) * flagPositive).toShort())
                flagStatic = false
            }
        }
        return shortList
    }

    /**
     * Turns deltas into running values in place: each entry becomes twice itself plus the previous
     * result, so deltas 5, -5, 3 become 10, 0, 6. toShort wraps any overflow to 16 bits.
     */
    private fun reconstitution(shortList: MutableList<Short>) {
        var preValueEl: Short = 0
        for (i in 0 until shortList.size) {
            shortList[i] = (2 * shortList[i] + preValueEl).toShort()
            preValueEl = shortList[i]
        }
    }

    /**
     * Writes command byte 1, then the counter truncated to one byte, then four fixed bytes. Does
     * nothing when no service is found, and the write result is not checked.
     */
    fun sendStartRecording(counter: Int) {
        val service = this.gatt?.getService(SERVICE_UUID)
        if (service != null) {
            val characteristic = service.getCharacteristic(CHARACTERISTIC_RECORDING_MANAGER_UUID)
            characteristic.value = byteArrayOf(1, counter.toByte(), 23, 112, 31, 64)
            Log.i("${service.uuid} sendStartRecording", Arrays.toString(characteristic.value))
            gatt?.writeCharacteristic(characteristic)
        }
    }

    /**
     * Asks the device to send recording recordNumber; its packets then arrive through
     * onLoadingData.
     */
    private fun sendStartLoading(recordNumber: Int) {
        val service = this.gatt?.getService(SERVICE_UUID)
        if (service != null) {
            val characteristic = service.getCharacteristic(CHARACTERISTIC_LOADING_MANAGER_UUID)
            characteristic.value = byteArrayOf(2, recordNumber.toByte())
            Log.i("${service.uuid} sendStartLoading", Arrays.toString(characteristic.value))
            gatt?.writeCharacteristic(characteristic)
        }
    }

    /**
     * Counts the full packet length, header included; onLoadingData subtracts one header per
     * packet from this total.
     */
    private fun addBytes(bytes: ByteArray) {
        bytesList.add(bytes)
        currentByteListSize += bytes.size
    }

}
