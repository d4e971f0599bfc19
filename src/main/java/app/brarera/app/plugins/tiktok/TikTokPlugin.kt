/*
 * Shares an image from the app's internal files directory to TikTok through the TikTok share SDK,
 * exposed to the web layer as a Capacitor plugin method. share checks the inputs, turns the file
 * into a FileProvider content URI, grants read access to the listed packages and hands a
 * green-screen image request to ShareApi. The call is kept in a shared companion field instead of
 * being resolved, and handleShareResult later resolves it with a status and clears the field. Only
 * one call is pending at a time, so a new share rejects the previous one.
 */
package app.brarera.app.plugins.tiktok

import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.tiktok.open.sdk.share.Format
import com.tiktok.open.sdk.share.MediaType
import com.tiktok.open.sdk.share.ShareApi
import com.tiktok.open.sdk.share.ShareRequest
import com.tiktok.open.sdk.share.ShareResponse
import com.tiktok.open.sdk.share.model.MediaContent

import java.io.File

@CapacitorPlugin(name = "TikTok")
class TikTokPlugin: Plugin() {
    companion object {
        /**
         * Lives in the companion object, so the static handleShareResult can reach the call that
         * share stored.
         */
        private var pendingCall: PluginCall? = null

        /**
         * Does nothing when no call is pending; a failed or null response still resolves, with
         * errorMsg as the status, or null when the response itself is null.
         */
        fun handleShareResult(response: ShareResponse?) {
            pendingCall?.let { call ->
                if (response?.isSuccess == true) {
                    call.resolve(JSObject().put("status", "shared"))
                } else {
                    call.resolve(JSObject().put("status", response?.errorMsg))
                }
                // Cleared so a later response cannot resolve the same call twice.
                pendingCall = null
            }
        }
    }

    @PluginMethod
    fun share(call: PluginCall) {
        // Reject any existing pending call
        pendingCall?.reject("Another share operation has been requested.")

        // Set the new pending call
        pendingCall = call

        val dirPath = call.getString("path")
        val fileName = call.getString("filename")

        // Every early exit also clears pendingCall, because the call was stored before these
        // checks.
        if (dirPath.isNullOrBlank() || fileName.isNullOrBlank()) {
            call.reject("Both 'path' and 'file' must be provided")
            pendingCall = null
            return
        }

        // Get the internal file using the provided directory path and file name
        val file = File(context.filesDir, "$dirPath/$fileName")

        if (!file.exists()) {
            call.reject("File does not exist at specified path")
            pendingCall = null
            return
        }

        val contentUri: Uri
        try {
            // The authority is packageName plus ".fileprovider"; a file outside the provider's
            // configured paths throws here.
            contentUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            call.reject("Failed to get content URI: ${e.localizedMessage}")
            pendingCall = null
            return
        }

        val packageNames = listOf(
            "com.zhiliaoapp.musically",
            "com.ss.android.ugc.trill"
        )

        for (packageName in packageNames) {
            // Without this grant, the listed packages cannot open the content URI.
            context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val mediaContent = MediaContent(
            MediaType.IMAGE,
            arrayListOf(contentUri.toString())
        )

        val request = ShareRequest(
            "YOUR_TIKTOK_CLIENT_KEY",
            mediaContent,
            Format.GREEN_SCREEN,
            activity.packageName,
            "app.brarera.app.MainActivity"
        )

        val shareApi = ShareApi(activity)
        shareApi.share(request)
        // Do not resolve here; the result is delivered through handleShareResult
    }
}
