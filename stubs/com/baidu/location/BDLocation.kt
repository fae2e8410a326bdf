// Stand-in for Baidu location's result (com.baidu.location is not served here).
package com.baidu.location

class BDLocation(private val latitude: Double, private val longitude: Double, private val locType: Int) {
    fun getLatitude(): Double = latitude
    fun getLongitude(): Double = longitude

    /** TYPE_GPS or TYPE_NETWORK: where the position came from; TYPE_NONE: there was none. */
    fun getLocType(): Int = locType

    companion object {
        const val TYPE_NONE = 0
        /**
         * Here the types are 1 and 2; Baidu's TypeGpsLocation is 61 and TypeNetWorkLocation is
         * 161.
         */
        const val TYPE_GPS = 1
        const val TYPE_NETWORK = 2
    }
}

abstract class BDAbstractLocationListener {
    abstract fun onReceiveLocation(location: BDLocation?)
}
