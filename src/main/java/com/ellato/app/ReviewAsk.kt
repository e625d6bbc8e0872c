package com.ellato.app

import android.app.Activity

/**
 * In-app review, disabled: no review flow is ever launched.
 */
object ReviewAsk {
    /// `done(requested)`: always called with false.
    fun request(activity: Activity?, done: (requested: Boolean) -> Unit) = done(false)
}
