// Stand-in for Alibaba Cloud push's factory (not served here): its service keeps the aliases bound
// to this device; no push server is reached.
package com.alibaba.sdk.android.push.noonesdk

import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback

object PushServiceFactory {
    private val service = object : CloudPushService {
        private val aliases = LinkedHashSet<String>()

        // Answers at once on the calling thread, whereas Alibaba's service reports back later,
        // after its own server replies.
        override fun addAlias(alias: String, callback: CommonCallback) {
            if (alias.isBlank()) {
                callback.onFailed("INVALID_ALIAS", "alias is empty")
                return
            }
            synchronized(aliases) { aliases.add(alias) }
            callback.onSuccess(alias)
        }

        override fun removeAlias(alias: String, callback: CommonCallback) {
            if (synchronized(aliases) { aliases.remove(alias) }) {
                callback.onSuccess(alias)
            } else {
                callback.onFailed("ALIAS_NOT_BOUND", "alias $alias is not bound to this device")
            }
        }
    }

    @JvmStatic
    fun getCloudPushService(): CloudPushService = service
}
