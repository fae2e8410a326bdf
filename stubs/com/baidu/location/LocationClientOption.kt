// Stand-in for Baidu location's options (not served here). LocationClient takes one fix from
// Android's last known location, so only setOpenGps changes what it does.
package com.baidu.location

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy }

    internal var gpsOpen = false

    fun setOpenGps(open: Boolean) {
        gpsOpen = open
    }

    /**
     * These setters ignore their arguments; Baidu's class keeps them as options.
     */
    fun setLocationMode(mode: LocationMode) {}
    fun setScanSpan(span: Int) {}
    fun setLocationNotify(notify: Boolean) {}
    fun setIgnoreKillProcess(ignore: Boolean) {}
    fun SetIgnoreCacheException(ignore: Boolean) {}
    fun setWifiCacheTimeOut(timeOut: Int) {}
    fun setEnableSimulateGps(enable: Boolean) {}
    fun setNeedNewVersionRgc(need: Boolean) {}
}
