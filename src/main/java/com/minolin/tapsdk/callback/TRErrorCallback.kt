/*
 * Receives the SDK's errors, each as a code and a description.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

interface TRErrorCallback {
    fun onMinoLinDidError(trError: TRError)
}
