/*
 * Leads the player through sending a clip to a coach inside one composable that picks its step
 * from its own state, without navigating. The checks run in order: no source and not picking gives
 * source selection; no source gives the clip picker; no trimmed path gives the trim step; no
 * selected coach gives the coach picker; otherwise the compose step shows. The source comes from
 * videoPath or the picked recording, and the trimmed path from the trim step. The coach comes from
 * the shared SendClipViewModel, whose send state also decides how the flow ends. Every step's back
 * action leaves the whole flow rather than returning to the previous step.
 */
package com.landato.player.coaching

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.landato.player.R
import com.landato.player.coaching.SendClipViewModel.SendState
import com.landato.player.video.SwingRecording
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Source selection → clip picker → trim → coach picker → notes and send. A given video skips the
 * first two steps, a given coach the coach picker.
 */
@Composable
fun SendClipFlow(
    videoPath: String? = null,
    strokeType: String? = null,
    coachUserId: String? = null,
    coachName: String? = null,
    onRecord: () -> Unit = {},
    onBack: () -> Unit = onRecord,
    onSent: () -> Unit = {},
    onPurchaseCredits: (coachId: String) -> Unit = {},
    onSignInRequired: () -> Unit = {},
) {
    // Each step receives this same instance, so a coach chosen in the picker is what moves the
    // flow on to the compose step.
    val viewModel: SendClipViewModel = koinViewModel()
    val selectedCoach by viewModel.selectedCoach.collectAsState()
    val sendState by viewModel.sendState.collectAsState()

    // pickingClip matters only while there is no source, where it turns source selection into the
    // clip picker.
    var pickingClip by remember { mutableStateOf(false) }
    var picked by remember { mutableStateOf<SwingRecording?>(null) }
    var trimmedPath by remember { mutableStateOf<String?>(null) }
    val sourcePath = videoPath ?: picked?.videoPath
    // These local copies allow the smart casts below, which delegated state properties cannot
    // have.
    val trimmed = trimmedPath
    val coach = selectedCoach

    // The view model belongs to the hosting screen and outlives the flow, so its choices and
    // outcome end with the flow.
    DisposableEffect(Unit) {
        // A given coach is selected up front, which skips the coach picker; a missing name becomes
        // an empty string.
        coachUserId?.let { viewModel.selectCoach(it, coachName ?: "") }
        onDispose { viewModel.reset() }
    }

    // This runs on each change of sendState. SENT calls onSent before onBack, so the caller hears
    // of the send before the flow closes. The error states are shown inside ComposeStep instead.
    LaunchedEffect(sendState) {
        when (sendState) {
            SendState.SENT -> {
                onSent()
                onBack()
            }
            SendState.SIGN_IN_REQUIRED -> onSignInRequired()
            else -> {}
        }
    }

    when {
        // For example, a videoPath from the caller makes sourcePath non-null, so the flow opens
        // directly on the trim step.
        sourcePath == null && !pickingClip -> SourceSelectionStep(onBack) { pickingClip = true }
        sourcePath == null -> ClipPickerStep(viewModel, onBack) { picked = it }
        trimmed == null -> VideoTrimStep(viewModel, sourcePath, onBack) { trimmedPath = it }
        // The compose step sends both the trimmed and the original path, with strokeType from the
        // argument or else from the picked recording.
        coach == null -> CoachPickerStep(viewModel, onBack)
        else -> ComposeStep(
            viewModel = viewModel,
            onBack = onBack,
            onSend = { notes ->
                viewModel.send(trimmed, sourcePath, strokeType ?: picked?.strokeType, notes)
            },
            onPurchaseCredits = { onPurchaseCredits(coach.id) },
        )
    }
}

