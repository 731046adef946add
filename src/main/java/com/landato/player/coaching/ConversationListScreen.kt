/*
 * Shows the signed-in user's conversation list, or a sign-in prompt when no one is signed in. Auth
 * state comes from AuthService and the list and loading flag from ConversationListViewModel, each
 * collected as Compose state so any change recomposes the screen. Loading happens once on entry if
 * already signed in, and again on each pull-to-refresh. Tapping a row passes both the conversation
 * id and the other participant's id to the caller.
 */
package com.landato.player.coaching

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.player.R
import com.landato.shared.supabase.AuthService
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The opt-in covers the experimental Material 3 TopAppBar and PullToRefreshBox used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationListScreen(
    onConversationClick: (conversationId: String, otherUserId: String) -> Unit,
    onSignIn: () -> Unit = {},
    authService: AuthService = koinInject(),
    viewModel: ConversationListViewModel = koinViewModel(),
) {
    // Picks between the prompt branch and the list branch on every recomposition.
    val isAuthenticated by authService.isAuthenticated.collectAsState()
    val conversations by viewModel.conversations.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Initial load only when the user is already signed in on entry
    LaunchedEffect(Unit) {
        // With Unit as the key this runs once per entry into composition and does not rerun when
        // isAuthenticated changes, so signing in while on this screen loads nothing until the user
        // pulls to refresh.
        if (isAuthenticated) viewModel.loadConversations()
    }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.messages)) }) }) { innerPadding ->
        if (!isAuthenticated) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(
                    Icons.Default.Chat,
                    null,
                    Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(12.dp))
                Text(
                    stringResource(R.string.sign_in_prompt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.size(16.dp))
                // Sign-in is left entirely to the caller's onSignIn, which does nothing by
                // default.
                Button(onClick = onSignIn) { Text(stringResource(R.string.sign_in)) }
            }
        } else {
            // The refresh spinner follows the view model's isLoading, so it also shows during the
            // initial load started above.
            PullToRefreshBox(
                isRefreshing = isLoading,
                onRefresh = { viewModel.loadConversations() },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                // The empty message appears only once loading has finished; while the first load
                // runs, an empty LazyColumn sits under the spinner instead.
                if (conversations.isEmpty() && !isLoading) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            stringResource(R.string.no_conversations),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Keying by conversationId keeps row identity stable across reloads;
                        // Compose rejects duplicate keys, so each id must appear once in the list.
                        items(conversations, key = { it.conversationId }) { preview ->
                            ListItem(
                                headlineContent = { Text(preview.otherDisplayName ?: preview.otherUserId) },
                                modifier = Modifier.clickable {
                                    onConversationClick(preview.conversationId, preview.otherUserId)
                                },
                            )
                            // A divider follows every row, including the last one.
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}
