/*
 * Loads active coach profiles, sorted by rating with the highest first, and exposes a filtered
 * list of them to the UI as state flows. The full list is kept in memory, and every change to the
 * search text or specialty reruns the same filter over it, so filtering needs no network call.
 * Loading runs once when the view model is created.
 */
package com.landato.player.coaching

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.model.CoachProfile
import com.landato.shared.model.Profile
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CoachListViewModel(
    private val supabase: SupabaseManager,
) : ViewModel() {

    private val _coaches = MutableStateFlow<List<CoachProfile>>(emptyList())
    val coaches: StateFlow<List<CoachProfile>> = _coaches.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _selectedSpecialty = MutableStateFlow<String?>(null)
    val selectedSpecialty: StateFlow<String?> = _selectedSpecialty.asStateFlow()

    /**
     * Holds the unfiltered result of the last successful load. Until a query succeeds it stays
     * empty, so the filter yields nothing.
     */
    private var allCoaches = listOf<Profile>()

    init {
        loadCoaches()
    }

    fun updateSearch(query: String) {
        _searchQuery.value = query
        applyFilters()
    }

    fun selectSpecialty(specialty: String?) {
        _selectedSpecialty.value = specialty
        applyFilters()
    }

    fun loadCoaches() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = supabase.client.postgrest.from("profiles")
                    .select {
                        filter {
                            eq("role", "coach")
                            eq("is_active", true)
                        }
                        order("rating", Order.DESCENDING)
                    }
                allCoaches = result.decodeList<Profile>()
                applyFilters()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun applyFilters() {
        // Both query and specialty are lowercased so matching ignores case; for example, the query
        // "put" matches a specialty "Putting".
        val query = _searchQuery.value.lowercase()
        val specialty = _selectedSpecialty.value?.lowercase()

        val filtered = allCoaches.filter { coach ->
            val matchesSearch = query.isBlank() ||
                    coach.displayName?.lowercase()?.contains(query) == true ||
                    coach.specialties.any { it.lowercase().contains(query) }

            // Specialty needs an exact case-insensitive match, while the search text matches
            // substrings of the name or of any specialty, and a null name never matches.
            val matchesSpecialty = specialty == null ||
                    coach.specialties.any { it.lowercase() == specialty }

            matchesSearch && matchesSpecialty
        }

        _coaches.value = filtered.map { CoachProfile.from(it) }
    }
}
