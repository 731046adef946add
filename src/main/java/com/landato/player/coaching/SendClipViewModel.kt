package com.landato.player.coaching

import androidx.lifecycle.ViewModel
import com.landato.player.video.RecordingStorageManager
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager

// 50 MB upload limit for clips
private const val MAX_FILE_SIZE_BYTES = 50 * 1024 * 1024L
/**
 * Log tag, within the 23-character limit older Android releases enforce.
 */
private const val TAG = "SendClipVM"

class SendClipViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val storageService: StorageService,
    private val creditService: CreditService,
    private val recordingStorage: RecordingStorageManager,
) : ViewModel() {
    data class CoachInfo(val id: String, val name: String)

    fun selectCoach(id: String, name: String) {}
    fun getSelectedCoachName(): String? = null
    suspend fun trimVideo(path: String, startMs: Long, endMs: Long): String? = null
}
