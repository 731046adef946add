/*
 * Renders the profile tab from PlayerProfileViewModel's flows. When currentUser is null, it shows
 * a sign-in prompt. Otherwise it shows the avatar, an editable name, Save and Sign out. A new
 * picture goes through the system content picker: the chosen content is read fully into bytes and
 * handed to updateAvatar. Name edits stay local until Save sends the trimmed name to
 * updateProfile. When a new saved name arrives through currentUser, the text field is reset to it.
 */
package com.landato.player.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R
import com.landato.shared.ui.AvatarView
import org.koin.androidx.compose.koinViewModel

/** The Profile tab: the signed-in player's name and picture, and sign-out; sign-in when signed out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerProfileScreen(
    onSignIn: () -> Unit,
    viewModel: PlayerProfileViewModel = koinViewModel(),
) {
    // Captured during composition because the picker callback runs outside composition and needs a
    // contentResolver.
    val context = LocalContext.current
    val user by viewModel.currentUser.collectAsState()
    // isSaving disables Save while an update is in flight. saveFailed controls the error line
    // under the button.
    val isSaving by viewModel.isSaving.collectAsState()
    val saveFailed by viewModel.saveFailed.collectAsState()
    // A cancelled pick gives a null uri, and a null stream from the resolver also stops the chain,
    // so updateAvatar is not called in either case.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
            ?.let { viewModel.updateAvatar(it) }
    }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.tab_profile)) }) }) { innerPadding ->
        val profile = user
        // user is a delegated property, so it is copied into a local val for this null check to
        // smart-cast.
        if (profile == null) {
            Column(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.profile_sign_in_prompt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = onSignIn, modifier = Modifier.padding(16.dp)) { Text(stringResource(R.string.sign_in)) }
            }
            // Leaves only the Scaffold content lambda; the signed-in layout below is skipped.
            return@Scaffold
        }
        // Keyed on the saved name, so the field follows a saved change.
        var name by remember(profile.displayName) { mutableStateOf(profile.displayName.orEmpty()) }
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar and the text button under it launch the same picker, filtered to image
            // MIME types.
            Box(Modifier.clickable { pickImage.launch("image/*") }) {
                AvatarView(imageUrl = profile.avatarUrl, displayName = profile.displayName, size = 96.dp)
            }
            TextButton(onClick = { pickImage.launch("image/*") }) { Text(stringResource(R.string.change_photo)) }
            // Shows the saved name, not the text being edited.
            Text(profile.displayName.orEmpty(), style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.display_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The comparison uses the untrimmed text. For example, with "Ana" saved and "Ana "
            // typed, Save is enabled and sends "Ana". When displayName is null, any non-blank text
            // enables Save.
            Button(
                onClick = { viewModel.updateProfile(name.trim()) },
                enabled = name.isNotBlank() && name != profile.displayName && !isSaving,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.save)) }
            if (saveFailed) Text(stringResource(R.string.save_failed), color = MaterialTheme.colorScheme.error)
            OutlinedButton(onClick = { viewModel.signOut() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.sign_out))
            }
        }
    }
}
