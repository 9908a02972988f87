/*
 * Tells whether the device has an active network that is connected, asked of the connectivity
 * system service.
 */
package com.brarovia.atlas.laeneco.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    fun hasConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the value is null, which counts as no connection.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
