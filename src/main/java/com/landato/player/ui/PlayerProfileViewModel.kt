/*
 * Lets the signed-in player change their display name or avatar and sign out, exposing isSaving
 * and saveFailed as read-only flows for the UI. Each update reads the current user id, sets
 * isSaving and clears saveFailed, then in viewModelScope updates the "profiles" row whose id
 * matches and calls restoreSession. The avatar path first uploads the bytes through storageService
 * and stores the returned URL. Any exception sets saveFailed, and isSaving is cleared in finally
 * whether the update succeeded or not.
 */
package com.landato.player.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PlayerProfileViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val storageService: StorageService
) : ViewModel() {

    val currentUser = authService.currentUser

    private val _isSaving = MutableStateFlow(false)
    val isSaving = _isSaving.asStateFlow()

    // Set when the last name or avatar change was not saved.
    private val _saveFailed = MutableStateFlow(false)
    val saveFailed = _saveFailed.asStateFlow()

    fun updateProfile(displayName: String) {
        // With no signed-in user this returns before touching either flag, so the UI sees neither
        // saving nor failure.
        val userId = authService.currentUser.value?.id ?: return
        _isSaving.value = true
        // Clearing the flag here means a retry hides the previous error until this attempt
        // finishes.
        _saveFailed.value = false
        viewModelScope.launch {
            try {
                supabase.client.postgrest["profiles"].update(
                    buildJsonObject {
                        put("display_name", displayName)
                    }
                ) {
                    filter {
                        eq("id", userId)
                    }
                }
                // Refresh local user data
                authService.restoreSession()
            } catch (e: Exception) {
                _saveFailed.value = true
            } finally {
                _isSaving.value = false
            }
        }
    }

    fun updateAvatar(imageData: ByteArray) {
        val userId = authService.currentUser.value?.id ?: return
        _isSaving.value = true
        _saveFailed.value = false
        viewModelScope.launch {
            try {
                // If the upload throws, the profile row is never written and the catch sets
                // saveFailed.
                val url = storageService.uploadAvatar(imageData, userId)
                supabase.client.postgrest["profiles"].update(
                    buildJsonObject {
                        put("avatar_url", url)
                    }
                ) {
                    filter {
                        eq("id", userId)
                    }
                }
                // Refresh local user data
                authService.restoreSession()
            } catch (e: Exception) {
                _saveFailed.value = true
            } finally {
                _isSaving.value = false
            }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            try {
                // Unlike the updates, this changes neither flag, and any exception it throws is
                // caught here without further handling.
                authService.signOut()
            } catch (e: Exception) {
            }
        }
    }
}
