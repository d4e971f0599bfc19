/*
 * Checks each helper of ProfilingExternalSyntheticApiModelOutline0 under Robolectric. The three
 * casts must give back the same object or throw ClassCastException, and both builders must build.
 * createUninitializedPropertyMapException must return an object, a dialog's back dispatcher must
 * be found, and the cutout mode must be written into the layout params passed in. All checks run
 * in one test, so the first failing assertion hides the ones after it.
 */
package androidx.core.os

import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.TextPaint
import android.view.WindowManager
import android.window.OnBackInvokedCallback
import androidx.activity.ComponentDialog
import androidx.core.os.ProfilingExternalSyntheticApiModelOutline0 as Outline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfilingExternalSyntheticApiModelOutline0Test {
    @Test
    fun castsBuildsAndSetsOnNewerPlatformTypes() {
        val listener = ImageDecoder.OnHeaderDecodedListener { _, _, _ -> }
        val callback = OnBackInvokedCallback {}
        val receiver = object : OutcomeReceiver<String, Exception> { override fun onResult(result: String) {} }
        // assertSame shows that each cast returns the very object it was given, not a wrapper.
        assertSame(listener, Outline.asOnHeaderDecodedListener(listener))
        assertSame(callback, Outline.asOnBackInvokedCallback(callback))
        assertSame(receiver, Outline.asOutcomeReceiver(receiver))
        // Each reference is called with a String, which is none of the three interface types, so
        // each cast must fail.
        for (cast in listOf(Outline::asOnHeaderDecodedListener, Outline::asOnBackInvokedCallback, Outline::asOutcomeReceiver)) {
            assertThrows(ClassCastException::class.java) { cast("not that type") }
        }

        assertNotNull(Outline.createWindowInsetsBuilder().build())
        val paint = TextPaint()
        // The built params must hold the same paint instance that was given to the builder.
        assertSame(paint, Outline.createPrecomputedTextParamsBuilder(paint).build().textPaint)
        assertNotNull(Outline.createUninitializedPropertyMapException())
        assertNotNull(Outline.getOnBackInvokedDispatcher(ComponentDialog(RuntimeEnvironment.getApplication())))

        val params = WindowManager.LayoutParams()
        Outline.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
    }
}
