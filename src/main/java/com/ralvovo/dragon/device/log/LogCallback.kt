/*
 * Declares the listener through which LogFetcher returns fetched log times.
 */
package com.ralvovo.dragon.device.log

internal interface LogCallback {
    interface ResultListener {
        fun onResult(list: ArrayList<String>, lastTime: Long)
        fun onError(exception: Exception)
    }
}
