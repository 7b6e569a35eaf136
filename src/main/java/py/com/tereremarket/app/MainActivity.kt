/*
 * Hosts the Compose navigation and connects the system camera and gallery to a WebView page. A
 * single pending `fileUploadCallback` is shared by both open methods. `permissionLauncher` and
 * `fileChooserLauncher` either answer that callback or release it with null. When a result arrives
 * and no callback is waiting, each photo is decoded, scaled down if needed and pushed into the
 * page's JavaScript as a Base64 JPEG data URL. The camera path first requests permission when
 * needed, which `pendingDirectCameraBridge` tracks until the permission result arrives.
 */
package py.com.tereremarket.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import py.com.tereremarket.app.ui.theme.TerereMarketTheme

/** Actividad principal: aloja la navegación Compose y el puente de cámara/galería con la WebView. */
class MainActivity : ComponentActivity() {

    /**
     * Holds at most one pending callback. Each open call that passes a new callback releases the
     * old one with null. The result handler clears it before answering, so each callback gets one
     * answer.
     */
    var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Receives the pushed photos. While it is null, the safe calls skip JavaScript delivery
     * without any error.
     */
    var activeWebView: WebView? = null
    /**
     * Set only between a camera permission request from `openNativeCameraDirect` and its result.
     * This lets the shared launcher ignore the startup permission request made in `onCreate`.
     */
    private var pendingDirectCameraBridge = false

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val cameraGranted = grants[Manifest.permission.CAMERA] == true
        // Camera granted: the camera is launched. Camera denied: the waiting page is released.
        // With no pending bridge, as after the `onCreate` request, nothing happens.
        if (pendingDirectCameraBridge && cameraGranted) {
            pendingDirectCameraBridge = false
            launchDirectCameraIntent()
        } else if (pendingDirectCameraBridge) {
            pendingDirectCameraBridge = false
            // Without the camera, the pending file chooser callback is released with null.
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
    }

