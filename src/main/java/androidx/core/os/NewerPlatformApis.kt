/*
 * Eight static helpers, each one statement that casts, constructs or reads a platform type, give
 * callers a single object for reaching these types. The helpers share no state and need no call
 * order.
 */
package androidx.core.os

import android.graphics.ImageDecoder.OnHeaderDecodedListener
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inspector.InspectionCompanion.UninitializedPropertyMapException
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentDialog

/** Keeps casts, constructors and calls on newer platform types in one place. */
object NewerPlatformApis {
    @JvmStatic
    fun asOnHeaderDecodedListener(value: Any): OnHeaderDecodedListener {
        // The cast throws ClassCastException when value does not implement the listener interface.
        return value as OnHeaderDecodedListener
    }

    @JvmStatic
    fun createWindowInsetsBuilder(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    @JvmStatic
    fun asOnBackInvokedCallback(value: Any): OnBackInvokedCallback {
        return value as OnBackInvokedCallback
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun asOutcomeReceiver(value: Any): OutcomeReceiver<*, *> {
        // With star projections, only the raw interface is checked. The result and error type
        // arguments are erased and not verified.
        return value as OutcomeReceiver<*, *>
    }

    @JvmStatic
    fun createUninitializedPropertyMapException(): UninitializedPropertyMapException {
        return UninitializedPropertyMapException()
    }

    @JvmStatic
    fun createPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        // The passed params object is changed in place. No range check is made on mode here.
        params.layoutInDisplayCutoutMode = mode
    }
}
