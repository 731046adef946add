/*
 * Shows a player's consultation thread with one coach. PlayerConversationScreen collects the view
 * model's state flows and starts a load for the conversation. It lays out a top bar with the
 * coach's name, a list of consultation cards and a bottom bar that offers either sending a clip or
 * buying credits. Tapping a card's thumbnail stores the video URL in local state, which opens a
 * fullscreen player dialog. PlayerConsultationCard renders one clip and then either the coach's
 * audio feedback with its follow-ups or an awaiting indicator. Media URLs arrive as maps keyed by
 * consultation id or message id.
 */
package com.landato.player.coaching

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.koin.androidx.compose.koinViewModel

import com.landato.player.R
import com.landato.shared.model.VideoConsultation
import com.landato.shared.ui.AudioPlayerView
import com.landato.shared.ui.FollowUpThreadView
import com.landato.shared.ui.RelativeTimeText
import com.landato.shared.ui.VideoPlayerView
import com.landato.shared.ui.VideoThumbnailView

/**
 * Entry composable for one conversation. The view model defaults to the one Koin supplies, and
 * onFollowUpInput receives both the conversation id and the id of the consultation whose button
 * was tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerConversationScreen(
    conversationId: String,
    otherUserId: String,
    onBack: () -> Unit,
    onPurchaseCredits: (coachId: String) -> Unit = {},
    onFollowUpInput: (conversationId: String, consultationId: String) -> Unit = { _, _ -> },
    onAskFollowUp: () -> Unit = {},
    onSignInRequired: () -> Unit = {},
    viewModel: PlayerConversationViewModel = koinViewModel()
) {
    // Each collected flow triggers recomposition when it changes, so the bar, banner and list
    // always reflect the latest view model values.
    val consultations by viewModel.consultations.collectAsState()
    val otherUser by viewModel.otherUser.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val balance by viewModel.balance.collectAsState()
    val pendingPayment by viewModel.pendingPayment.collectAsState()
    val videoUrls by viewModel.videoUrls.collectAsState()
    val audioUrls by viewModel.audioUrls.collectAsState()
    val thumbnailUrls by viewModel.thumbnailUrls.collectAsState()

    // A non-null value means the fullscreen dialog is open, and setting it back to null closes it.
    // Plain remember keeps it across recompositions but not across configuration changes.
    var fullscreenVideoUrl by remember { mutableStateOf<String?>(null) }

    // Send-clip flow state
    var showSendClip by remember { mutableStateOf(false) }
    // While the send-clip flow is active, the whole screen is replaced and the composable returns
    // early. The LaunchedEffect below therefore leaves composition, and when the flow's back
    // action clears the flag, the effect re-enters and calls load again, so the thread refreshes
    // after a clip is sent.
    if (showSendClip) {
        // Falls back to "Coach" until the other user's profile has loaded.
        val coachName = otherUser?.displayName ?: "Coach"
        SendClipFlow(
            onBack = { showSendClip = false },
            onPurchaseCredits = onPurchaseCredits,
            onSignInRequired = onSignInRequired,
            coachUserId = otherUserId, coachName = coachName
        )
        return
    }

    // Keyed on conversationId only, so the load reruns when the conversation changes, but a new
    // otherUserId alone does not trigger one.
    LaunchedEffect(conversationId) { viewModel.load(conversationId, otherUserId) }

    // Dismissing the dialog clears the URL, which removes the dialog on the next recomposition.
    fullscreenVideoUrl?.let { url ->
        Dialog(onDismissRequest = { fullscreenVideoUrl = null }) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                // Starts playback immediately because the dialog only opens from a play tap.
                VideoPlayerView(url = url, modifier = Modifier.fillMaxSize(), autoPlay = true)
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(otherUser?.displayName ?: "Coach", style = MaterialTheme.typography.titleLarge)
                        // The specialties line is skipped when empty, so the title does not
                        // reserve a blank second line.
                        otherUser?.specialties?.takeIf { it.isNotEmpty() }?.let {
                            Text(it.joinToString(", "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        },
        bottomBar = {
            val isPaid = (otherUser?.sessionPrice ?: 0.0) != 0.0
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A null or 0.0 sessionPrice counts as free, and then neither the credit count nor
                // the purchase button appears. For example, a coach priced at 15.0 with a balance
                // of 3 credits shows "3" remaining and the send button.
                if (isPaid) {
                    balance?.let {
                        Text(
                            stringResource(R.string.credits_remaining, it.creditsRemaining),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // A paid coach with no balance loaded yet is treated like a zero balance. For
                // example, with sessionPrice 15.0 the purchase button shows until a balance with
                // at least 1 credit arrives, and then it switches to the send-clip button.
                if (isPaid && (balance == null || balance!!.creditsRemaining <= 0)) {
                    Button(
                        onClick = { onPurchaseCredits(otherUserId) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
                    ) {
                        Text(stringResource(R.string.purchase_credits), color = Color.White)
                    }
                } else {
                    // Setting the flag makes the next recomposition take the early return into
                    // SendClipFlow.
                    Button(onClick = { showSendClip = true }) { Text(stringResource(R.string.send_clip)) }
                }
            }
        }
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Payment status banner
            pendingPayment?.let { PaymentStatusBanner(it, viewModel::resubmitPayment) }

            // The spinner shows only on a first load with nothing to display. A reload with cached
            // consultations keeps the list visible instead of flashing a spinner.
            if (isLoading && consultations.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Video and thumbnail URLs are looked up by consultation id, while feedback audio
                // is looked up by the feedback's own id in the same audioUrls map that follow-up
                // messages use.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keying items by consultation id ties each card's internal state to its
                    // consultation, even when the list order changes.
                    items(consultations, key = { it.id }) { consultation ->
                        PlayerConsultationCard(
                            consultation = consultation,
                            videoUrl = videoUrls[consultation.id],
                            thumbnailUrl = thumbnailUrls[consultation.id],
                            audioUrl = consultation.feedback?.let { audioUrls[it.id] },
                            audioUrls = audioUrls,
                            onPlayVideo = { url -> fullscreenVideoUrl = url },
                            onAskFollowUp = { onFollowUpInput(conversationId, consultation.id) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one consultation. Missing URLs are passed as null rather than hiding the card, so the
 * card appears before its media has resolved.
 */
