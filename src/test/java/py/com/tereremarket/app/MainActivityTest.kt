/*
 * Tests MainActivity under Robolectric by acting as the system, the WebView and the page. start
 * grants permissions and builds the activity, next reads the next started-for-result intent, and
 * answer delivers a result and then drains the main looper. File-chooser answers build up in
 * uploads, and photoSentToPage decodes the JPEG from the last script the activity ran on the page.
 */
package py.com.tereremarket.app

import android.Manifest.permission.*
import android.app.Activity.*
import android.content.ClipData
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.util.Base64
import android.webkit.*
import java.io.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboWebSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Each file-chooser answer is added in order, with null where the chooser was cancelled or
     * refused.
     */
    private val uploads = mutableListOf<List<Uri>?>()
    /**
     * This is the extra under which the system's permission request intent lists the asked-for
     * names; answerPermissions reads it and echoes it back.
     */
    private val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    private fun start(vararg granted: String): MainActivity {
        // Permissions are granted before setup, so onCreate already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Robolectric removes the intent it returns, so a second call gives the following intent or
     * null.
     */
    private fun MainActivity.next(): Intent? = shadowOf(this).nextStartedActivityForResult?.intent

    private fun MainActivity.answer(request: Intent, resultCode: Int, data: Intent? = null) {
        shadowOf(this).receiveResult(request, resultCode, data)
        // Idling the looper runs work the activity posted, so the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the pending permission request as the system's dialog does; gives the names asked for. */
    private fun MainActivity.answerPermissions(granted: Boolean): List<String> {
        val request = next()!!
        val asked = request.getStringArrayExtra(names)!!
        answer(request, RESULT_OK, Intent().putExtra(names, asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (granted) 0 else -1 }))
        return asked.toList()
    }

    private val MainActivity.chrome get() = shadowOf(activeWebView).webChromeClient

    private fun MainActivity.fileInput(capture: Boolean) = assertTrue(chrome.onShowFileChooser(activeWebView!!, { uploads += it?.toList() },
        object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }))

    /** Calls window.AndroidNative.<method>() as the page does. */
    private fun MainActivity.page(method: String) =
        shadowOf(activeWebView).getJavascriptInterface("AndroidNative").let { it.javaClass.getMethod(method).invoke(it) }

    /** The photo last handed to window.__onAndroidNativePhoto. */
    private fun MainActivity.photoSentToPage(): Bitmap {
        val js = shadowOf(activeWebView).lastEvaluatedJavascript
        // The script is the failure message, so a mismatch shows what was actually sent.
        assertTrue(js, js.contains("window.__onAndroidNativePhoto('data:image/jpeg;base64,"))
        // The base64 payload lies between "base64," and the closing quote of the JavaScript
        // string.
        val jpeg = Base64.decode(js.substringAfter("base64,").substringBefore("'"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    private fun photo(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    @Test
    fun startAsksForMissingPermissionsAndShowsThePage() {
        val activity = start()
        // A start without permissions asks for fine location, coarse location and camera, in that
        // order.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA), activity.answerPermissions(true))
        assertNull(activity.next()) // granting the start's request opens no camera
        // A WebView whose rootView is the decor view is attached to the activity's window.
        assertSame(activity.window.decorView, activity.activeWebView!!.rootView)
        assertEquals(MARKET_URL, shadowOf(activity.activeWebView).lastLoadedUrl)
        assertTrue(activity.activeWebView!!.settings.javaScriptEnabled)
        assertEquals("Tereré Market", activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_TerereMarket, activity.applicationInfo.theme)

        // A start with every permission already granted makes no request.
        assertNull(start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA).next())
    }

    @Test
    fun cameraFileInputUploadsThePhoto() {
        val activity = start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)
        activity.fileInput(capture = true)
        val camera = activity.next()!!
        assertEquals(ACTION_IMAGE_CAPTURE, camera.action)
        activity.answer(camera, RESULT_OK, Intent().putExtra("data", photo(64, 48)))
        // The camera's bitmap becomes a non-empty file, and its path is the one URI handed to the
        // page.
        assertTrue(File(uploads.single()!!.single().path!!).length() > 0)
        // A 64-pixel width is under the limit, so it arrives unchanged.
        assertEquals(64, activity.photoSentToPage().width)
    }

    @Test
    fun galleryFileInputUploadsEveryPickedImageOrNullOnCancel() {
        val activity = start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)
        val (a, b) = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        activity.fileInput(capture = false)
        val chooser = activity.next()!!
        val pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Two clip items arrive as two URIs in pick order.
        activity.answer(chooser, RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        activity.fileInput(capture = false)
        activity.answer(activity.next()!!, RESULT_OK, Intent().setData(b))
        activity.fileInput(capture = false)
        // Cancelling the chooser answers the callback with null.
        activity.answer(activity.next()!!, RESULT_CANCELED)
        assertEquals(listOf(listOf(a, b), listOf(b), null), uploads)
    }

    @Test
    fun directCameraOpensOnlyWhenCameraIsGranted() {
        // Camera is withheld and the start's request is denied, so camera stays missing.
        val activity = start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        activity.answerPermissions(false)
        activity.fileInput(capture = true)
        // The capture input asks for camera again; denying it starts no camera.
        activity.answerPermissions(false)
        assertNull(activity.next())
        assertEquals(listOf(null), uploads) // the denied file input is answered, so the page can ask again
        activity.page("openCamera")
        activity.answerPermissions(true)
        var sends = 0 // scripts run on the page, counted on an attached WebView
        // The replacement view is attached and counts scripts, which shows the photo goes once to
        // whichever WebView is current when the result arrives.
        activity.activeWebView = object : WebView(activity) {
            override fun evaluateJavascript(js: String, cb: ValueCallback<String>?) = super.evaluateJavascript(js, cb).also { sends++ }
        }.also(activity::setContentView)
        val camera = activity.next()!!
        assertEquals(ACTION_IMAGE_CAPTURE, camera.action)
        activity.answer(camera, RESULT_OK, Intent().putExtra("data", photo(64, 48)))
        assertEquals(1, sends)
        assertEquals(48, activity.photoSentToPage().height)
    }

    @Test
    fun directGallerySendsPhotosScaledToFit1400Pixels() {
        val activity = start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)
        // 2800×2100 halves to 1400×1050, fitting 1400; 300×200 is already within it and stays the
        // same.
        for ((size, sent) in listOf(2800 to 2100 to (1400 to 1050), 300 to 200 to (300 to 200))) {
            val png = ByteArrayOutputStream().also { photo(size.first, size.second).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val uri = Uri.parse("content://media/${size.first}")
            // The PNG bytes are registered as the content behind the URI that the gallery result
            // returns.
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
            activity.page("openGallery")
            activity.answer(activity.next()!!, RESULT_OK, Intent().setData(uri))
            assertEquals(sent, activity.photoSentToPage().run { width to height })
        }
    }

    @Test
    fun pageLocationPromptIsAllowed() {
        val activity = start(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA)
        var allowed: Boolean? = null
        activity.chrome.onGeolocationPermissionsShowPrompt(MARKET_URL) { _, allow, _ -> allowed = allow }
        assertEquals(true, allowed)
        // Only RoboWebSettings exposes the flag that setGeolocationEnabled(true) set.
        assertTrue((activity.activeWebView!!.settings as RoboWebSettings).geolocationEnabled)
    }
}
