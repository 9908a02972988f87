/*
 * Lists scanned Bluetooth devices and lets the user connect to one by tapping its row. Each row's
 * holder passes itself to BLEManager as the connection callback, shows a progress bar while
 * connecting, and switches back to the state icon when onDisconnect fires.
 */
package com.brarovia.atlas.laeneco.presentation.screen.guide

import android.bluetooth.BluetoothDevice
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.BLEManager
import com.brarovia.atlas.laeneco.data.ConnectionStatusCallBack

import kotlinx.android.synthetic.main.device_list_item.view.*

import org.jetbrains.anko.runOnUiThread

import java.util.Locale

class DeviceAdapter(val bleManager: BLEManager) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {


    private val deviceArrayList = arrayListOf<BluetoothDevice>()

    fun addDevice(device: BluetoothDevice) {
        // There is no duplicate check, so adding the same device twice shows two rows.
        deviceArrayList.add(device)
        // Rebinds every visible row, even though only one item was appended.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.device_list_item, parent, false)
        return DeviceViewHolder(v)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.onBind(deviceArrayList[position])
    }

    override fun getItemCount(): Int {
        return deviceArrayList.size
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        ConnectionStatusCallBack {

        fun onBind(bluetoothDevice: BluetoothDevice) {
            // Unnamed devices fall back to their hardware address, so every row has a label.
            val deviceName = String.format(
                Locale.ENGLISH, "%s", if (bluetoothDevice.name != null) {
                    bluetoothDevice.name
                } else {
                    bluetoothDevice.address
                }
            )
            with(itemView) {
                deviceNameTextView.text = deviceName
                setOnClickListener {
                    bleManager.connectLaenecoDevice(bluetoothDevice, this@DeviceViewHolder)
                    // The icon is hidden and the spinner shown; in this class only onDisconnect
                    // restores them.
                    deviceStateImageView.visibility = View.INVISIBLE
                    deviceStateProgressBar.visibility = View.VISIBLE
                }
            }
        }

        override fun onDisconnect() {
            with(itemView) {
                // Posted to the UI thread so the view changes work whichever thread delivers the
                // callback.
                context.runOnUiThread {
                    deviceStateImageView.visibility = View.VISIBLE
                    deviceStateProgressBar.visibility = View.INVISIBLE
                }
            }
        }
    }
}
