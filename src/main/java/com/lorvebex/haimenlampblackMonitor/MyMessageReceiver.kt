/*
 * Declares an empty class with no members or behaviour.
 */
package com.lorvebex.haimenlampblackMonitor

class MyMessageReceiver
