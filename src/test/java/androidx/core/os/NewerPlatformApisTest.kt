/*
 * Runs one Robolectric test that exercises every NewerPlatformApis helper. Each cast helper must
 * hand back the same instance for a matching object and throw ClassCastException for a String. The
 * factory and builder helpers must give non-null results, and the cutout setter must leave the
 * chosen mode readable on the params.
 */
package androidx.core.os

import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.TextPaint
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import androidx.activity.ComponentDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NewerPlatformApisTest {
    @Test
    fun castsBuildsAndSetsOnNewerPlatformTypes() {
        val listener = ImageDecoder.OnHeaderDecodedListener { _, _, _ -> }
        val callback = OnBackInvokedCallback {}
        // Only onResult is overridden because OutcomeReceiver gives onError a default body.
        val receiver = object : OutcomeReceiver<String, Exception> { override fun onResult(result: String) {} }
        assertSame(listener, NewerPlatformApis.asOnHeaderDecodedListener(listener))
        assertSame(callback, NewerPlatformApis.asOnBackInvokedCallback(callback))
        assertSame(receiver, NewerPlatformApis.asOutcomeReceiver(receiver))
        // All three references take Any, so they share one function type and fit one list. A
        // String matches none of the target types, so each call should throw.
        for (cast in listOf(NewerPlatformApis::asOnHeaderDecodedListener, NewerPlatformApis::asOnBackInvokedCallback, NewerPlatformApis::asOutcomeReceiver)) {
            assertThrows(ClassCastException::class.java) { cast("not that type") }
        }

        assertNotNull(NewerPlatformApis.createWindowInsetsBuilder().build())
        val paint = TextPaint()
        assertSame(paint, NewerPlatformApis.createPrecomputedTextParamsBuilder(paint).build().textPaint)
        assertNotNull(NewerPlatformApis.createUninitializedPropertyMapException())
        // The dialog needs a Context, which the Robolectric application supplies.
        assertNotNull(NewerPlatformApis.getOnBackInvokedDispatcher(ComponentDialog(RuntimeEnvironment.getApplication())))

        val params = WindowManager.LayoutParams()
        NewerPlatformApis.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
    }
}
