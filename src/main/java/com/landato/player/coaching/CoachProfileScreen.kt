/*
 * Shows one coach's public profile and offers buying credits and writing a review. The screen
 * collects the signed-in user from AuthService and five flows from the view model: coach, balance,
 * reviews, existing review and student flag. `load` fills these flows for the given coach. Until
 * coach is non-null only the top bar appears. The price decides whether the credits row and
 * purchase button show, and the student flag decides between the review button and a notice. Every
 * action goes out through the callbacks, so navigation stays with the caller.
 */
package com.landato.player.coaching

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R
import com.landato.shared.supabase.AuthService
import com.landato.shared.ui.AvatarView
import com.landato.shared.ui.RelativeTimeText
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * authService and viewModel default to Koin-injected instances, so callers pass only the coach id
 * and the navigation callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachProfileScreen(
    coachId: String,
    onPurchaseCredits: (String) -> Unit,
    onSubmitForReview: (String) -> Unit,
    onBack: () -> Unit,
    onSignInRequired: () -> Unit,
    authService: AuthService = koinInject(),
    viewModel: CoachProfileViewModel = koinViewModel(),
) {
    // A null currentUser is how the screen tells a signed-out player. It hides the credit count
    // and the cannot-review notice, and it turns the purchase tap into a sign-in request.
    val currentUser by authService.currentUser.collectAsState()
    val coach by viewModel.coach.collectAsState()
    val balance by viewModel.balance.collectAsState()
    val reviews by viewModel.reviews.collectAsState()
    val existingReview by viewModel.existingReview.collectAsState()
    val isStudent by viewModel.isStudent.collectAsState()

    // Runs again whenever this screen comes back into view (after a review, a purchase or a
    // sign-in), so what it shows is fresh.
    LaunchedEffect(coachId) { viewModel.load(coachId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(coach?.displayName ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        val profile = coach ?: return@Scaffold
        // The return above leaves the content empty while coach is null, so everything below reads
        // profile without null checks.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AvatarView(imageUrl = profile.avatarUrl, displayName = profile.displayName, size = 96.dp)
            Text(profile.displayName ?: "", style = MaterialTheme.typography.headlineSmall)
            // As in the coach list: no label without a price, the free label for zero or less.
            val price = profile.sessionPrice
            // isPaid also gates the credits section below. For example, a price of 0.0 gives the
            // free label and no purchase button, while 30.0 gives the formatted amount with the
            // per-session suffix and the button.
            val isPaid = price != null && price > 0
            if (price != null) {
                if (isPaid) {
                    Text(
                        "${formatAmount(price, profile.sessionCurrency)}${stringResource(R.string.per_session)}",
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Text(stringResource(R.string.free_coaching_label), color = Color(0xFF4CAF50))
                }
            }
            // A coach with zero reviews gets no rating line at all, rather than a 0.0 score.
            if (profile.reviewCount > 0) {
                // "%.1f" rounds to one decimal in the device's default locale, so 4.25 shows as
                // 4.3 and the separator may be a comma.
                Text(
                    "★ ${"%.1f".format(profile.rating)} · ${profile.reviewCount} ${stringResource(R.string.reviews_count)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (profile.specialties.isNotEmpty()) {
                Text(
                    profile.specialties.map { localizedSpecialty(it) }.joinToString(", "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Credits only mean something with a paid coach; no balance row yet counts as none.
            if (isPaid) {
                if (currentUser != null) {
                    Text(stringResource(R.string.credits_remaining, balance?.creditsRemaining ?: 0))
                }
                // The button shows for signed-out players too, but their tap goes to sign-in
                // instead of the purchase screen.
                Button(onClick = { if (currentUser != null) onPurchaseCredits(coachId) else onSignInRequired() }) {
                    Text(stringResource(R.string.purchase_credits))
                }
            }

            // Only players who have sent this coach a clip may review; other signed-in players
            // are told why there is no button.
            if (isStudent) {
                OutlinedButton(onClick = { onSubmitForReview(coachId) }) {
                    // The label switches to editing when the player already has a review of this
                    // coach.
                    Text(stringResource(if (existingReview != null) R.string.edit_review else R.string.write_review))
                }
            } else if (currentUser != null) {
                // Signed-out players get neither the button nor this notice.
                Text(stringResource(R.string.cannot_review_yet), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // The whole latest-reviews section, divider included, is skipped when the list is
            // empty.
            if (reviews.isNotEmpty()) {
                HorizontalDivider()
                Text(
                    stringResource(R.string.latest_reviews),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Reviews appear in the order the view model supplies them.
                reviews.forEach { review ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // stars(4) gives four filled stars and one hollow one. A rating above five
                        // gives only filled stars, because the hollow count is clamped at zero.
                        Text(stars(review.rating), color = Color(0xFFFFC107))
                        review.comment?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        RelativeTimeText(
                            date = review.createdAt,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/** Filled stars for the rating, hollow ones up to five. */
private fun stars(rating: Int) = "★".repeat(rating) + "☆".repeat((5 - rating).coerceAtLeast(0))
