package com.ellato.app

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// The device that these tests stand in for: a phone with a current WebView
// (WEB_MESSAGE_LISTENER offered, version 130), which Robolectric lacks.
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShellTest.CurrentWebViewFeature::class, ShellTest.NoServiceWorkers::class],
    instrumentedPackages = ["androidx.webkit"],
)
abstract class ShellTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun currentWebView() {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0" },
        )
        // No update look unless a test asks for one.
        app.getSharedPreferences("update-check", 0).edit()
            .putLong("lookedAt", System.currentTimeMillis()).commit()
        // FileProvider keeps each authority's folders for the process; each test has a new cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val MainActivity.webView: WebView get() = bridge.webView

    // Calls a plugin method as the page does, through the bridge's JS interface,
    // and returns the JSON answer that the bridge sends back to the page.
    fun MainActivity.call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        answer(send(plugin, method, options))

    fun MainActivity.send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "${System.nanoTime()}"
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(
            handler,
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString(),
        )
        return id
    }

    fun MainActivity.answer(id: String): JSONObject {
        repeat(500) {
            idle()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            if ("\"callbackId\":\"$id\"" in js) {
                return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
            }
            Thread.sleep(10)
        }
        error("no answer to $id")
    }

    @Implements(WebViewFeature::class)
    class CurrentWebViewFeature {
        companion object {
            @JvmStatic
            @Implementation
            fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
        }
    }

    @Implements(ServiceWorkerController::class)
    class NoServiceWorkers {
        companion object {
            @JvmStatic
            @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = error("none")
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
            }
        }
    }
}
