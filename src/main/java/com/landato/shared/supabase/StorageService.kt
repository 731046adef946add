package com.landato.shared.supabase

import io.github.jan.supabase.storage.storage
import java.util.UUID
import kotlin.time.Duration.Companion.hours

/**
 * Files in Supabase Storage. Buckets: `avatars` (public), `videos`, `thumbnails` and `audio`
 * (one folder per conversation), `payment_qr`.
 */
class StorageService(private val supabase: SupabaseManager) {

    /** Uploads a new avatar image and returns its public URL. */
    suspend fun uploadAvatar(bytes: ByteArray, userId: String): String {
        val bucket = supabase.client.storage.from("avatars")
        val path = "$userId/${System.currentTimeMillis()}.jpg"
        bucket.upload(path, bytes) { upsert = true }
        return bucket.publicUrl(path)
    }

    /** Uploads a recorded question and returns its storage path. */
    suspend fun uploadAudio(bytes: ByteArray, conversationId: String): String =
        upload("audio", "$conversationId/${UUID.randomUUID()}.m4a", bytes)

    suspend fun uploadVideo(bytes: ByteArray, conversationId: String): String =
        upload("videos", "$conversationId/${UUID.randomUUID()}.mp4", bytes)

    suspend fun uploadThumbnail(bytes: ByteArray, conversationId: String): String =
        upload("thumbnails", "$conversationId/${UUID.randomUUID()}.jpg", bytes)

    suspend fun getSignedUrl(bucket: String, path: String): String =
        supabase.client.storage.from(bucket).createSignedUrl(path, 1.hours)

    suspend fun download(bucket: String, path: String): ByteArray =
        supabase.client.storage.from(bucket).downloadAuthenticated(path)

    private suspend fun upload(bucket: String, path: String, bytes: ByteArray): String {
        supabase.client.storage.from(bucket).upload(path, bytes) { upsert = true }
        return path
    }
}