    /** Codifica la foto en Base64 y la envía directamente al JS de la WebView */
    private fun sendBitmapToWebViewJs(bitmap: android.graphics.Bitmap) {
        // Any failure is swallowed, so nothing reaches the page.
        try {
            val baos = java.io.ByteArrayOutputStream()
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, baos)
            val b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP)
            // Base64 with NO_WRAP contains no quotes or line breaks, so the URL can sit inside the
            // single-quoted JS string literal.
            val dataUrl = "data:image/jpeg;base64,$b64"
            // `evaluateJavascript` must run on the WebView's UI thread, which is why the call goes
            // through `post`. The `&&` guard stops the script from failing when the page has not
            // defined the handler.
            activeWebView?.post {
                activeWebView?.evaluateJavascript("window.__onAndroidNativePhoto && window.__onAndroidNativePhoto('$dataUrl');", null)
            }
        } catch (e: Exception) {}
    }

    /** Procesamiento B64 de fotografías de galería, reducidas a 1400 px como máximo y enviadas directamente al JS de la WebView */
    private fun sendUriToWebViewJs(uri: Uri) {
        try {
            // If the stream is null, nothing happens. If the image cannot be decoded, `return`
            // leaves the whole method, and `use` still closes the stream.
            contentResolver.openInputStream(uri)?.use { ins ->
                var bitmap = android.graphics.BitmapFactory.decodeStream(ins) ?: return
                val maxSize = 1400
                // The smaller ratio keeps the aspect ratio. Example: 2800×2100 gives min(0.5,
                // 0.667) = 0.5, so the result is 1400×1050. Images of 1400 px or less stay at
                // scale 1.
                val scale = if (bitmap.width > maxSize || bitmap.height > maxSize) {
                    Math.min(maxSize.toFloat() / bitmap.width, maxSize.toFloat() / bitmap.height)
                } else 1f
                if (scale < 1f) {
                    bitmap = android.graphics.Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * scale).toInt().coerceAtLeast(1),
                        (bitmap.height * scale).toInt().coerceAtLeast(1),
                        true
                    )
                }
                sendBitmapToWebViewJs(bitmap)
            }
        } catch (e: Exception) {}
    }

    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileUploadCallback
        fileUploadCallback = null
        // A cancelled or failed activity answers the page with null. With no callback, nothing
        // happens.
        if (result.resultCode != RESULT_OK) {
            callback?.onReceiveValue(null)
            return@registerForActivityResult
        }
        val data = result.data
        val photoUris = ArrayList<Uri>()
        val clip = data?.clipData
        // `clipData` carries multi-selection results from the gallery. A single pick arrives in
        // `data`.
        if (clip != null) {
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i)?.uri?.let { photoUris.add(it) }
            }
        } else {
            data?.data?.let { photoUris.add(it) } ?: run {
                val cameraBitmap = data?.extras?.get("data") as? android.graphics.Bitmap
                if (cameraBitmap != null) {
                    try {
                        // The millisecond timestamp gives each capture its own file name.
                        val tempFile = File(cacheDir, "terere_cam_${System.currentTimeMillis()}.jpg")
                        FileOutputStream(tempFile).use { out ->
                            cameraBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 92, out)
                        }
                        photoUris.add(Uri.fromFile(tempFile))
                        // Without a callback, the photo reaches the page once, from this file, below.
                        if (callback != null) sendBitmapToWebViewJs(cameraBitmap)
                    } catch (e: Exception) {}
                }
            }
        }
        
        // Sin callback pendiente, las fotos se envían directo al JS de la WebView
        if (callback != null) {
            // An empty result is answered with null, the same as a cancel.
            callback.onReceiveValue(if (photoUris.isNotEmpty()) photoUris.toTypedArray() else null)
        } else if (photoUris.isNotEmpty()) {
            // With no callback, each URI goes through decode, scale and JS delivery on its own.
            photoUris.forEach { sendUriToWebViewJs(it) }
        }
    }

    // Lanza la cámara del sistema; si falla, cancela el callback pendiente
    private fun launchDirectCameraIntent() {
        // If no activity can handle the intent, `launch` throws, and the catch releases the
        // waiting page.
        try {
            fileChooserLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        } catch (e: Exception) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
    }

    // Abrir cámara nativa directa, pidiendo el permiso de cámara si hace falta
    fun openNativeCameraDirect(callback: ValueCallback<Array<Uri>>? = null) {
        // A null argument keeps any callback that is already pending.
        if (callback != null) {
            fileUploadCallback?.onReceiveValue(null) // Cancelamos previo de forma limpia
            fileUploadCallback = callback
        }
        val cameraPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!cameraPerm) {
            pendingDirectCameraBridge = true
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        } else {
            launchDirectCameraIntent()
        }
    }

    // ABRIR GALERIA NATIVA DIRECTA - Selección múltiple de fotos
    fun openNativeGalleryDirect(callback: ValueCallback<Array<Uri>>? = null) {
        if (callback != null) {
            fileUploadCallback?.onReceiveValue(null) // Previo liberado
            fileUploadCallback = callback
        }
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                // Lets the user pick several photos, which come back through `clipData`.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            fileChooserLauncher.launch(Intent.createChooser(intent, "Seleccionar fotos de tu Galería"))
        } catch (e: Exception) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When fine location is missing, coarse is requested with it. These grants only pass
        // through `permissionLauncher`, which ignores them because no camera bridge is pending.
        val missingPermissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA)
        }
        if (missingPermissions.isNotEmpty()) {
            permissionLauncher.launch(missingPermissions.toTypedArray())
        }
        // Both system bars use the same dark color as the `Surface` background below.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.parseColor("#0F2419")),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.parseColor("#0F2419"))
        )
        setContent {
            TerereMarketTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF0F2419)
                ) {
                    MainNavigation()
                }
            }
        }
    }
}
