/*
 * A value is handed to complete, and every complete call runs the page's callback again with that
 * value.
 */
package com.lorvebex.haimenlampblackMonitor.dsbridge

/**
 * Hands a bridge method's answer back to the page's callback.
 */
interface CompletionHandler<T> {
    fun complete(retValue: T)
}
