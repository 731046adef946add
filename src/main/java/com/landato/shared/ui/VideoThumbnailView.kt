/*
 * Shows a rounded, dark gray, clickable tile with a white play icon centred on it. When an image
 * is available for url, it fills the tile behind the icon, centre-cropped.
 */
package com.landato.shared.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** A clip's still image with a play mark; tapping it calls [onPlay]. */
@Composable
fun VideoThumbnailView(url: String?, modifier: Modifier = Modifier, onPlay: () -> Unit) {
    // The value is read through delegation, so the tile recomposes when the bitmap changes. While
    // it is null, only the gray box and the icon show.
    val bitmap by rememberImage(url)
    // clip comes first, so both the background and the click ripple get rounded corners.
    Box(
        modifier = modifier.clip(RoundedCornerShape(8.dp)).background(Color.DarkGray).clickable(onClick = onPlay),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            // Crop scales the image to cover the whole box and cuts off the overflow instead of
            // leaving bars.
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Drawn after the image, so the icon stays on top. Its description gives the tile a spoken
        // label.
        Icon(Icons.Default.PlayCircle, contentDescription = "Play", tint = Color.White, modifier = Modifier.size(56.dp))
    }
}
