// Stand-in for the TikTok OpenSDK share library, which no registry here serves: only what this app calls.
// A share is an Intent to the installed TikTok app; TikTok answers by starting the caller's result activity.
package com.tiktok.open.sdk.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

import com.tiktok.open.sdk.share.model.MediaContent

enum class MediaType { IMAGE }

enum class Format { GREEN_SCREEN }

class ShareRequest(
    val clientKey: String,
    val mediaContent: MediaContent,
    val shareFormat: Format,
    val packageName: String,
    val resultActivityFullPath: String
)

class ShareResponse(val isSuccess: Boolean, val errorMsg: String?)

class ShareApi(private val activity: Activity) {
    /** Sends the request to the installed TikTok app; false when none is installed. */
    fun share(request: ShareRequest): Boolean {
        val tiktok = TIKTOK_PACKAGES.firstOrNull { isInstalled(it) } ?: return false
        activity.startActivity(
            Intent(ACTION_SHARE).setPackage(tiktok)
                .putExtra(EXTRA_CLIENT_KEY, request.clientKey)
                .putExtra(EXTRA_MEDIA_TYPE, request.mediaContent.mediaType.name)
                .putStringArrayListExtra(EXTRA_MEDIA_PATHS, request.mediaContent.mediaPaths)
                .putExtra(EXTRA_FORMAT, request.shareFormat.name)
                .putExtra(EXTRA_CALLER_PACKAGE, request.packageName)
                .putExtra(EXTRA_CALLER_ACTIVITY, request.resultActivityFullPath)
        )
        return true
    }

    private fun isInstalled(packageName: String) = try {
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        val TIKTOK_PACKAGES = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")
        const val ACTION_SHARE = "com.tiktok.open.sdk.share.SHARE"
        const val EXTRA_CLIENT_KEY = "com.tiktok.open.sdk.share.CLIENT_KEY"
        const val EXTRA_MEDIA_TYPE = "com.tiktok.open.sdk.share.MEDIA_TYPE"
        const val EXTRA_MEDIA_PATHS = "com.tiktok.open.sdk.share.MEDIA_PATHS"
        const val EXTRA_FORMAT = "com.tiktok.open.sdk.share.FORMAT"
        const val EXTRA_CALLER_PACKAGE = "com.tiktok.open.sdk.share.CALLER_PACKAGE"
        const val EXTRA_CALLER_ACTIVITY = "com.tiktok.open.sdk.share.CALLER_ACTIVITY"
        const val EXTRA_SUCCESS = "com.tiktok.open.sdk.share.SUCCESS"
        const val EXTRA_ERROR_MSG = "com.tiktok.open.sdk.share.ERROR_MSG"

        /** TikTok's answer in the Intent that it started the result activity with; null when there is none. */
        fun getResponseFromIntent(intent: Intent): ShareResponse? =
            if (!intent.hasExtra(EXTRA_SUCCESS)) null
            else ShareResponse(intent.getBooleanExtra(EXTRA_SUCCESS, false), intent.getStringExtra(EXTRA_ERROR_MSG))
    }
}
