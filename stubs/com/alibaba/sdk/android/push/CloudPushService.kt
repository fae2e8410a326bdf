// Stand-in for Alibaba Cloud push (com.alibaba.sdk.android.push is not served here): the alias
// calls that the app makes, answered through CommonCallback.
package com.alibaba.sdk.android.push

interface CloudPushService {
    fun addAlias(alias: String, callback: CommonCallback)
    fun removeAlias(alias: String, callback: CommonCallback)
}

interface CommonCallback {
    fun onSuccess(response: String)
    fun onFailed(errorCode: String, errorMessage: String)
}
