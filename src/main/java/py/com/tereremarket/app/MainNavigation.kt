/*
 * Shows the market page in a full-screen Compose WebView and routes the page's photo requests to
 * MainActivity. A file input reaches onShowFileChooser, which passes its callback to the
 * activity's camera or gallery method. Script calls on window.AndroidNative reach the same methods
 * without a callback, after moving onto the UI thread. The WebView is stored in
 * activity.activeWebView before the page loads, so the activity can reach the current page when a
 * result comes back.
 */
package py.com.tereremarket.app

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/** Dirección de la página del mercado (esta máquina). */
const val MARKET_URL = "http://localhost:8080/"

/** La página del mercado en una WebView unida al puente de cámara/galería de MainActivity. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MainNavigation() {
    // The cast requires that this composable is hosted by MainActivity; any other host throws
    // ClassCastException.
    val activity = LocalContext.current as MainActivity
    AndroidView(modifier = Modifier.fillMaxSize().systemBarsPadding(), factory = { context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.setGeolocationEnabled(true)
            // Los enlaces se abren dentro de la WebView
            webViewClient = WebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
                ): Boolean {
                    // A file input with the capture attribute goes to the camera and any other
                    // file input goes to the gallery.
                    if (fileChooserParams.isCaptureEnabled) activity.openNativeCameraDirect(filePathCallback)
                    else activity.openNativeGalleryDirect(filePathCallback)
                    // Returning true means the activity now owns filePathCallback and must answer
                    // it, even on cancel, before the page can open another chooser.
                    return true
                }

                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    // Every origin that asks for location is allowed, but retain is false, so the
                    // answer is not remembered and the prompt comes back next time.
                    callback.invoke(origin, true, false)
                }
            }
            // La página llama a AndroidNative desde su propio hilo
            addJavascriptInterface(object {
                @JavascriptInterface
                fun openCamera() = activity.runOnUiThread { activity.openNativeCameraDirect() }

                @JavascriptInterface
                fun openGallery() = activity.runOnUiThread { activity.openNativeGalleryDirect() }
            }, "AndroidNative")
            // This is set before loadUrl, so the activity holds the view before the page can call
            // the bridge.
            activity.activeWebView = this
            loadUrl(MARKET_URL)
        }
    })
}
