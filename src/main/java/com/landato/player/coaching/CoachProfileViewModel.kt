/*
 * Loads what a coach's profile screen shows for the signed-in player from Supabase tables and
 * exposes it as read-only state flows. Each call to load starts two coroutines, or five when a
 * user is signed in, and they run independently in viewModelScope. Each job swallows its own
 * exceptions, so a failed query leaves that flow at its previous value. The loading flag is
 * cleared only by the own-review job, or at once when no user is signed in, so it never waits for
 * the other jobs.
 */
package com.landato.player.coaching

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.model.CreditBalance
import com.landato.shared.model.Profile
import com.landato.shared.model.Review
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CoachProfileViewModel(
    private val authService: AuthService,
    private val creditService: CreditService,
    private val supabase: SupabaseManager,
) : ViewModel() {

    private val _coach = MutableStateFlow<Profile?>(null)
    val coach: StateFlow<Profile?> = _coach.asStateFlow()

    private val _balance = MutableStateFlow<CreditBalance?>(null)
    val balance: StateFlow<CreditBalance?> = _balance.asStateFlow()

    private val _reviews = MutableStateFlow<List<Review>>(emptyList())
    val reviews: StateFlow<List<Review>> = _reviews.asStateFlow()

    private val _existingReview = MutableStateFlow<Review?>(null)
    val existingReview: StateFlow<Review?> = _existingReview.asStateFlow()

    private val _isStudent = MutableStateFlow(false)
    val isStudent: StateFlow<Boolean> = _isStudent.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun load(coachId: String) {
        _isLoading.value = true
        viewModelScope.launch {
            try {
                _coach.value = supabase.client.from("profiles")
                    .select { filter { eq("id", coachId) } }
                    .decodeList<Profile>().first()
            } catch (_: Exception) {}
        }
        // The user id is read once, when load is called; if it is null, the balance, student and
        // own-review queries are skipped and those flows are not reset.
        val userId = authService.currentUser.value?.id
        if (userId != null) {
            viewModelScope.launch {
                try {
                    _balance.value = creditService.fetchBalance(userId, coachId)
                } catch (_: Exception) {}
            }
        }
        viewModelScope.launch {
            try {
                _reviews.value = supabase.client.from("reviews")
                    .select {
                        filter { eq("coach_id", coachId) }
                        order("created_at", Order.DESCENDING)
                        // The newest three reviews come first, sorted by created_at descending.
                        limit(3)
                    }.decodeList()
            } catch (_: Exception) {}
        }
        if (userId != null) {
            // The player counts as a student once their conversation with the coach has a message.
            viewModelScope.launch {
                try {
                    val convs = supabase.client.from("conversations")
                        .select(Columns.list("id")) {
                            filter { eq("player_id", userId); eq("coach_id", coachId) }
                            limit(1)
                        }.decodeList<Map<String, String>>()
                    // With no conversation row or no id value, the job returns without writing, so
                    // isStudent keeps its previous value instead of becoming false.
                    if (convs.isEmpty()) return@launch
                    val convId = convs.first()["id"] ?: return@launch
                    val messages = supabase.client.from("messages")
                        .select(Columns.list("id")) {
                            filter { eq("conversation_id", convId) }
                            limit(1)
                        }.decodeList<Map<String, String>>()
                    _isStudent.value = messages.isNotEmpty()
                } catch (_: Exception) {}
            }
        }
        if (userId != null) {
            viewModelScope.launch {
                try {
                    val list = supabase.client.from("reviews")
                        .select {
                            filter { eq("coach_id", coachId); eq("player_id", userId) }
                            limit(1)
                        }.decodeList<Review>()
                    // The list holds at most one row because of the limit; null means the player
                    // has not reviewed this coach.
                    _existingReview.value = list.firstOrNull()
                } catch (_: Exception) {}
                // This sits after the try/catch, so loading ends even when the query fails.
                _isLoading.value = false
            }
        } else {
            _isLoading.value = false
        }
    }
}
