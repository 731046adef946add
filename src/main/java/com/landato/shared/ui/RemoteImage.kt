package com.landato.shared.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The image at [url] (http(s) or file), decoded off the main thread; null while loading or on failure. */
@Composable
fun rememberImage(url: String?): State<Bitmap?> = produceState<Bitmap?>(null, url) {
    value = url?.let {
        withContext(Dispatchers.IO) {
            runCatching { URL(it).openStream().use { s -> BitmapFactory.decodeStream(s) } }.getOrNull()
        }
    }
}
