// Stand-in for Baidu's LocationClient (com.baidu.location is not served here), over Android's own
// LocationManager: start and restart hand the listeners the last known location, from GPS (when
// the option opens it), else from the network.
package com.baidu.location

import android.content.Context
import android.location.LocationManager

class LocationClient(private val context: Context) {
    private val listeners = ArrayList<BDAbstractLocationListener>()
    private var option = LocationClientOption()
    private var started = false

    fun registerLocationListener(listener: BDAbstractLocationListener) {
        listeners.add(listener)
    }

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun isStarted(): Boolean = started

    /**
     * Gives one result at once on the calling thread, from a last known fix, whereas Baidu's
     * client locates asynchronously in its own service and repeats at the option's scan span.
     */
    fun start() {
        started = true
        locate()
    }

    fun restart() {
        locate()
    }

    private fun locate() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = if (option.gpsOpen) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER)
        val location = providers.firstNotNullOfOrNull { provider ->
            val last = try {
                manager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            }
            last?.let {
                val type = if (provider == LocationManager.GPS_PROVIDER) BDLocation.TYPE_GPS else BDLocation.TYPE_NETWORK
                BDLocation(it.latitude, it.longitude, type)
            }
        } ?: BDLocation(0.0, 0.0, BDLocation.TYPE_NONE)
        listeners.forEach { it.onReceiveLocation(location) }
    }
}
