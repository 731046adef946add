/*
 * Lets a player send one follow-up question about a clip, either typed or as a recorded voice
 * message. Remembered holders keep the recorder, its output file, start time, measured duration
 * and an IDLE/RECORDING/RECORDED state that decides which buttons show. The UI offers Stop only
 * while RECORDING, so startRecording and stopRecording alternate. When the screen leaves
 * composition, the disposable effect hands the recorder and file holders to RecordingDisposable.
 * Both send paths set sending first, then call sendFollowUp or sendFollowUpAudio in a coroutine,
 * passing onBack and a way to change sending.
 */
package com.landato.player.coaching

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.landato.player.R
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import com.landato.shared.ui.RecordingState
import java.io.File
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** A follow-up question on one clip: typed, or recorded as a voice message. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUpInputScreen(
    conversationId: String,
    clipId: String,
    onBack: () -> Unit,
    authService: AuthService = koinInject(),
    supabase: SupabaseManager = koinInject(),
    storageService: StorageService = koinInject(),
) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a send still running is cancelled if the screen
    // leaves.
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Keeping the recorder in state lets stopRecording and the disposal reach the same instance
    // that startRecording created.
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingState = remember { mutableStateOf(RecordingState.IDLE) }
    val outputFile = remember { mutableStateOf<File?>(null) }
    // The start time comes from elapsedRealtime, which is monotonic and unaffected by wall-clock
    // changes, so the measured duration cannot go negative.
    val startedAt = remember { mutableStateOf(0L) }
    val durationSeconds = remember { mutableIntStateOf(0) }

    // RecordingDisposable receives the holders themselves rather than their values, so at disposal
    // it sees whatever recorder and file are current then.
    DisposableEffect(Unit) { RecordingDisposable(mediaRecorder, recordingState, outputFile) }

    fun startRecording() {
        // Each recording gets a new, uniquely named file in the app cache directory. Before this
        // runs, the record button has already deleted the previous one.
        val file = File.createTempFile("follow_up_", ".m4a", context.cacheDir)
        // From Android S the recorder takes a context; older versions only have the deprecated
        // no-argument constructor, hence the suppression.
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder requires this order: source, then output format, then encoder and file,
        // all before prepare and start. Any other order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
        // The holders are updated only after start returns, so they never point at a recorder that
        // failed to start.
        outputFile.value = file
        mediaRecorder.value = recorder
        startedAt.value = SystemClock.elapsedRealtime()
        recordingState.value = RecordingState.RECORDING
    }

    fun stopRecording() {
        mediaRecorder.value?.run { stop(); release() }
        mediaRecorder.value = null
        // Integer division truncates. For example, a start at 10,000 ms and a stop at 13,700 ms
        // give 3,700 / 1000 = 3 seconds.
        durationSeconds.intValue = ((SystemClock.elapsedRealtime() - startedAt.value) / 1000).toInt()
        recordingState.value = RecordingState.RECORDED
    }

    // If the permission is granted, recording starts at once. A denial leaves the state unchanged
    // and shows nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ask_follow_up)) },
                navigationIcon = { FollowUpNavigationIcon(onBack) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                label = { Text(stringResource(R.string.follow_up_hint)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
            // This button is enabled only for non-blank text while nothing is sending, so
            // whitespace alone cannot be sent and a double tap cannot send twice. Setting sending
            // before launch disables it on the same tap.
            Button(
                onClick = {
                    sending.value = true
                    scope.launch {
                        sendFollowUp(authService, conversationId, clipId, supabase, onBack, context, text, sending)
                    }
                },
                enabled = text.value.isNotBlank() && !sending.value,
                modifier = Modifier.fillMaxWidth(),
            ) { SendButtonLabel(sending.value) }

            Text(stringResource(R.string.or_record_question), style = MaterialTheme.typography.labelLarge)
            // While recording, Stop is the only control. In IDLE and RECORDED the record button
            // shows, and in RECORDED it starts a new take over the old one.
            when (recordingState.value) {
                RecordingState.RECORDING -> OutlinedButton(onClick = { stopRecording() }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Stop, contentDescription = null)
                    Text(stringResource(R.string.stop_recording))
                }
                else -> OutlinedButton(
                    onClick = {
                        // A new recording replaces one not yet sent.
                        outputFile.value?.delete()
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            // With the permission already held, recording starts directly.
                            // Otherwise the launcher asks first and its callback starts recording.
                            startRecording()
                        } else {
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = !sending.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Default.Mic, contentDescription = null)
                    Text(stringResource(R.string.record_question))
                }
            }
            // The duration and the audio send button appear only after Stop. The text send above
            // works independently of them.
            if (recordingState.value == RecordingState.RECORDED) {
                Text(stringResource(R.string.recorded_seconds, durationSeconds.intValue))
                Button(
                    onClick = {
                        sending.value = true
                        scope.launch {
                            // The file and duration are read at tap time and passed as plain
                            // values. Unlike the text path, sending is handed over as a setter
                            // lambda.
                            sendFollowUpAudio(
                                authService, supabase, storageService, conversationId, clipId,
                                outputFile.value, durationSeconds.intValue, context, onBack,
                                setSending = { sending.value = it },
                            )
                        }
                    },
                    enabled = !sending.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { SendButtonLabel(sending.value) }
            }
        }
    }
}
