/*
 * Hosts the app's web page through Capacitor with the HBCamera and TikTok plugins, and passes
 * TikTok's share answer, when a new intent carries one, to TikTokPlugin.
 */
package app.brarera.app

import android.content.Intent
import android.os.Bundle

import app.brarera.app.plugins.hbcamera.HBCameraPlugin
import app.brarera.app.plugins.tiktok.TikTokPlugin

import com.getcapacitor.BridgeActivity
import com.tiktok.open.sdk.share.ShareApi

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both plugins are registered before super.onCreate, where the Bridge is built with the
        // plugins registered by then.
        registerPlugin(HBCameraPlugin::class.java)
        registerPlugin(TikTokPlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    // TikTok answers a share by opening this activity again.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        ShareApi.getResponseFromIntent(intent)?.let { TikTokPlugin.handleShareResult(it) }
    }
}
