/*
 * Starts MainActivity through BridgeTest and checks four things: both plugins are registered, the
 * web view opens on the local address, the local server returns the app's page, and a TikTok share
 * call with an empty path is answered with an error.
 */
package app.brarera.app

import android.net.Uri
import android.webkit.WebResourceRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : BridgeTest() {
    @Test
    fun startsWithBothPluginsAndAnswersThePage() {
        assertNotNull(bridge.getPlugin("HBCamera"))
        assertNotNull(bridge.getPlugin("TikTok"))
        assertEquals("https://localhost", bridge.webView.url)
        // The local server is asked as the web view would ask it, through a bare GET of the root
        // for the main frame with no headers.
        val page = bridge.localServer.shouldInterceptRequest(object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        assertTrue(page.data.reader().readText().contains("<title>Brarera</title>"))

        val answer = call("TikTok", "share", """{"path":"","filename":"a.png"}""")
        assertEquals("Both 'path' and 'file' must be provided", error(answer))
    }
}
