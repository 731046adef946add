/*
 * Lets a player who has sent a coach a clip rate them from one to five stars with an optional
 * comment, or edit an earlier review. The view model, loaded for coachId, reports the existing
 * review, the student flag and a submit state. The screen keeps rating and comment locally and
 * seeds them from the existing review when it arrives. Submitting goes through the view model, and
 * reaching SUBMITTED leaves the screen through onBack.
 */
package com.landato.player.coaching

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewSubmissionScreen(
    coachId: String,
    onBack: () -> Unit,
    viewModel: ReviewSubmissionViewModel = koinViewModel(),
) {
    val existingReview by viewModel.existingReview.collectAsState()
    val isStudent by viewModel.isStudent.collectAsState()
    val submitState by viewModel.submitState.collectAsState()

    // A rating of 0 means no star chosen yet, and it keeps the submit button disabled.
    var rating by remember { mutableIntStateOf(0) }
    var comment by remember { mutableStateOf("") }

    LaunchedEffect(coachId) { viewModel.load(coachId) }
    // The player's earlier review, once loaded, is what they start editing from.
    LaunchedEffect(existingReview) {
        existingReview?.let {
            // Seeding replaces anything typed before the review arrived, and it happens again for
            // each new existingReview value.
            rating = it.rating
            comment = it.comment.orEmpty()
        }
    }
    // Success is the only automatic exit; every other state leaves the form in place.
    LaunchedEffect(submitState) { if (submitState == SubmitState.SUBMITTED) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (existingReview != null) R.string.edit_review else R.string.write_review)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // isStudent is false until the check comes back, so a student sees this line briefly.
            if (!isStudent) {
                Text(stringResource(R.string.cannot_review_yet), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Tapping star n sets rating to n and fills stars 1 through n, so rating 3 fills
                // the first three. No tap returns the rating to 0.
                Row {
                    (1..5).forEach { n ->
                        IconButton(onClick = { rating = n }) {
                            Icon(
                                if (n <= rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                                contentDescription = stringResource(R.string.rating_stars, n),
                                tint = Color(0xFFFFC107),
                            )
                        }
                    }
                }
                // The comment is sent as typed; a review with no comment seeds this field as
                // empty.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.review_comment_hint)) },
                    minLines = 3,
                )
                // A rating is required; the comment may stay empty.
                Button(
                    onClick = { viewModel.submitReview(coachId, rating, comment) },
                    enabled = rating > 0 && submitState == SubmitState.EDITING,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Outside EDITING the button stays disabled; during SUBMITTING it also reads
                    // as sending.
                    Text(stringResource(if (submitState == SubmitState.SUBMITTING) R.string.sending else R.string.submit_review))
                }
            }
        }
    }
}
