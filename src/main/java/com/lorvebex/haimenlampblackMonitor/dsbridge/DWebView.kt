/*
 * Connects page script and Kotlin objects in both directions. Page calls arrive through the
 * _dsbridge interface on WebView's bridge thread and are matched by reflection to a two-argument
 * @JavascriptInterface method of a registered object. Answers and Kotlin-initiated calls go back
 * as script posted to the UI thread. The only shared state is the namespace-to-object map:
 * addJavascriptObject writes it and every page call reads it.
 */
package com.lorvebex.haimenlampblackMonitor.dsbridge

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView with the app's JavaScript bridge. The page calls _dsbridge.call(method, json), json being
 * {"data": argument, "_dscbstub": callback name}; the @JavascriptInterface method of that name on
 * the object registered by addJavascriptObject ("namespace.method" for a namespace) runs with
 * (data, handler), and handler.complete(value) calls the page's callback with the value.
 * callHandler calls a handler that the page put in window._dsf.
 */
class DWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private val javascriptObjects = HashMap<String, Any>()

    init {
        addJavascriptInterface(Bridge(), "_dsbridge")
    }

    fun addJavascriptObject(obj: Any, namespace: String?) {
        // A null namespace uses the same key as method names without a dot; registering again
        // under one namespace replaces the earlier object.
        javascriptObjects[namespace ?: ""] = obj
    }

    fun callHandler(method: String, args: Array<Any?>?) {
        // Example: callHandler("back", null) evaluates window._dsf && _dsf.back &&
        // _dsf.back.apply(null, []). The guards turn a missing handler into a no-op, and the args
        // become the JavaScript argument list.
        runJavascript("window._dsf && _dsf.$method && _dsf.$method.apply(null, ${JSONArray(args?.toList().orEmpty())})")
    }

    private fun runJavascript(script: String) {
        // evaluateJavascript must run on the UI thread, while bridge calls arrive on another
        // thread, so the script is posted; posted scripts run in the order they were posted.
        post { evaluateJavascript(script, null) }
    }

    inner class Bridge {
        @JavascriptInterface
        fun call(method: String, argJson: String) {
            // For "push.addAlias", dot is 4, so the object under "push" is used with name
            // addAlias; for "getVersion", dot is -1, so the no-namespace object is used with the
            // whole string.
            val dot = method.lastIndexOf('.')
            val target = javascriptObjects[if (dot < 0) "" else method.substring(0, dot)]
            val name = method.substring(dot + 1)
            // Only public methods, which javaClass.methods lists, with exactly two parameters and
            // the annotation qualify; when several match, the first one the runtime lists wins.
            val found = target?.javaClass?.methods?.firstOrNull {
                it.name == name && it.parameterTypes.size == 2 && it.isAnnotationPresent(JavascriptInterface::class.java)
            }
            // An unknown method or namespace is only logged, and the page's callback is never
            // called.
            if (found == null) {
                Log.d("DWebView", "no bridge method $method")
                return
            }
            // An argJson that is not valid JSON throws JSONException out of the bridge call.
            val arg = JSONObject(argJson)
            val callback = arg.optString("_dscbstub")
            found.isAccessible = true
            // data is passed as org.json holds it (for example a JSONObject, a String or a number,
            // or null when absent), so the target's first parameter must accept that type; an
            // exception thrown by the method comes out wrapped in InvocationTargetException.
            found.invoke(target, arg.opt("data"), object : CompletionHandler<Any?> {
                override fun complete(retValue: Any?) {
                    // The value is wrapped in a one-element array, so the callback gets one
                    // argument; for example, complete("1.0.0") with callback _dscb0 runs
                    // window._dscb0 && _dscb0.apply(null, ["1.0.0"]).
                    runJavascript("window.$callback && $callback.apply(null, ${JSONArray().put(retValue)})")
                }
            })
        }
    }
}
