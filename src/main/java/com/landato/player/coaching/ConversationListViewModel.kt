/*
 * Keeps a signed-in user's conversation previews, sorted newest first, and exposes them through
 * read-only state flows alongside a loading flag. Creation starts one load and a collector that
 * calls the same load again on each realtime new-message event. Each load reads the current user
 * when it runs, so a load with no user does nothing, and every event refetches the whole list.
 */
package com.landato.player.coaching

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.model.ConversationPreview
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.RealtimeService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConversationListViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val realtimeService: RealtimeService
) : ViewModel() {

    private val _conversations = MutableStateFlow<List<ConversationPreview>>(emptyList())
    val conversations: StateFlow<List<ConversationPreview>> = _conversations.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        loadConversations()
        observeNewMessages()
    }

    fun loadConversations() {
        val userId = authService.currentUser.value?.id
        Log.d("ConversationListVM", "loadConversations: userId=$userId")
        // With no user, the list and loading flag keep their previous values and nothing is
        // retried until another message event arrives.
        if (userId == null) {
            Log.w("ConversationListVM", "loadConversations: no authenticated user, skipping")
            return
        }

        viewModelScope.launch {
            // Overlapping loads each set and clear this flag, so the first to finish shows false
            // while another may still be running.
            _isLoading.value = true
            try {
                val result = supabase.client.postgrest.rpc(
                    "get_conversations_with_preview",
                    mapOf("user_id" to userId)
                ) {}
                val list = result.decodeList<ConversationPreview>()
                Log.d("ConversationListVM", "loadConversations: got ${list.size} conversations")
                list.forEach { preview ->
                    Log.d("ConversationListVM", "  conversation=${preview.conversationId}, " +
                        "other=${preview.otherDisplayName}, role=${preview.otherRole}, " +
                        "lastMsg=${preview.lastMessageType}, updatedAt=${preview.conversationUpdatedAt}")
                }
                // Sorting by conversationUpdatedAt descending puts the most recently updated
                // conversation first, whatever order the function returns.
                _conversations.value = list.sortedByDescending { it.conversationUpdatedAt }
            } catch (e: Exception) {
                // On failure the previously published list stays, and the error is only logged.
                Log.e("ConversationListVM", "loadConversations failed", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Reloads the conversation list whenever a new message arrives.
    private fun observeNewMessages() {
        viewModelScope.launch {
            // Collection runs until viewModelScope is cancelled when the ViewModel is cleared.
            realtimeService.newMessages.collect {
                loadConversations()
            }
        }
    }
}
