/*
 * Drives the HBCamera plugin through the Bridge against two Robolectric cameras seen by CameraX.
 * It covers permission requests, the initialize-then-startCamera order, preview placement over the
 * web view, flash, lens switching, pause and resume, destroy and photo capture. Calls go through
 * BridgeTest's call and post. Opening and closing are checked by polling CameraX's camera state
 * after the plugin has answered. Each test shuts CameraX down afterwards, so its provider is fresh
 * for the next test's cameras.
 */
package app.brarera.app.plugins.hbcamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView

import app.brarera.app.BridgeTest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

class HBCameraPluginTest : BridgeTest() {
    /**
     * The intent extra under which the permission request lists the asked names, and under which
     * the result sent back lists them again.
     */
    private val PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private val cameraManager get() = activity.getSystemService(CameraManager::class.java)
    /**
     * The plugin's PreviewView is expected to be the last child of the web view's parent; this is
     * null when that child is anything else, as after destroy.
     */
    private val preview get() = (bridge.webView.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as? PreviewView }

    /** Robolectric's camera service is the device: a back camera "0" and a front camera "1". */
    @Before
    fun addCameras() {
        for ((id, lens) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, lens)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
                set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                    // Each camera offers one 1920x1080 output size in each of these three formats.
                    for (format in listOf(0x21, 0x22, 0x23)) addOutputSize(format, Size(1920, 1080))
                }.build())
            }
            // Adding the id to the shadowed CameraManager is what lets CameraX enumerate this
            // camera.
            shadowOf(cameraManager).addCamera(id, characteristics)
        }
    }

    @After
    fun shutDownCameraX() {
        // Both futures are waited on, so the next test starts only after the process-wide provider
        // has shut down.
        ProcessCameraProvider.getInstance(activity).get().shutdownAsync().get()
    }

    private fun camera(method: String, options: String = "{}") = call("HBCamera", method, options)

    private fun ok(method: String, options: String = "{}") = assertTrue(camera(method, options).getBoolean("success"))

    /**
     * Read by reflection on every access, because selectCamera gives the plugin a new
     * ImageCapture.
     */
    private val imageCapture get() = HBCameraPlugin::class.java.getDeclaredField("imageCapture")
        .apply { isAccessible = true }.get(bridge.getPlugin("HBCamera").instance) as ImageCapture

    /** Waits until the camera of that lens reaches the state. */
    private fun await(lens: Int, state: CameraState.Type) {
        // first throws NoSuchElementException when CameraX sees no camera with that lens.
        val info = ProcessCameraProvider.getInstance(activity).get().availableCameraInfos.first { it.lensFacing == lens }
        // Polls at most 500 times, 10 ms apart, which is about 5 seconds. Settling in between runs
        // the plugin thread and the main looper, where CameraX posts its state changes.
        repeat(500) {
            if (info.cameraState.value?.type == state) return
            Thread.sleep(10)
            settle()
        }
        throw AssertionError("camera $lens is ${info.cameraState.value?.type}, not $state")
    }

    private fun openCamera(front: Boolean = false) {
        ok("initialize", """{"frontCamera":$front}""")
        ok("startCamera")
        await(if (front) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK, CameraState.Type.OPEN)
    }

    @Test
    fun requestsCameraPermission() {
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            // post, not call: the answer comes only after the permission result below is
            // delivered.
            val id = post("HBCamera", "requestCameraPermission")
            // Android asks the user, and its permission controller answers the activity.
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(listOf(Manifest.permission.CAMERA), asked.getStringArrayExtra(PERMISSIONS)!!.toList())
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(PERMISSIONS, arrayOf(Manifest.permission.CAMERA))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
            val answer = answer(id)
            if (result == PackageManager.PERMISSION_DENIED) assertEquals("Permission not granted.", error(answer))
            else assertTrue(answer.getBoolean("success"))
        }
        // The loop's second pass granted the permission, so this request succeeds even though no
        // result is delivered for it.
        ok("requestCameraPermission")
    }

    @Test
    fun rejectsCallsBeforeInitializeAndStartWithoutACamera() {
        for (method in listOf("startCamera", "stopCamera", "selectCamera", "takePhoto", "setPosition")) {
            // The method name is the assertion message, so a failure shows which call was let
            // through.
            assertEquals(method, "Call initialize() first", error(camera(method)))
        }
        // With both cameras removed, initialize still succeeds, while startCamera fails in CameraX
        // for lack of any camera.
        shadowOf(cameraManager).removeCamera("0")
        shadowOf(cameraManager).removeCamera("1")
        ok("initialize")
        assertEquals("Call startCamera() first", error(camera("takePhoto")))
        assertTrue(error(camera("startCamera")).startsWith("No available camera can be found"))
    }

    @Test
    fun startsThePreviewOverThePageAndStops() {
        openCamera()
        assertNotNull(preview)
        ok("stopCamera")
        // stopCamera answers before the camera closes, so the close is awaited.
        await(CameraSelector.LENS_FACING_BACK, CameraState.Type.CLOSED)
    }

    @Test
    fun switchesTheLensOfARunningCamera() {
        openCamera(front = true)
        assertTrue(camera("isFrontCamera").getJSONObject("data").getBoolean("frontCamera"))
        // Flash is set on the front camera, so the line below can check that it survives the
        // switch.
        ok("setFlash", """{"on":true}""")
        ok("selectCamera", """{"frontCamera":false}""")
        await(CameraSelector.LENS_FACING_BACK, CameraState.Type.OPEN)
        // The new capture use case keeps the chosen flash.
        assertEquals(ImageCapture.FLASH_MODE_ON, imageCapture.flashMode)
        assertFalse(camera("isFrontCamera").getJSONObject("data").getBoolean("frontCamera"))
        ok("selectCamera", """{"frontCamera":true}""")
        await(CameraSelector.LENS_FACING_FRONT, CameraState.Type.OPEN)
    }

    @Test
    fun setsFlashAndPosition() {
        ok("initialize")
        ok("setFlash", """{"on":true}""")
        assertEquals(ImageCapture.FLASH_MODE_ON, imageCapture.flashMode)
        ok("setFlash", """{"on":false}""")
        assertEquals(ImageCapture.FLASH_MODE_OFF, imageCapture.flashMode)

        // A bare number and a px value are both taken as pixels: "12" gives x 12 and "10px" gives
        // y 10.
        ok("setPosition", """{"left":"12","top":"10px"}""")
        assertEquals(12f, preview!!.x)
        assertEquals(10f, preview!!.y)
        // Robolectric's WebView has no size, so the "%" values come to 0 here.
        ok("setPosition", """{"left":"50%","top":"25%"}""")
        // 50% of the width gives width/2 and 25% of the height gives height/4.
        assertEquals(bridge.webView.width / 2f, preview!!.x)
        assertEquals(bridge.webView.height / 4f, preview!!.y)
        assertEquals("Both left and top arguments are required.", error(camera("setPosition", """{"left":"12"}""")))
    }

    @Test
    fun unbindsOnPauseRebindsOnResumeAndDestroys() {
        openCamera()
        // Pausing unbinds the camera, so it closes; resuming binds it again and it reopens.
        controller.pause()
        await(CameraSelector.LENS_FACING_BACK, CameraState.Type.CLOSED)
        controller.resume()
        await(CameraSelector.LENS_FACING_BACK, CameraState.Type.OPEN)
        // destroy both removes the preview from the view tree and closes the camera.
        ok("destroy")
        assertNull(preview)
        await(CameraSelector.LENS_FACING_BACK, CameraState.Type.CLOSED)
    }

    @Test
    fun takesThePhotoThroughCameraX() {
        openCamera()
        // Robolectric's capture session delivers no frame: stopping the camera ends the pending capture.
        val photo = post("HBCamera", "takePhoto")
        ok("stopCamera")
        assertEquals("Camera is closed.", error(answer(photo)))
    }
}
