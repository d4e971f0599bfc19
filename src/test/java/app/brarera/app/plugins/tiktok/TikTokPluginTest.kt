/*
 * Tests the TikTok plugin's share call through the Bridge and ShareApi's intent flow. The plugin
 * starts TikTok with a FileProvider content URI for the file. TikTok's answer comes back as a new
 * intent to MainActivity, which resolves the pending call with a status. ShadowGrantingContext
 * records each read grant in the companion's grants list, so the tests can check which packages
 * may read the file.
 */
package app.brarera.app.plugins.tiktok

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri

import androidx.core.content.FileProvider

import app.brarera.app.BridgeTest

import com.tiktok.open.sdk.share.ShareApi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

import java.io.File

@Config(shadows = [TikTokPluginTest.ShadowGrantingContext::class])
class TikTokPluginTest : BridgeTest() {

    /**
     * post, not call: a share stays pending until TikTok's answer is delivered, or until something
     * rejects it.
     */
    private fun share(filename: String) = post("TikTok", "share", """{"path":"shots","filename":"$filename"}""")

    private fun writeShot() {
        File(activity.filesDir, "shots").run { mkdirs(); File(this, "a.png").writeText("png") }
        // FileProvider caches its roots for the process, and each Robolectric test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** TikTok answers as the share SDK has it do: it opens the caller's result activity again. */
    private fun answerAsTikTok(request: Intent, success: Boolean, errorMsg: String?) {
        // newIntent reaches MainActivity.onNewIntent, which builds the response from the success
        // and error extras.
        controller.newIntent(
            Intent().setClassName(
                request.getStringExtra(ShareApi.EXTRA_CALLER_PACKAGE)!!,
                request.getStringExtra(ShareApi.EXTRA_CALLER_ACTIVITY)!!
            ).putExtra(ShareApi.EXTRA_SUCCESS, success).putExtra(ShareApi.EXTRA_ERROR_MSG, errorMsg)
        )
    }

    @Test
    fun sharesAFileThroughTikTokAndResolvesWithItsAnswer() {
        // Installing this first package of ShareApi's list makes the share go to it.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.zhiliaoapp.musically" })
        // grants lives in the companion and outlives each test, so it is cleared to hold only this
        // share's grants.
        grants.clear()
        writeShot()
        val shared = share("a.png")
        val request = shadowOf(activity).nextStartedActivity
        val uri = "content://app.brarera.app.fileprovider/files/shots/a.png"
        assertEquals("com.zhiliaoapp.musically", request.`package`)
        assertEquals(listOf(uri), request.getStringArrayListExtra(ShareApi.EXTRA_MEDIA_PATHS))
        // Read access goes to both TikTok packages, not only to the installed one.
        assertEquals(listOf("com.zhiliaoapp.musically $uri", "com.ss.android.ugc.trill $uri"), grants)
        answerAsTikTok(request, true, null)
        assertEquals("shared", answer(shared).getJSONObject("data").getString("status"))

        val failed = share("a.png")
        answerAsTikTok(shadowOf(activity).nextStartedActivity, false, "Share cancelled")
        // A failed share still resolves the call: TikTok's error message becomes the status, not
        // an error.
        assertEquals("Share cancelled", answer(failed).getJSONObject("data").getString("status"))
    }

    @Test
    fun rejectsAMissingFileAndThePendingShare() {
        writeShot()
        val pending = share("a.png")
        val missing = share("none.png")
        // The second share rejects the still-pending first one, then fails itself because none.png
        // does not exist.
        assertEquals("Another share operation has been requested.", error(answer(pending)))
        assertEquals("File does not exist at specified path", error(answer(missing)))
    }

    /** Records the read grants that Robolectric's ContextImpl drops. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class ShadowGrantingContext : ShadowContextImpl() {
        @Implementation
        fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
            // Only a grant whose flags are exactly FLAG_GRANT_READ_URI_PERMISSION is recorded, as
            // "package uri"; a grant that adds other flags is not.
            if (modeFlags == Intent.FLAG_GRANT_READ_URI_PERMISSION) grants += "$toPackage $uri"
        }
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the shadow instance, and the tests
         * read it from outside.
         */
        val grants = mutableListOf<String>()
    }
}
