/*
 * Hosts the app's home screen: a scaffold whose bottom bar shows one item per PlayerTab, and whose
 * body shows the screen for the selected tab. The selected tab is the only state kept here. Each
 * tab screen reports its events through callbacks, and this function turns those callbacks into
 * navController.navigate calls with routes from PlayerRoutes. PracticeTab and ClipsTab are private
 * to this file. ClipsTab reads the saved recordings from the injected RecordingStorageManager.
 */
package com.landato.player.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.landato.player.R
import com.landato.player.coaching.ClipPickerStepItem
import com.landato.player.coaching.CoachListScreen
import com.landato.player.coaching.ConversationListScreen
import com.landato.player.coaching.clipPickerDefaultContentType
import com.landato.player.coaching.clipPickerItemContentType
import com.landato.player.coaching.clipPickerItemKey
import com.landato.player.ui.PlayerProfileScreen
import com.landato.player.video.RecordingStorageManager
import org.koin.compose.koinInject

/** The app's home: one screen per [PlayerTab], switched by the bottom bar. */
@Composable
fun PlayerTabScreen(navController: NavController) {
    // Enum constants are java.io.Serializable, so rememberSaveable can store this selection in
    // saved state without a custom Saver.
    var selectedTab by rememberSaveable { mutableStateOf(PlayerTab.PRACTICE) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The order of entries sets the order of the bar items. Each new PlayerTab entry
                // also needs its own branch in the when below.
                PlayerTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { selectedTab = tab },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(stringResource(tab.labelResId)) },
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            // Only the selected tab is composed. Switching away drops the other tab's composition,
            // so anything a tab holds with plain remember is rebuilt when the user returns to it.
            when (selectedTab) {
                PlayerTab.PRACTICE -> PracticeTab(
                    onStart = { navController.navigate(PlayerRoutes.PRACTICE_GUIDANCE) },
                )
                // The clip route carries the clip's position in ClipsTab's list, not its id.
                PlayerTab.CLIPS -> ClipsTab(
                    onOpen = { index -> navController.navigate(PlayerRoutes.clipPager(index)) },
                )
                PlayerTab.COACHES -> CoachListScreen(
                    onCoachClick = { id -> navController.navigate(PlayerRoutes.coachProfile(id)) },
                )
                // The conversation route needs both the conversation id and the id of the other
                // participant.
                PlayerTab.COACHING -> ConversationListScreen(
                    onConversationClick = { conversationId, otherUserId ->
                        navController.navigate(PlayerRoutes.conversation(conversationId, otherUserId))
                    },
                    onSignIn = { navController.navigate(PlayerRoutes.SIGN_IN) },
                )
                PlayerTab.PROFILE -> PlayerProfileScreen(
                    onSignIn = { navController.navigate(PlayerRoutes.SIGN_IN) },
                )
            }
        }
    }
}

/**
 * Shows a static intro. onStart is this tab's only way into the practice guidance route.
 */
@Composable
private fun PracticeTab(onStart: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(PlayerTab.PRACTICE.icon, contentDescription = null, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.practice_intro), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onStart) { Text(stringResource(R.string.start_practice)) }
    }
}

/**
 * The storage manager defaults to the Koin instance. A caller can pass another instance, for
 * example a test double.
 */
@Composable
private fun ClipsTab(
    onOpen: (index: Int) -> Unit,
    recordingStorage: RecordingStorageManager = koinInject(),
) {
    // remember has no keys, so the manifest is read once each time this tab enters composition. A
    // clip saved while the tab is showing appears only after the tab is left and shown again.
    val recordings = remember { recordingStorage.loadRecordings() }
    // With no recordings, a centred message is shown and the early return skips the list entirely.
    if (recordings.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_clips), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Items are keyed by recording id, so rows keep their identity when the list changes. In
        // onSelect, indexOf turns the picked recording back into its position in recordings, which
        // is what onOpen expects.
        items(
            count = recordings.size,
            key = clipPickerItemKey({ it.id }, recordings),
            contentType = clipPickerItemContentType(clipPickerDefaultContentType, recordings),
        ) { index ->
            ClipPickerStepItem(recordings, index, onSelect = { onOpen(recordings.indexOf(it)) })
        }
    }
}
