package py.com.tereremarket.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Tema Material 3 de la app. */
@Composable
fun TerereMarketTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
