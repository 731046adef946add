/*
 * Loads and saves one player's review of one coach through the Supabase tables. load reads, for
 * the signed-in user and a given coach, whether a conversation exists and any review already
 * written, and publishes both as state flows. submitReview then updates that review or inserts a
 * new row, reporting progress through submitState. The two share existingReview, whose value at
 * submit time picks between update and insert.
 */
package com.landato.player.coaching

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.model.Review
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReviewSubmissionViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
) : ViewModel() {

    private val _existingReview = MutableStateFlow<Review?>(null)
    val existingReview: StateFlow<Review?> = _existingReview.asStateFlow()

    private val _isStudent = MutableStateFlow(false)
    val isStudent: StateFlow<Boolean> = _isStudent.asStateFlow()

    private val _submitState = MutableStateFlow(SubmitState.EDITING)
    val submitState: StateFlow<SubmitState> = _submitState.asStateFlow()

    /**
     * @param coachId the specific coach whose review is being submitted/viewed
     */
    fun load(coachId: String) {
        // With no signed-in user nothing is queried and the flows keep their current values.
        val userId = authService.currentUser.value?.id ?: return

        // A player counts as a student of the coach once a conversation between them exists.
        viewModelScope.launch {
            // Each query runs in its own coroutine, so the two finish in any order; a failure is
            // swallowed and leaves that flow unchanged.
            try {
                val studentRow = supabase.client.postgrest.from("conversations")
                    .select(Columns.ALL) {
                        filter { eq("player_id", userId); eq("coach_id", coachId) }
                        limit(1)
                    }
                    .decodeList<JsonObject>()
                _isStudent.value = studentRow.isNotEmpty()
            } catch (_: Exception) {}
        }

        viewModelScope.launch {
            try {
                val rows = supabase.client.postgrest.from("reviews")
                    .select(Columns.ALL) {
                        filter { eq("player_id", userId); eq("coach_id", coachId) }
                        limit(1)
                    }
                    .decodeList<Review>()
                // Null when no review exists yet, which later makes submitReview insert rather
                // than update.
                _existingReview.value = rows.firstOrNull()
            } catch (_: Exception) {}
        }
    }

    fun submitReview(coachId: String, rating: Int, comment: String) {
        // Without a user the call returns before leaving EDITING, so nothing changes on screen.
        val userId = authService.currentUser.value?.id ?: return
        _submitState.value = SubmitState.SUBMITTING

        viewModelScope.launch {
            try {
                val existing = _existingReview.value
                if (existing != null) {
                    // Update existing review
                    supabase.client.postgrest.from("reviews")
                        .update(buildJsonObject {
                            put("rating", rating)
                            put("comment", comment)
                        }) {
                            // The review's own id targets the update, so player and coach ids are
                            // written only on insert.
                            filter { eq("id", existing.id) }
                        }
                } else {
                    supabase.client.postgrest.from("reviews").insert(
                        buildJsonObject {
                            put("player_id", userId)
                            put("coach_id", coachId)
                            put("rating", rating)
                            put("comment", comment)
                        }
                    )
                }
                // SUBMITTED is set only after the write returns without throwing; existingReview
                // is not refreshed here.
                _submitState.value = SubmitState.SUBMITTED
            } catch (_: Exception) {
                // Any failure returns to EDITING, so the user can try again.
                _submitState.value = SubmitState.EDITING
            }
        }
    }
}
