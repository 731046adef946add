/*
 * Holds the state behind a player's conversation screen with one other user: messages, grouped
 * video consultations, that user's profile, credit balance, outstanding payment and local file
 * URIs for message media. load starts several independent coroutines in viewModelScope that fill
 * these flows from Supabase tables, CreditService and the message cache, with no ordering between
 * them. Messages appear first from the cache, are then replaced by a network fetch merged with
 * realtime arrivals, and every new list is regrouped into consultations and has its media paths
 * resolved. Most failures are swallowed, leaving the affected flow at its previous value.
 */
package com.landato.player.coaching

import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.landato.shared.cache.MediaCacheService
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.model.CreditBalance
import com.landato.shared.model.Message
import com.landato.shared.model.Payment
import com.landato.shared.model.Profile
import com.landato.shared.model.VideoConsultation
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.RealtimeService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PlayerConversationViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val messageCacheService: MessageCacheService,
    private val realtimeService: RealtimeService,
    private val creditService: CreditService,
    private val storageService: StorageService,
    private val mediaCacheService: MediaCacheService
) : ViewModel() {

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _consultations = MutableStateFlow<List<VideoConsultation>>(emptyList())
    val consultations: StateFlow<List<VideoConsultation>> = _consultations.asStateFlow()

    private val _otherUser = MutableStateFlow<Profile?>(null)
    val otherUser: StateFlow<Profile?> = _otherUser.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _balance = MutableStateFlow<CreditBalance?>(null)
    val balance: StateFlow<CreditBalance?> = _balance.asStateFlow()

    private val _pendingPayment = MutableStateFlow<Payment?>(null)
    val pendingPayment: StateFlow<Payment?> = _pendingPayment.asStateFlow()

    /**
     * Keyed by message id, holding the file URI string built from mediaCacheService.localFile.
     * Entries are only ever added, so a URI outlives the message list it came from.
     */
    private val _videoUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val videoUrls: StateFlow<Map<String, String>> = _videoUrls.asStateFlow()

    private val _audioUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val audioUrls: StateFlow<Map<String, String>> = _audioUrls.asStateFlow()

    private val _thumbnailUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val thumbnailUrls: StateFlow<Map<String, String>> = _thumbnailUrls.asStateFlow()

    /**
     * In this class the instance only encodes the fetched list for the cache, and
     * ignoreUnknownKeys affects decoding only.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The other user's id doubles as the coachId for balance and payment lookups. loadBalance,
     * loadPendingPayment and markAsRead do nothing when no user is signed in.
     */
    fun load(conversationId: String, otherUserId: String) {
        loadOtherUser(otherUserId)
        loadMessages(conversationId)
        loadBalance(otherUserId)
        loadPendingPayment(otherUserId)
        markAsRead(conversationId)
        observeNewMessages(conversationId)
    }

    private fun loadOtherUser(userId: String) {
        viewModelScope.launch {
            try {
                // first() throws when no profile matches. The catch leaves otherUser null, which
                // also makes resubmitPayment skip its reload.
                _otherUser.value = supabase.client.postgrest.from("profiles")
                    .select(columns = io.github.jan.supabase.postgrest.query.Columns.ALL) {
                        filter { eq("id", userId) }
                    }
                    .decodeList<Profile>().first()
            } catch (e: Exception) { }
        }
    }

    private fun loadBalance(coachId: String) {
        // Returns before launching when signed out, so balance stays null rather than being
        // cleared.
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                _balance.value = creditService.fetchBalance(userId, coachId)
            } catch (e: Exception) { }
        }
    }

    private fun loadPendingPayment(coachId: String) {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                _pendingPayment.value = creditService.fetchOutstandingPayment(userId, coachId)
            } catch (e: Exception) { }
        }
    }

    private fun markAsRead(conversationId: String) {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                // Only unread messages sent by the other party are flagged; the player's own
                // messages keep their is_read value.
                supabase.client.postgrest.from("messages")
                    .update(buildJsonObject {
                        put("is_read", true)
                    }) {
                        filter {
                            eq("conversation_id", conversationId)
                            neq("sender_id", userId)
                            eq("is_read", false)
                        }
                    }
            } catch (e: Exception) {
                // Silent failure
            }
        }
    }

    private fun loadMessages(conversationId: String) {
        // Show cache immediately
        messageCacheService.cachedMessages(conversationId)?.let { cached ->
            _messages.value = cached
            _consultations.value = VideoConsultation.group(cached)
            resolveMediaUrls(cached)
        }

        viewModelScope.launch {
            _isLoading.value = true
            // Snapshot of what was on screen when the fetch began, which lets the merge below
            // single out realtime messages added during the fetch.
            val shown = _messages.value
            try {
                val fetched = supabase.client.postgrest.from("messages")
                    .select(columns = io.github.jan.supabase.postgrest.query.Columns.ALL) {
                        filter { eq("conversation_id", conversationId) }
                        order("created_at", Order.ASCENDING)
                    }
                    .decodeList<Message>()

                // The fetched list replaces the cached one; realtime messages that arrived in
                // between and that it lacks stay after it.
                val all = fetched + (_messages.value - shown.toSet()).filter { m -> fetched.none { it.id == m.id } }
                _messages.value = all

                // DEBUG: trace message data
                Log.d("ConversationVM", "Loaded ${fetched.size} messages:")
                fetched.forEach { m ->
                    Log.d("ConversationVM", "  msg=${m.id.take(8)} type=${m.messageType} replyTo=${m.replyToMessageId?.take(8)} sender=${m.senderId.take(8)}")
                }
                // Grouping uses the merged list, so a realtime clip or feedback joins a
                // consultation immediately.
                val consultations = VideoConsultation.group(all)
                _consultations.value = consultations
                consultations.forEach { c ->
                    Log.d("ConversationVM", "Consultation clip=${c.clip.id.take(8)}, feedback=${c.feedback?.id?.take(8)}, followUps=${c.followUpCount}, canAskFollowUp=${c.canAskFollowUp}, hasUnanswered=${c.hasUnansweredFollowUp}")
                    c.followUps.forEach { fu ->
                        Log.d("ConversationVM", "  followUp q=${fu.question.id.take(8)} type=${fu.question.messageType} replyTo=${fu.question.replyToMessageId?.take(8)} answer=${fu.answer?.id?.take(8)}")
                    }
                }
                // Only the server list is cached. Realtime extras are not written until a later
                // fetch returns them.
                messageCacheService.cacheRawResponse(json.encodeToString(
                        serializer = kotlinx.serialization.builtins.ListSerializer(Message.serializer()),
                        value = fetched
                    ), conversationId)

                // Realtime extras are skipped here because observeNewMessages already resolved
                // their media when they arrived.
                resolveMediaUrls(fetched)
            } catch (e: Exception) {
                // On failure the cached list, if any, stays on screen. The finally block clears
                // isLoading whether the fetch succeeded or failed.
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Each call launches its own coroutine. Within a message, the thumbnail, audio and video paths
     * are handled in separate try blocks, so a failure in one is logged and the others still
     * resolve.
     */
    private fun resolveMediaUrls(messages: List<Message>) {
        viewModelScope.launch {
            for (message in messages) {
                message.thumbnailStoragePath?.let { path ->
                    try {
                        // Uri.fromFile yields a file: scheme URI for the local path in the
                        // thumbnails subfolder. The map is replaced by a new copy so collectors
                        // see a changed value.
                        val localUri = Uri.fromFile(mediaCacheService.localFile("thumbnails", path))
                        _thumbnailUrls.value = _thumbnailUrls.value + (message.id to localUri.toString())
                    } catch (e: Exception) {
                        Log.e("ConversationVM", "Thumbnail cache failed: ${message.id.take(8)}", e)
                    }
                }
                message.audioStoragePath?.let { path ->
                    try {
                        val localUri = Uri.fromFile(mediaCacheService.localFile("audio", path))
                        _audioUrls.value = _audioUrls.value + (message.id to localUri.toString())
                    } catch (e: Exception) {
                        Log.e("ConversationVM", "Audio cache failed: ${message.id.take(8)}", e)
                    }
                }
                message.videoStoragePath?.let { path ->
                    try {
                        val localUri = Uri.fromFile(mediaCacheService.localFile("videos", path))
                        _videoUrls.value = _videoUrls.value + (message.id to localUri.toString())
                    } catch (e: Exception) {
                        Log.e("ConversationVM", "Video cache failed: ${message.id.take(8)}", e)
                    }
                }
            }
        }
    }

    private fun observeNewMessages(conversationId: String) {
        viewModelScope.launch {
            // Collection runs until viewModelScope is cancelled. Events for other conversations
            // are ignored.
            realtimeService.newMessages.collect { message ->
                if (message.conversationId != conversationId) return@collect
                val current = _messages.value.toMutableList()
                // The id check stops a message already present, from cache, fetch or an earlier
                // event, from being added twice. New messages are appended at the end, not sorted
                // by created_at.
                if (current.none { it.id == message.id }) {
                    current.add(message)
                    _messages.value = current
                    _consultations.value = VideoConsultation.group(current)
                    resolveMediaUrls(listOf(message))
                }
            }
        }
    }

    /**
     * Sets the payment back to PENDING and then refetches the outstanding payment, using the
     * loaded profile's id as coachId. If the status update throws, the reload is skipped; if the
     * profile never loaded, nothing is reloaded.
     */
    fun resubmitPayment(paymentId: String) {
        viewModelScope.launch {
            try {
                creditService.updatePaymentStatus(paymentId, com.landato.shared.model.PaymentStatus.PENDING)
                _otherUser.value?.id?.let { loadPendingPayment(it) }
            } catch (e: Exception) { }
        }
    }
}
