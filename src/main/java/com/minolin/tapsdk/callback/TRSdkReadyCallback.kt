/*
 * Called once the SDK reports that it is ready for use.
 */
package com.minolin.tapsdk.callback

interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}
