/*
 * Places a CameraX preview over the Capacitor webview and takes JPEG photos that are saved to
 * files. initialize adds a PreviewView to the webview's parent, gets the ProcessCameraProvider
 * asynchronously, then builds the lens selector and the Preview and ImageCapture use cases.
 * startCamera binds those use cases to the activity lifecycle. selectCamera and takePhoto may
 * rebuild and rebind them, and stopCamera, destroy and handleOnPause unbind them. All methods
 * share lateinit camera state, so most entry points first check isInitialized and reject until
 * initialize has finished. View and binding work is posted to the UI thread.
 */
package app.brarera.app.plugins.hbcamera

import android.Manifest
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.view.ViewGroup
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Registers the plugin name and maps the CAMERA alias to Android's camera permission, which
 * requestCameraPermission and its callback query.
 */
@CapacitorPlugin(
    name = "HBCamera",
    permissions = [Permission(strings = [Manifest.permission.CAMERA], alias = HBCameraPlugin.CAMERA)]
)
class HBCameraPlugin : Plugin() {
    private lateinit var cameraSelector: CameraSelector
    private lateinit var previewView: PreviewView
    private lateinit var preview: Preview
    private lateinit var imageCapture: ImageCapture
    /**
     * First set by startCamera. unbindAll never clears it, so after stopCamera it stays non-null
     * and takePhoto's "startCamera() first" check still passes.
     */
    private var camera: Camera? = null
    private lateinit var cameraProvider: ProcessCameraProvider
    private lateinit var useCaseGroup: UseCaseGroup
    /**
     * Single-thread executor that runs the capture callbacks; it is created once and reused if
     * initialize is called again.
     */
    private lateinit var exec: Executor
    /**
     * Camera state captured in handleOnPause so that handleOnResume rebinds only a camera that was
     * open.
     */
    private var previousCameraStatus: CameraState? = null

    // Whether to bring the webview in front of the preview after takePhoto is called.
    // By default, the preview stays in front after taking a photo.
    private var hidePreviewAfterPhoto = false

