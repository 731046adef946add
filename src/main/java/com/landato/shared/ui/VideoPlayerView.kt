/*
 * Wraps a Media3 ExoPlayer in a PlayerView for Compose. One player is built and prepared for each
 * url, and a DisposableEffect releases it when the url changes or the composable leaves.
 */
package com.landato.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** Plays the video at [url] with the player's own controls; the player is released on leaving. */
@Composable
fun VideoPlayerView(url: String, modifier: Modifier = Modifier, autoPlay: Boolean = false) {
    val context = LocalContext.current
    // Keyed on url, so a new url builds a new player. autoPlay is read only at build time, so
    // changing it alone leaves an existing player as it is.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            playWhenReady = autoPlay
            prepare()
        }
    }
    // Keyed on the player, so the old player is released whenever a new one replaces it.
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = modifier)
}
