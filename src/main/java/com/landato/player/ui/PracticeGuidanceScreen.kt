/*
 * Setup screen before camera practice. The stroke-type and dominant-hand chips write into the
 * activity-scoped PracticeViewModel. The three collected flows drive which chips are selected and
 * which camera-side text is shown. Continue first calls initializeCamera and then onContinue, so
 * camera setup is requested before navigation moves on.
 */
package com.landato.player.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R
import com.landato.player.coaching.localizedSpecialty
import com.landato.player.swing.CameraPosition
import com.landato.player.swing.DominantHand
import com.landato.player.swing.StrokeType
import org.koin.compose.viewmodel.koinViewModel

/** Picks stroke and hand before practice, and shows which side of the player the camera goes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeGuidanceScreen(
    onContinue: () -> Unit,
    onBack: () -> Unit,
    // Activity-scoped, so the camera screen sees the same choices.
    viewModel: PracticeViewModel = koinViewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity),
) {
    val strokeType by viewModel.strokeType.collectAsState()
    val dominantHand by viewModel.dominantHand.collectAsState()
    // The camera side comes from the view model; it is not worked out from the chosen hand on this
    // screen.
    val cameraPosition by viewModel.cameraPosition.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.practice_setup_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow only calls onBack. The choices stay in the
                        // activity-scoped view model.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.stroke_type_label), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per StrokeType entry. The label key is the lowercased constant name, so
                // an entry named FOO is looked up as "foo".
                StrokeType.entries.forEach { type ->
                    FilterChip(
                        selected = type == strokeType,
                        onClick = { viewModel.setStrokeType(type) },
                        label = { Text(localizedSpecialty(type.name.lowercase())) },
                    )
                }
            }

            Text(stringResource(R.string.dominant_hand_label), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any hand other than LEFT gets the right-hand label.
                DominantHand.entries.forEach { hand ->
                    FilterChip(
                        selected = hand == dominantHand,
                        onClick = { viewModel.setDominantHand(hand) },
                        label = {
                            Text(stringResource(if (hand == DominantHand.LEFT) R.string.hand_left else R.string.hand_right))
                        },
                    )
                }
            }

            // Any position other than CameraPosition.LEFT shows the right-side text.
            Text(
                stringResource(
                    if (cameraPosition == CameraPosition.LEFT) R.string.camera_on_left else R.string.camera_on_right
                ),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = 12.dp),
            )

            // The practice flow starts here: nothing else starts the camera (repeat calls are skipped).
            Button(onClick = { viewModel.initializeCamera(); onContinue() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.continue_label))
            }
        }
    }
}
