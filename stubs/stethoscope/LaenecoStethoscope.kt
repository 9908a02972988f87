// Stand-in for the Laeneco stethoscope, a Bluetooth LE device that can't be had here. It plays the
// device's part towards BLEManager through Robolectric's Bluetooth: it is found by scanning, it
// connects, offers SERVICE_UUID with its characteristics, reports its sensor, and answers the
// start-recording write by recording the samples its caller gives and streaming them back in the
// compressed format that BLEManager decodes. Like a real device it answers asynchronously, on a
// thread of its own.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.brarovia.atlas.laeneco.Constants
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

class LaenecoStethoscope(
        private val context: Context,
        address: String = "00:11:22:33:44:55",
        name: String = "Laeneco 01",
        /** The samples the device hears for each recording it is asked for. */
        var samples: () -> List<Short> = { List(Constants.HZ * Constants.SINGLE_RECORDING_DURATION_SECONDS) { 0 } }
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val handler = Handler(HandlerThread("Laeneco GATT").apply { start() }.looper)
    private val service = BluetoothGattService(Constants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    /** The encoded stream of the last recording, as it was sent. */
    var lastStream: ByteArray = ByteArray(0)
        private set

    init {
        shadowOf(device).setName(name)
        listOf(Constants.CHARACTERISTIC_SENSOR_STATE_UUID, Constants.CHARACTERISTIC_RECORDING_STATE_UUID,
                Constants.CHARACTERISTIC_RECORD_LIST_UUID, Constants.CHARACTERISTIC_LOADING_DATA_UUID).forEach {
            val characteristic = BluetoothGattCharacteristic(it, PROPERTY_NOTIFY, 0)
            characteristic.addDescriptor(BluetoothGattDescriptor(Constants.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
        }
        listOf(Constants.CHARACTERISTIC_RECORDING_MANAGER_UUID, Constants.CHARACTERISTIC_LOADING_MANAGER_UUID).forEach {
            service.addCharacteristic(BluetoothGattCharacteristic(it, PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        // The app's connectGatt reaches the device: it takes the connection and answers once that
        // call has returned (the main looper's next turn), as a radio round trip would.
        shadowOf(device).setGattConnectionInterceptor { connection ->
            val shadow = Shadow.extract<ShadowBluetoothGatt>(connection)
            app = shadow.gattCallback
            gatt = connection
            shadow.addDiscoverableService(service)
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
            shadow.setGattCallback(Link())
            Handler(Looper.getMainLooper()).post { handler.post(::connected) }
        }
    }

    private fun connected() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
        Shadow.extract<ShadowBluetoothGatt>(gatt).notifyConnection(device.address)
    }

    /** Answers a running scan, as the device does while it is switched on. */
    fun advertise() {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering) {
            context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
    }

    /** The skin sensor is touched (or let go). */
    fun touchSensor(touched: Boolean) = notify(Constants.CHARACTERISTIC_SENSOR_STATE_UUID, byteArrayOf(if (touched) 1 else 0))

    /** Between the app and the shadow GATT: callbacks reach the app asynchronously, writes reach the device. */
    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { app?.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { app?.onServicesDiscovered(gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { app?.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val command = characteristic.value.copyOf()
            handler.post { app?.onCharacteristicWrite(gatt, characteristic, status) }
            when (characteristic.uuid) {
                Constants.CHARACTERISTIC_RECORDING_MANAGER_UUID -> if (command[0].toInt() == 1) record(command)
                Constants.CHARACTERISTIC_LOADING_MANAGER_UUID -> if (command[0].toInt() == 2) load()
            }
        }
    }

    /** Command [1, record, duration ms (2 bytes), rate Hz (2 bytes)]: records, then reports the size. */
    private fun record(command: ByteArray) {
        val duration = ByteBuffer.wrap(command, 2, 2).short.toLong()
        lastStream = encode(samples())
        notify(Constants.CHARACTERISTIC_RECORDING_STATE_UUID, byteArrayOf(1, command[1]))
        handler.postDelayed({
            val done = ByteBuffer.allocate(8).put(0).put(command[1]).putShort(0).putInt(lastStream.size).array()
            notify(Constants.CHARACTERISTIC_RECORDING_STATE_UUID, done)
        }, duration)
    }

    /** Command [2, record]: streams the record in packets of a 5-byte header and up to 15 bytes. */
    private fun load() {
        var offset = 0
        var packet = 0
        while (offset < lastStream.size) {
            val end = minOf(offset + 15, lastStream.size)
            val header = ByteBuffer.allocate(5).put(2).putInt(packet++).array()
            notify(Constants.CHARACTERISTIC_LOADING_DATA_UUID, header + lastStream.copyOfRange(offset, end))
            offset = end
        }
    }

    private fun notify(uuid: java.util.UUID, value: ByteArray) = handler.post {
        val characteristic = service.getCharacteristic(uuid)
        characteristic.value = value
        app?.onCharacteristicChanged(gatt, characteristic)
    }

    companion object {
        /**
         * Halved differences to the previous reconstructed sample: |d| < 64 in one byte (bit 6 the
         * sign), else two bytes with bit 7 set, bit 6 the sign and 14 bits of magnitude.
         */
        fun encode(samples: List<Short>): ByteArray {
            val out = ByteArrayOutputStream()
            var previous = 0
            for (sample in samples) {
                val difference = Math.floorDiv(sample - previous, 2).coerceIn(-0x3FFF, 0x3FFF)
                previous += 2 * difference
                val magnitude = Math.abs(difference)
                val sign = if (difference < 0) 0x40 else 0
                if (magnitude < 0x40) {
                    out.write(sign or magnitude)
                } else {
                    out.write(0x80 or sign or (magnitude shr 8))
                    out.write(magnitude and 0xFF)
                }
            }
            return out.toByteArray()
        }
    }
}
