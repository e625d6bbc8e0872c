/*
 * Store updates never happen here: start always reports "unavailable" immediately and
 * installIfDownloaded does nothing.
 */
package com.ellato.app

import android.app.Activity
import android.content.Context

object StoreUpdate {
    fun start(activity: Activity?, done: (String) -> Unit) = done("unavailable")
    fun installIfDownloaded(context: Context) = Unit
}