@Composable
private fun PlayerConsultationCard(
    consultation: VideoConsultation,
    videoUrl: String?,
    thumbnailUrl: String?,
    audioUrl: String?,
    audioUrls: Map<String, String> = emptyMap(),
    onPlayVideo: (String) -> Unit,
    onAskFollowUp: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // A thumbnail tap is ignored while videoUrl is still null. The stroke focus badge only
        // capitalises the first character, so "backhand" shows as "Backhand".
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Thumbnail (tap opens fullscreen)
            VideoThumbnailView(
                url = thumbnailUrl,
                modifier = Modifier.fillMaxWidth().height(200.dp),
                onPlay = { if (videoUrl != null) onPlayVideo(videoUrl) }
            )

            // Player notes
            consultation.clip.playerNotes?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }

            // Stroke focus badge
            consultation.clip.strokeFocus?.let { sf ->
                Text(
                    text = sf.replaceFirstChar { it.uppercase() },
                    modifier = Modifier
                        .background(Color(0xFFFF9800), RoundedCornerShape(12.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Timestamp
            RelativeTimeText(
                date = consultation.clip.createdAt,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Feedback or awaiting indicator
            val feedback = consultation.feedback
            // The feedback branch groups the header, audio, timestamp, follow-ups and the ask
            // button. Follow-ups are never shown for a consultation without feedback.
            if (feedback != null) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.GraphicEq, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.coach_feedback), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                }
                // The player appears only once the audio URL for this feedback id has resolved.
                // Until then, the header and timestamp show without a player.
                audioUrl?.let {
                    AudioPlayerView(url = it, durationSeconds = feedback.audioDurationSeconds)
                }
                RelativeTimeText(
                    date = feedback.createdAt,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // An empty follow-up list skips the thread view entirely.
                if (consultation.followUps.isNotEmpty()) {
                    // Resolves a storage path to a playable URL by flattening every question and
                    // answer, taking the first message with that audioStoragePath, and looking up
                    // its id in audioUrls. For example, if path "p" matches an answer with id
                    // "a1", the result is audioUrls["a1"]. It is null if no message matches or no
                    // URL exists yet.
                    FollowUpThreadView(
                        followUps = consultation.followUps,
                        audioUrlForPath = { path ->
                            consultation.followUps
                                .flatMap { listOfNotNull(it.question, it.answer) }
                                .find { it.audioStoragePath == path }
                                ?.let { audioUrls[it.id] }
                        }
                    )
                }
                // Whether another follow-up is allowed comes from the model's canAskFollowUp flag.
                // The card does no counting of its own.
                if (consultation.canAskFollowUp) {
                    OutlinedButton(onClick = onAskFollowUp, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.ask_follow_up))
                    }
                }
            } else {
                // Shown whenever the consultation has no feedback yet.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AccessTime, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.awaiting_feedback), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
