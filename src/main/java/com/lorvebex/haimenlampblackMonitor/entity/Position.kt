/*
 * A latitude and longitude pair with the value equality, copy and toString that a data class
 * gives.
 */
package com.lorvebex.haimenlampblackMonitor.entity

data class Position(val latitude: Double, val longitude: Double)