/**
 * Only a saved clip can be chosen here; the flow's default onBack is onRecord.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SourceSelectionStep(onDismiss: () -> Unit, onPickSaved: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.send_clip)) },
                navigationIcon = { SourceSelectionStepCloseButton(onDismiss)() },
            )
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
            Button(onClick = onPickSaved) { Text(stringResource(R.string.choose_saved_clip)) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClipPickerStep(
    viewModel: SendClipViewModel,
    onDismiss: () -> Unit,
    onSelect: (SwingRecording) -> Unit,
) {
    // With no key, the list loads once each time this step enters composition, so a recording
    // saved meanwhile appears only after re-entry.
    val recordings = remember { viewModel.loadRecordings() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.choose_clip)) },
                navigationIcon = {
                    ClipPickerStepDismissButton(onDismiss) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { innerPadding ->
        LazyColumn(Modifier.fillMaxSize().padding(innerPadding)) {
            // Item keys are built from each recording's id.
            items(
                count = recordings.size,
                key = clipPickerItemKey({ it.id }, recordings),
                contentType = clipPickerItemContentType(clipPickerDefaultContentType, recordings),
            ) { index ->
                ClipPickerStepItem(recordings, index, onSelect)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VideoTrimStep(
    viewModel: SendClipViewModel,
    videoPath: String,
    onCancel: () -> Unit,
    onTrimmed: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The duration, computed once per path, sets both the slider bounds and the starting
    // selection. For example, a 12.5 s clip starts selected as 0..12.5.
    val duration = remember(videoPath) { viewModel.clipDurationSeconds(videoPath) }
    val range = remember(videoPath) { mutableStateOf(0f..duration) }
    val isTrimming = remember { mutableStateOf(false) }
    // The player is rebuilt for a new path and loops with autoplay, so the preview keeps running
    // while the handles move.
    val player = remember(videoPath) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoPath))
            repeatMode = Player.REPEAT_MODE_ALL
            playWhenReady = true
            prepare()
        }
    }
    // The player goes to ExoPlayerDisposer when the path changes or the step leaves. Next, the
    // start handle in seconds becomes milliseconds for seekTo, so 2.35 gives 2350. Only start is
    // keyed, so moving the end handle does not seek.
    DisposableEffect(player) { ExoPlayerDisposer(player) }
    // The preview restarts where the cut will start.
    LaunchedEffect(range.value.start) { player.seekTo((range.value.start * 1000).toLong()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.trim_clip)) },
                navigationIcon = { VideoTrimStepCloseButton(onCancel)() },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The factory runs once, so the PlayerView keeps the player it was created with.
            AndroidView(
                factory = { PlayerView(it).apply { this.player = player } },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            // Both thumbs stay within 0..duration, the same bounds as the initial range.
            RangeSlider(
                value = range.value,
                onValueChange = { range.value = it },
                valueRange = 0f..duration,
            )
            // isTrimming is set before launch so a second tap cannot start another trim. The scope
            // belongs to this step, so leaving the step cancels the trim.
            Button(
                onClick = {
                    isTrimming.value = true
                    scope.launch {
                        VideoTrimSubmitAction(onTrimmed, viewModel, videoPath, range, isTrimming)()
                    }
                },
                enabled = !isTrimming.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                VideoTrimStepButtonContent(isTrimming)(this)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CoachPickerStep(viewModel: SendClipViewModel, onDismiss: () -> Unit) {
    val coaches by viewModel.coaches.collectAsState()
    // The coaches are requested once when this step enters, and the list fills in as the flow
    // updates.
    LaunchedEffect(Unit) { viewModel.loadCoaches() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.choose_coach)) },
                navigationIcon = {
                    CoachPickerStepDismissButton(onDismiss) {
                        Icon(Icons.Default.Close, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { innerPadding ->
        LazyColumn(Modifier.fillMaxSize().padding(innerPadding)) {
            // Nothing here navigates: the flow moves on by itself once selectedCoach becomes
            // non-null.
            items(coaches, contentType = coachPickerDefaultContentType) { coach ->
                ListItem(
                    headlineContent = { Text(coach.name) },
                    modifier = Modifier.clickable(onClick = coachPickerSelectCoachClick(viewModel, coach)),
                )
                HorizontalDivider()
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ComposeStep(
    viewModel: SendClipViewModel,
    onBack: () -> Unit,
    onSend: (notes: String) -> Unit,
    onPurchaseCredits: () -> Unit,
) {
    // The notes live only in this step, so leaving and coming back starts them empty.
    var notes by remember { mutableStateOf("") }
    val sendState = viewModel.sendState.collectAsState()
    // derivedStateOf makes readers recompose only when SENDING starts or ends, not on every state
    // change.
    val isSending = remember { derivedStateOf { sendState.value == SendState.SENDING } }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.send_clip)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text(stringResource(R.string.clip_notes)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
            // Each message stays until the state changes, and the send button stays enabled in
            // every one of them so the player can retry. NEEDS_CREDITS also offers the purchase
            // route for this coach.
            when (sendState.value) {
                SendState.NEEDS_CREDITS -> {
                    Text(stringResource(R.string.no_credits_left))
                    Button(onClick = onPurchaseCredits) { Text(stringResource(R.string.purchase_credits)) }
                }
                SendState.TOO_LARGE -> Text(stringResource(R.string.clip_too_large), color = MaterialTheme.colorScheme.error)
                SendState.FAILED -> Text(stringResource(R.string.send_failed), color = MaterialTheme.colorScheme.error)
                else -> {}
            }
            Button(
                onClick = { onSend(notes) },
                enabled = !isSending.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ComposeStepSendButtonContent(viewModel, isSending)(this)
            }
        }
    }
}
