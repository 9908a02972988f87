/*
 * Builds, in code with Anko, a bold title above a list that fills the rest of the screen, then
 * lists Bluetooth devices in it. After the view is created, it adds the address saved in
 * preferences, if any, and then registers a broadcast receiver and starts discovery. The receiver
 * appends each newly found device whose name starts with a fixed prefix to both a local list and
 * the adapter. It restarts discovery whenever a scan finishes or the adapter state changes, so
 * scanning runs until clearResources, called from onStop, unregisters the receiver and cancels
 * discovery.
 */
package com.brarovia.atlas.laeneco.presentation.screen.guide.slides

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.ConstraintSet.PARENT_ID
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import com.brarovia.atlas.laeneco.data.BLEManager
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import com.brarovia.atlas.laeneco.presentation.screen.guide.DeviceAdapter
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.BOTTOM
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.LEFT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.RIGHT
import org.jetbrains.anko.constraint.layout.ConstraintSetBuilder.Side.TOP
import org.jetbrains.anko.constraint.layout.applyConstraintSet
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.koin.android.ext.android.inject

class GuideThirdSlideFragment : Fragment() {
    /**
     * Set in onCreateView and null before that, so every later use goes through a safe call.
     */
    var deviceRecyclerView: RecyclerView? = null

    private val bleManager: BLEManager by inject()
    private val prefs: SharedPreferencesHelper by inject()
    private var deviceAdapter: DeviceAdapter? = null
    /**
     * Holds every device passed to the adapter so that ACTION_FOUND can skip repeats, and
     * BluetoothDevice equality compares addresses.
     */
    private val deviceArrayList = arrayListOf<BluetoothDevice>()
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var receiver: BluetoothDeviceReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            constraintLayout {
                val titleTextView = textView {
                    id = View.generateViewId()
                    textSize = 18f
                    typeface = Typeface.DEFAULT_BOLD
                    textColor = ContextCompat.getColor(context, R.color.device_text_color)
                    text = getString(R.string.guide_text_second)
                }.lparams(width = wrapContent, height = wrapContent)
                deviceRecyclerView = recyclerView {
                    id = View.generateViewId()
                }.lparams(width = matchParent, height = dip(0))
                applyConstraintSet {
                    titleTextView {
                        connect(
                            TOP to TOP of PARENT_ID margin dip(10),
                            LEFT to LEFT of PARENT_ID margin dip(25),
                            BOTTOM to TOP of deviceRecyclerView!!
                        )
                    }
                    // The non-null assertion holds because the property was assigned earlier in
                    // this same block.
                    deviceRecyclerView!! {
                        connect(
                            TOP to BOTTOM of titleTextView margin dip(11),
                            LEFT to LEFT of PARENT_ID,
                            RIGHT to RIGHT of PARENT_ID,
                            BOTTOM to BOTTOM of PARENT_ID
                        )
                    }
                }
            }
        }.view
    }

    /**
     * The adapter field must be set before initDeviceAdapter because loadDevices resolves the
     * saved address through it, and the list needs its adapter before discovery can report
     * results.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        initDeviceAdapter()
        startDiscovery()
    }

    private fun initDeviceAdapter() {
        deviceRecyclerView?.layoutManager = LinearLayoutManager(context)
        deviceAdapter = DeviceAdapter(bleManager)
        deviceRecyclerView?.adapter = deviceAdapter
        loadDevices()
    }

    private fun loadDevices() {
        // With no stored address nothing is added, and the list stays empty until discovery finds
        // a match.
        val address = prefs.loadDevice()
        address?.let {
            // getRemoteDevice throws IllegalArgumentException if the stored string is not a valid
            // hardware address.
            val device = bluetoothAdapter?.getRemoteDevice(it)
            device?.let {
                deviceArrayList.add(device)
                deviceAdapter?.addDevice(device)
            }
        }
    }

    private fun startDiscovery() {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        receiver = BluetoothDeviceReceiver()
        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast from
        // this scan arrives unheard.
        context?.registerReceiver(receiver, filter)
        bluetoothAdapter?.let {
            it.enable()
            // A scan already in progress is cancelled first so that startDiscovery begins a fresh
            // one.
            if (it.isDiscovering)
                it.cancelDiscovery()
            it.startDiscovery()
        }
    }

    /**
     * Calling this twice does no harm here, because the second unregister throws
     * IllegalArgumentException and that is caught below.
     */
    fun clearResources() {
        receiver?.let {
            try {
                context?.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // the receiver was not registered
            }
        }
        bluetoothAdapter?.let {
            if (it.isDiscovering)
                it.cancelDiscovery()
        }
    }

    /**
     * startDiscovery runs only from onViewCreated, so once the fragment stops, scanning does not
     * resume when it starts again with the same view.
     */
    override fun onStop() {
        super.onStop()
        clearResources()
    }

    inner class BluetoothDeviceReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // A device reported twice in one scan, or one already added from preferences,
                    // returns here on its second arrival.
                    if (deviceArrayList.contains(device)) return
                    // Devices without a name are left out and are not remembered, so a later
                    // broadcast for the same device that carries a matching name still adds it.
                    if (!TextUtils.isEmpty(device.name) && device.name.startsWith(Constants.LAENECO_START_NAME)) {
                        deviceArrayList.add(device)
                        deviceAdapter?.addDevice(device)
                    }
                }
                // keep scanning until the resources are cleared, and start once enable() has
                // switched Bluetooth on
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED, BluetoothAdapter.ACTION_STATE_CHANGED -> bluetoothAdapter?.startDiscovery()
            }
        }

    }
}
