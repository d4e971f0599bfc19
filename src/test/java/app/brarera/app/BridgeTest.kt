package app.brarera.app

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView

import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler

import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

import java.util.concurrent.CountDownLatch

/** Starts MainActivity as Android does, and calls its plugins as the page's JavaScript does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.ShadowServiceWorkerController::class, BridgeTest.ShadowAnsweredWebView::class])
abstract class BridgeTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    private var lastId = 0

    @Before
    fun start() {
        // Robolectric has no WebView provider: the Bridge checks the WebView's version.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "131.0.6778.200" })
        ShadowAnsweredWebView.scripts.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Posts the message to the Bridge's MessageHandler and gives back its callback id. */
    fun post(plugin: String, method: String, options: String = "{}"): String {
        val id = "${++lastId}"
        val field = Bridge::class.java.getDeclaredField("msgHandler").apply { isAccessible = true }
        (field.get(bridge) as MessageHandler).postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}"""
        )
        settle()
        return id
    }

    fun call(plugin: String, method: String, options: String = "{}") = answer(post(plugin, method, options))

    /** The answer that the Bridge sent back to the web view for this call; fails when none comes. */
    fun answer(id: String): JSONObject {
        repeat(500) {
            val js = ShadowAnsweredWebView.scripts.lastOrNull { it.contains("\"callbackId\":\"$id\"") }
            if (js != null) return JSONObject(js.substringAfter("fromNative(").substringBeforeLast(")"))
            Thread.sleep(10)
            settle()
        }
        throw AssertionError("no answer to call $id")
    }

    /** Waits for the plugins' thread, then runs what it posted to the main thread. */
    fun settle() {
        val latch = CountDownLatch(1)
        bridge.execute { latch.countDown() }
        latch.await()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun error(answer: JSONObject): String = answer.getJSONObject("error").getString("message")

    /** Keeps every script that the Bridge runs in the web view, where Robolectric keeps the last one only. */
    @Implements(WebView::class)
    class ShadowAnsweredWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }

        companion object {
            val scripts = mutableListOf<String>()
        }
    }

    @Implements(ServiceWorkerController::class)
    class ShadowServiceWorkerController {
        companion object {
            @JvmStatic
            @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
        }
    }
}
