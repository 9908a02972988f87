/*
 * Lets BLEManager tell its caller that the device connection dropped.
 */
package com.brarovia.atlas.laeneco.data

interface ConnectionStatusCallBack {
    fun onDisconnect()
}
