/*
 * Shows saved swing recordings one per full-screen page, each page looping its own ExoPlayer and
 * playing it only while that page is current. Recordings are loaded once from
 * RecordingStorageManager. The pager's current page decides which ClipPage plays, which player is
 * stored in currentExoPlayer through onPlayerReady, and when speed resets. The overlay's rewind
 * and slow-mo controls act on that stored player. Tapping send replaces the whole pager with
 * SendClipFlow for the current recording until its onRecord callback clears isSending.
 */
package com.landato.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.landato.player.R
import com.landato.player.coaching.SendClipFlow
import com.landato.player.video.RecordingStorageManager
import com.landato.player.video.SwingRecording
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.compose.koinInject

/**
 * Full-screen vertical clip pager.
 * Shows one clip at a time for the entire screen; swipe up/down to navigate.
 * Rewind, slow-mo (0.5×) and send controls float over the video at the bottom.
 * Top bar shows a back button, date/time, and the page counter.
 */
@Composable
fun ClipPagerScreen(
    initialPage: Int,
    /** Called to navigate back. */
    onBack: () -> Unit,
    onSent: () -> Unit = {},
    onPurchaseCredits: (coachId: String) -> Unit = {},
    onSignInRequired: () -> Unit = {},
    recordingStorage: RecordingStorageManager = koinInject(),
) {
    // Starts empty, so the first frames are the plain black box below; if storage yields no
    // recordings, that black box is all that is ever shown.
    var recordings by remember { mutableStateOf<List<SwingRecording>>(emptyList()) }

    // ── Send dialog ──────────────────────────────────────────────────────────
    var isSending  by remember { mutableStateOf(false) }

    // ── Playback speed (0.5× or 1.0×) ───────────────────────────────────────
    var currentExoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    // Shared by every ClipPage, but each page applies it only while it is current.
    var speed by remember { mutableFloatStateOf(1.0f) }

    // Load saved recordings
    LaunchedEffect(Unit) {
        recordings = recordingStorage.loadRecordings()
    }

    // Returning before rememberPagerState means the pager state is first created with the real
    // list size, so the initialPage clamp below works against loaded data.
    if (recordings.isEmpty()) {
        Box(Modifier.fillMaxSize().background(Color.Black))
        return
    }

    // Clamps an out-of-range start page, for example initialPage 7 with 5 recordings gives page 4,
    // and -2 gives page 0.
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(0, (recordings.size - 1).coerceAtLeast(0)),
        pageCount = { recordings.size },
    )

    // Every page change returns to 1.0×, which the newly current ClipPage's speed effect gives to
    // its player.
    LaunchedEffect(pagerState.currentPage) { speed = 1.0f }   // reset per-page

    // The top and bottom bars add these insets so their content clears the status and navigation
    // bars while the video stays edge to edge.
    val statusBarPadding = WindowInsets.statusBars.asPaddingValues()
    val navBarPadding    = WindowInsets.navigationBars.asPaddingValues()

    // The pager state above is remembered before this branch, so the same page is shown again when
    // the send flow returns.
    if (isSending) {
        // If the current page no longer maps to a recording, nothing is composed for this frame.
        val recording = recordings.getOrNull(pagerState.currentPage) ?: return
        // onRecord returns to the pager. The other callbacks are handed through unchanged to the
        // caller.
        SendClipFlow(
            videoPath  = recording.videoPath,
            strokeType = recording.strokeType,
            onRecord   = { isSending = false },
            onSent     = onSent,
            onPurchaseCredits = onPurchaseCredits,
            onSignInRequired = onSignInRequired,
        )
        return
    }

    // Used only for the date text in the top bar.
    val currentRecording = recordings.getOrNull(pagerState.currentPage)
    // Built once with the locale in effect at first composition.
    val dateFormat = remember { SimpleDateFormat("MMM d, yyyy  h:mm a", Locale.getDefault()) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {

        // ── Vertical pager ────────────────────────────────────────────────────
        VerticalPager(
            state    = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            val rec = recordings[page]
            // currentPage switches once a swipe passes the halfway point, so the incoming clip
            // starts and the outgoing one pauses at that moment.
            val isCurrentPage = pagerState.currentPage == page

            // The page check in onPlayerReady drops a report from a page that has stopped being
            // current.
            ClipPage(
                recording    = rec,
                isCurrentPage = isCurrentPage,
                speed        = speed,
                onPlayerReady = { player ->
                    if (pagerState.currentPage == page) currentExoPlayer = player
                },
            )
        }

        // ── Top bar: back · date · page counter ──────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(Color.Black.copy(alpha = 0.40f))
                .padding(top = statusBarPadding.calculateTopPadding())
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses the same 36 dp translucent circle as the rewind button, so both stay readable
            // over bright video.
            IconButton(
                onClick  = onBack,
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White)
            }

            // The timestamp goes to Date(long), so it is read as epoch milliseconds. The text is
            // blank if there is no current recording.
            Text(
                text     = currentRecording?.let { dateFormat.format(Date(it.timestamp)) } ?: "",
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                color    = Color.White,
                style    = MaterialTheme.typography.bodySmall,
            )

            // Page counter
            Text(
                text     = "${pagerState.currentPage + 1} / ${recordings.size}",
                modifier = Modifier.padding(end = 8.dp),
                color    = Color.White,
                style    = MaterialTheme.typography.bodySmall,
            )
        }

        // ── Bottom controls: rewind · slow-mo · spacer · send ────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.40f))
                .padding(bottom = navBarPadding.calculateBottomPadding())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Rewind
            IconButton(
                onClick  = { currentExoPlayer?.seekTo(0) },
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                // The rewind click seeks the current page's player to 0. Because the item repeats,
                // playback goes on from the start.
                Icon(Icons.Default.Replay, stringResource(R.string.rewind), tint = Color.White)
            }

            // Slow-mo toggle
            TextButton(
                onClick  = {
                    speed = if (speed == 1.0f) 0.5f else 1.0f
                    currentExoPlayer?.setPlaybackSpeed(speed)
                },
                modifier = Modifier.background(
                    Color.Black.copy(alpha = 0.5f),
                    RoundedCornerShape(18.dp),
                ),
            ) {
                // The label names the speed a tap switches to: slow_mo at 1.0× and normal_speed at
                // 0.5×. The click sets the player at once, and the current ClipPage's speed effect
                // then applies the same value again.
                Text(
                    text  = if (speed == 1.0f) stringResource(R.string.slow_mo) else stringResource(R.string.normal_speed),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // Auto-loop is always on (REPEAT_MODE_ALL set in ClipPage)

            Box(Modifier.weight(1f))

            // Send button
            Button(
                onClick = { isSending = true },
                shape  = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                // The description is null because the Text beside it already labels the button.
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(stringResource(R.string.send), modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

/**
 * Owns one ExoPlayer per recording id, keeping it paused unless its page is current. When the page
 * becomes current, the player is handed to the screen through onPlayerReady. The player is
 * released when the id changes or the page leaves composition. The video is drawn through a
 * PlayerView with its own controls turned off.
 */
@Composable
private fun ClipPage(
    recording: SwingRecording,
    isCurrentPage: Boolean,
    speed: Float,
    onPlayerReady: (ExoPlayer) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on recording.id together with the DisposableEffect below. A new id builds a new
    // player, and the effect for the old id releases the player it captured.
    val player  = remember(recording.id) {
        ExoPlayer.Builder(context).build().apply {
            // The media item is the saved file path given as a URI.
            setMediaItem(MediaItem.fromUri(recording.videoPath))
            // Repeats the single item, so the clip loops until the page is left.
            repeatMode = Player.REPEAT_MODE_ALL
            // Preparing at creation lets a page revealed mid-swipe load its media before it
            // becomes current and starts playing.
            prepare()
        }
    }

    LaunchedEffect(isCurrentPage) {
        // Turning playWhenReady off only pauses, so a page keeps its position when swiped away and
        // back while it stays composed.
        player.playWhenReady = isCurrentPage
        if (isCurrentPage) onPlayerReady(player)
    }

    // Speed is pushed only to the current page's player, again whenever the page becomes current.
    // Other pages keep whatever speed they were last given.
    LaunchedEffect(speed, isCurrentPage) {
        if (isCurrentPage) player.setPlaybackSpeed(speed)
    }

    // Each release pairs with the player built for the same id, so no player outlives its page.
    DisposableEffect(recording.id) {
        onDispose { player.release() }
    }

    // Video surface without playback controls
    Box(modifier = Modifier.fillMaxSize()) {
        // The surface fills the page box edge to edge; the overlay rows in ClipPagerScreen are
        // drawn on top of it.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The player is attached only inside factory, which runs once for this
                    // AndroidView.
                    this.player    = player
                    useController  = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
