package com.ellato.app

/**
 * Identifies this shell build in the WebView user agent.
 *
 * The build token and version code are appended to the stock WebView string, never
 * replacing it.
 */
object ShellBuild {
    /// The build identity token.
    const val BUILD_TOKEN = "EllatoBuild/"

    /// Extra token appended by the direct-APK distribution.
    const val DIRECT_APK_TOKEN = "EllatoApk/1"

    fun userAgent(current: String?, versionCode: Int, directApk: Boolean): String {
        val marker = "$BUILD_TOKEN${versionCode.coerceAtLeast(0)}${if (directApk) " $DIRECT_APK_TOKEN" else ""}"
        val base = current.orEmpty()
        return when {
            // Already carries the build token: left unchanged.
            BUILD_TOKEN in base -> base
            base.isEmpty() -> marker
            else -> "$base $marker"
        }
    }
}
