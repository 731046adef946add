package com.landato.shared.supabase

import com.landato.shared.model.Profile
import com.landato.shared.model.UserRole
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The signed-in account: [isAuthenticated] follows the Supabase session, [currentUser] is the
 * account's `profiles` row (null until onboarding has written it).
 */
class AuthService(private val supabase: SupabaseManager) {

    private val _currentUser = MutableStateFlow<Profile?>(null)
    val currentUser: StateFlow<Profile?> = _currentUser.asStateFlow()

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    /** Takes up the saved session, if any, and reloads the profile row. */
    suspend fun restoreSession() {
        val auth = supabase.client.auth
        auth.awaitInitialization()
        val user = auth.currentUserOrNull()
        if (user == null) {
            _currentUser.value = null
            _isAuthenticated.value = false
            return
        }
        _currentUser.value = fetchProfile(user.id)
        _isAuthenticated.value = true
    }

    /** Signs in; true when the account has a profile, false when it still needs onboarding. */
    suspend fun signIn(email: String, password: String): Boolean {
        supabase.client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        restoreSession()
        return _currentUser.value != null
    }

    /** Creates the account and signs it in; its profile is written by [completeOnboarding]. */
    suspend fun signUp(email: String, password: String) {
        supabase.client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
        }
        restoreSession()
    }

    /** Writes the signed-in account's profile row. */
    suspend fun completeOnboarding(displayName: String, role: UserRole) {
        val userId = supabase.client.auth.currentUserOrNull()?.id ?: return
        supabase.client.from("profiles").upsert(buildJsonObject {
            put("id", userId)
            put("display_name", displayName)
            put("role", role.name.lowercase())
        })
        restoreSession()
    }

    suspend fun signOut() {
        try {
            supabase.client.auth.signOut()
        } finally {
            _currentUser.value = null
            _isAuthenticated.value = false
        }
    }

    private suspend fun fetchProfile(userId: String): Profile? =
        supabase.client.from("profiles")
            .select { filter { eq("id", userId) } }
            .decodeList<Profile>()
            .firstOrNull()
}
