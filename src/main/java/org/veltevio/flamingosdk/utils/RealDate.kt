/*
 * Reads the wall clock in whole seconds; integer division drops the milliseconds.
 */
package org.veltevio.flamingosdk.utils

class RealDate {
    /** The current time in epoch seconds, the unit of the account and watch records. */
    fun time(): Long = System.currentTimeMillis() / 1000
}
