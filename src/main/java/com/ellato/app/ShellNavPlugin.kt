package com.ellato.app

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ShellNav")
class ShellNavPlugin : Plugin() {

    // Append the shell marker to the user agent once at load so every
    // WebView request carries it.
    override fun load() {
        super.load()
        val settings = bridge.webView.settings
        // The marker is added to whatever user agent the WebView holds when the plugin loads.
        settings.userAgentString = ShellBuild.userAgent(settings.userAgentString, BuildConfig.VERSION_CODE, true)
    }

    // Android has no native tab bar; the badge is shown on the launcher
    // icon instead. Only the total badge has a carrier on this platform.
    @PluginMethod
    fun setTabs(call: PluginCall) {
        // A missing or non-integer badge leaves the icon alone but still resolves.
        call.getInt("badge")?.let { IconBadge.setCount(context, it) }
        call.resolve()
    }

    // Mark-all-read while the app is open: clear the launcher badge too.
    @PluginMethod
    fun clearNotifications(call: PluginCall) {
        IconBadge.clearAll(context)
        call.resolve()
    }

    // While the app is in the background the badge carrier is shown.
    override fun handleOnStop() {
        super.handleOnStop()
        IconBadge.showWhileAway(context)
        // Here StoreUpdate.installIfDownloaded does nothing.
        StoreUpdate.installIfDownloaded(context)
    }

    override fun handleOnStart() {
        super.handleOnStart()
        // Pairs with handleOnStop, so the carrier is hidden again when the app returns to the
        // foreground.
        IconBadge.hideCarrier(context)
    }

    // Forward a routed page through the living WebView.
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // A null target means the intent names no page, and the current page stays as it is.
        val target = AppLinks.pageToOpen(intent.action, intent.dataString, bridge.serverUrl) ?: return
        bridge.webView.loadUrl(target)
    }

    // Web chrome concepts, but this shell has no native tab bar or sheet.
    // Keep the bridge contract compatible and ignore the information.
    @PluginMethod
    fun setSelected(call: PluginCall) { call.resolve() }

    @PluginMethod
    fun setSheet(call: PluginCall) { call.resolve() }

    // The layout is presentable now: lift the native launch panel.
    @PluginMethod
    fun ready(call: PluginCall) {
        // liftLaunchScreen touches views, so it runs on the UI thread. The call resolves even if
        // the activity is not a MainActivity.
        activity.runOnUiThread {
            (activity as? MainActivity)?.liftLaunchScreen()
            call.resolve()
        }
    }

    // Reloads the page.
    @PluginMethod
    fun retry(call: PluginCall) {
        // Resolves right away, not once the reload finishes.
        bridge.reload()
        call.resolve()
    }

    // Resolves the production environment when Firebase is configured,
    // otherwise an empty object rather than a rejection.
    @PluginMethod
    fun pushEnvironment(call: PluginCall) {
        call.resolve(
            if (PushSetup.firebaseConfigured(context)) JSObject().put("environment", "production") else JSObject(),
        )
    }

    @PluginMethod
    fun startStoreUpdate(call: PluginCall) {
        // With this StoreUpdate, the result is always "unavailable".
        StoreUpdate.start(activity) { result ->
            call.resolve(JSObject().put("result", result))
        }
    }

    @PluginMethod
    fun requestReview(call: PluginCall) {
        ReviewAsk.request(activity) { asked -> call.resolve(JSObject().put("asked", asked)) }
    }
}