    @PluginMethod
    fun initialize(call: PluginCall) {
        // Only an explicit boolean true enables the flag; a missing value leaves it false.
        hidePreviewAfterPhoto = call.getBoolean("hidePreviewAfterPhoto") == true
        // setupUseCases, called from the provider listener below, reads
        // previewView.surfaceProvider, so it relies on this UI block having created the view; both
        // are queued to the main thread.
        activity.runOnUiThread {
            previewView = PreviewView(context)
            // The preview is square, with both sides equal to the webview width; a 1080-pixel-wide
            // webview gets a 1080x1080 preview.
            val params = FrameLayout.LayoutParams(
                bridge.webView.width, bridge.webView.width
            )
            (bridge.webView.parent as ViewGroup).addView(previewView, params)
        }

        // The guard stops a repeated initialize from creating a second executor.
        if (!this::exec.isInitialized) exec = Executors.newSingleThreadExecutor()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            {
                // The lens is taken from frontCamera; an absent value selects the back camera.
                val lens: Int =
                    if (call.getBoolean("frontCamera") == true) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
                try {
                    // The listener runs only after the future completes, so get() returns at once
                    // here or throws the wrapped failure.
                    cameraProvider = cameraProviderFuture.get()
                    cameraSelector = CameraSelector.Builder().requireLensFacing(lens).build()
                    // Only builds the use cases; nothing is bound to the lifecycle until
                    // startCamera.
                    setupUseCases()
                    call.resolve()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                    call.reject(e.message)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    call.reject(e.message)
                }
            }, ContextCompat.getMainExecutor(context)
        )
    }

    @PluginMethod
    fun destroy(call: PluginCall) {
        activity.runOnUiThread {
            // Hides and detaches the preview, then unbinds every use case so the camera stream
            // stops.
            previewView.visibility = View.INVISIBLE
            (bridge.webView.parent as ViewGroup).removeView(previewView)
            cameraProvider.unbindAll()
            call.resolve()
        }
    }

    @PluginMethod
    fun startCamera(call: PluginCall) {
        // All four values are set only by a completed initialize, so a call made while initialize
        // is still pending is rejected here.
        if (!this::cameraProvider.isInitialized || !this::cameraSelector.isInitialized || !this::useCaseGroup.isInitialized || !this::previewView.isInitialized) {
            call.reject("Call initialize() first")
            return
        }

        activity.runOnUiThread {
            try {
                // If the preview was put behind the webview,
                // bring it back to the front before starting the camera stream
                if (hidePreviewAfterPhoto) {
                    previewView.bringToFront()
                }
                // The cast requires the plugin context to be a LifecycleOwner; a
                // ClassCastException is caught below and turned into a rejection.
                camera = cameraProvider.bindToLifecycle(
                    context as LifecycleOwner,
                    cameraSelector,
                    useCaseGroup
                )
                previewView.visibility = View.VISIBLE
                call.resolve()
            } catch (e: Exception) {
                e.printStackTrace()
                call.reject(e.message)
            }
        }
    }

    @PluginMethod
    fun stopCamera(call: PluginCall) {
        if (!this::cameraProvider.isInitialized || !this::previewView.isInitialized) {
            call.reject("Call initialize() first")
            return
        }

        activity.runOnUiThread {
            try {
                // Unbinds the use cases but keeps camera, useCaseGroup and previewView, so
                // startCamera can bind again without calling initialize.
                cameraProvider.unbindAll()
                call.resolve()
            } catch (ex: Exception) {
                call.reject(ex.message)
            }
        }
    }

    @PluginMethod
    fun setFlash(call: PluginCall) {
        // A missing "on" argument defaults to false, which turns the flash off.
        val flash = call.getBoolean("on", false) == true
        // setupUseCases copies this mode into each rebuilt ImageCapture, so the setting carries
        // over camera switches and rebinds.
        imageCapture.flashMode = if (flash) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
        call.resolve()
    }

    @PluginMethod
    fun selectCamera(call: PluginCall) {
        if (!this::cameraProvider.isInitialized || !this::useCaseGroup.isInitialized) {
            call.reject("Call initialize() first")
            return
        }

        activity.runOnUiThread {
            // Here a missing frontCamera defaults to true, unlike initialize, where a missing
            // value selects the back camera.
            val frontCamera =
                call.getBoolean("frontCamera", true) == true
            val lens = if (frontCamera) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            try {
                // The selector is replaced before the state check, so a later rejection still
                // leaves the new lens saved for the next startCamera.
                cameraSelector = CameraSelector.Builder().requireLensFacing(lens).build()
                // If the camera was never bound, only the selector changes and startCamera will
                // use it.
                if (camera != null) {
                    val cameraState = camera!!.cameraInfo.cameraState.value
                    // Switching is allowed only while the bound camera reports OPEN; any other
                    // state, or no state value yet, rejects with "Camera not open".
                    if (cameraState?.type != CameraState.Type.OPEN) {
                        throw Exception("Camera not open")
                    }
                    cameraProvider.unbindAll()
                    // Fresh use cases are needed for the new lens; the flash mode is carried over
                    // from the old ImageCapture.
                    setupUseCases()
                    camera = cameraProvider.bindToLifecycle(
                        context as LifecycleOwner,
                        cameraSelector,
                        useCaseGroup
                    )
                }
                call.resolve()
            } catch (e: Exception) {
                e.printStackTrace()
                call.reject(e.message)
            }
        }
    }

    @PluginMethod
    fun isFrontCamera(call: PluginCall) {
        val ret = JSObject()
        // Reports the lens of the selector last built by initialize or selectCamera.
        ret.put("frontCamera", cameraSelector.lensFacing == CameraSelector.LENS_FACING_FRONT)
        call.resolve(ret)
    }

    @PluginMethod
    fun takePhoto(call: PluginCall) {
        if (!this::useCaseGroup.isInitialized || !this::imageCapture.isInitialized || !this::cameraProvider.isInitialized || !this::cameraSelector.isInitialized || !this::exec.isInitialized) {
            call.reject("Call initialize() first")
            return
        } else if (camera == null) {
            call.reject("Call startCamera() first")
            return
        }

        val path = call.getString("pathToSave") ?: ""
        val cacheDir = context.externalCacheDir
        // Without a pathToSave, the file goes to the external cache directory under the current
        // time in milliseconds plus ".jpg".
        val mediaFile = if (path.isNotEmpty()) File(path) else File(cacheDir, "${Date().time}.jpg")

        val options = ImageCapture.OutputFileOptions.Builder(mediaFile).build()

        activity.runOnUiThread {
            // Putting the webview in front hides the preview behind it; startCamera brings the
            // preview forward again.
            if (hidePreviewAfterPhoto) {
                bridge.webView.bringToFront()
            }
            if (!useCaseGroup.useCases.contains(imageCapture)) {
                // Rebind use cases
                cameraProvider.unbindAll()
                setupUseCases()
                camera = cameraProvider.bindToLifecycle(context as LifecycleOwner, cameraSelector, useCaseGroup)
            }

            // The save callbacks run on exec, a background thread, not on the UI thread.
            imageCapture.takePicture(
                options,
                exec,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onError(error: ImageCaptureException) {
                        call.reject(error.message)
                    }

                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        val ret = JSObject()
                        val includeBase64 =
                            call.getBoolean("includeBase64", false) == true
                        if (includeBase64) {
                            // Reads the whole saved JPEG into memory; a null result means an
                            // IOException occurred while reading.
                            val bytes = convertFileToByteArray(mediaFile)
                            if (bytes == null) {
                                call.reject("Could not read the photo.")
                                return
                            }
                            // Base64.DEFAULT inserts line breaks into the output, so the string is
                            // multi-line.
                            val base64 = Base64.encodeToString(bytes, Base64.DEFAULT)
                            ret.put("base64", base64)
                        }
                        // The absolute path is returned in every successful result, with or
                        // without base64.
                        ret.put("path", mediaFile.absolutePath)
                        call.resolve(ret)
                    }
                }
            )
        }
    }

    @PluginMethod
    fun setPosition(call: PluginCall) {
        if (!this::previewView.isInitialized) {
            call.reject("Call initialize() first")
            return
        }

        // Missing arguments become empty strings and are rejected together just below.
        val left = call.getString("left") ?: ""
        val top = call.getString("top") ?: ""
        if (left.isEmpty() || top.isEmpty()) {
            call.reject("Both left and top arguments are required.")
            return
        }
        // Conversion runs before the UI block, so a malformed value such as "abc%" throws
        // NumberFormatException here instead of being rejected in the catch below.
        val l = getLayoutValue(left, true)
        val t = getLayoutValue(top, false)
        activity.runOnUiThread {
            try {
                // Sets the view's position in pixels inside the webview's parent layout.
                previewView.x = l.toFloat()
                previewView.y = t.toFloat()
                call.resolve()
            } catch (e: Exception) {
                Log.d("HBCamera", e.message!!)
                call.reject(e.message)
            }
        }
    }

    @PluginMethod
    fun requestCameraPermission(call: PluginCall) {
        // If permission is already granted, the call resolves without showing a prompt.
        if (getPermissionState(CAMERA) == PermissionState.GRANTED) {
            call.resolve()
            return
        }
        Log.d("HBCamera", "No camera permission. Request permission.")
        // Capacitor routes the user's answer to cameraPermissionsCallback by that method name.
        requestPermissionForAlias(CAMERA, call, "cameraPermissionsCallback")
    }

    @PermissionCallback
    private fun cameraPermissionsCallback(call: PluginCall) {
        if (getPermissionState(CAMERA) != PermissionState.GRANTED) {
            call.reject("Permission not granted.")
            return
        }
        call.resolve()
    }

    private fun setupUseCases() {
        // Size takes width first, so this requests 720 wide by 1280 high, a portrait resolution.
        val resolution = Size(PREVIEW_HEIGHT, PREVIEW_WIDTH)
        preview = Preview.Builder().setTargetResolution(resolution).build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        // set up image capture
        imageCapture = ImageCapture.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_16_9)
            .setFlashMode(if (this::imageCapture.isInitialized) imageCapture.flashMode else ImageCapture.FLASH_MODE_OFF)
            .build()

        // Grouping lets each bindToLifecycle call attach the preview and capture together.
        useCaseGroup = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addUseCase(imageCapture)
            .build()
    }

    private fun getLayoutValue(value: String, isWidth: Boolean): Double {
        // A "%" anywhere drops the last character and scales by the webview size; "50%" with a
        // 1080-wide webview gives 540.0.
        if (value.indexOf("%") != -1) {
            var w = value.substring(0, value.length - 1).toDouble()
            w = w / 100 * if (isWidth) bridge.webView.width else bridge.webView.height
            return w
        } else if (value.indexOf("px") != -1) {
            // Drops the last two characters; "120px" gives 120.0.
            return value.substring(0, value.length - 2).toDouble()
        } else {
            try {
                return value.toDouble()
            } catch (e: Exception) {
                // Any unparsable plain value, such as "auto", falls back to the full webview width
                // or height.
                return (if (isWidth) bridge.webView.width else bridge.webView.height).toDouble()
            }
        }
    }

    override fun handleOnPause() {
        if (camera != null) {
            // Saves the state before unbinding, because unbinding would change it.
            previousCameraStatus = camera!!.cameraInfo.cameraState.value
            if (previousCameraStatus?.type == CameraState.Type.OPEN) {
                // Unbinds only an open camera, so a stopped camera is not rebound on resume.
                cameraProvider.unbindAll()
            }
        }
        super.handleOnPause()
    }

    override fun handleOnResume() {
        if (camera != null && previousCameraStatus?.type == CameraState.Type.OPEN) {
            // Rebinds the existing use cases unchanged, so the lens, preview target and flash mode
            // are the same as before the pause.
            camera = cameraProvider.bindToLifecycle(
                context as LifecycleOwner,
                cameraSelector,
                useCaseGroup
            )
        }
        super.handleOnResume()
    }

    companion object {
        const val CAMERA = "camera"

        const val PREVIEW_WIDTH = 1280
        const val PREVIEW_HEIGHT = 720

        /**
         * Returns the file's bytes, or null if opening or reading it throws an IOException.
         */
        fun convertFileToByteArray(f: File): ByteArray? {
            var byteArray: ByteArray? = null
            try {
                FileInputStream(f).use { inputStream ->
                    val bos = ByteArrayOutputStream()
                    val b = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int
                    // Reads in DEFAULT_BUFFER_SIZE chunks until read returns -1 and writes only
                    // the bytes actually read from each chunk.
                    while (inputStream.read(b).also { bytesRead = it } != -1) {
                        bos.write(b, 0, bytesRead)
                    }
                    byteArray = bos.toByteArray()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return byteArray
        }
    }
}
