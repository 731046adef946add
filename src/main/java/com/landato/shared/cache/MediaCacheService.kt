/*
 * File cache for stored media, keyed by bucket and storage path under cacheDir/media.
 */
package com.landato.shared.cache

import android.content.Context
import com.landato.shared.supabase.StorageService
import java.io.File

/** Downloads stored media (bucket = kind) once and serves the local copy afterwards. */
class MediaCacheService(context: Context, private val storageService: StorageService) {
    private val dir = File(context.cacheDir, "media")

    suspend fun localFile(kind: String, storagePath: String): File {
        val file = File(File(dir, kind), storagePath)
        // Existence is the only freshness check, so a cached file is never downloaded again. A
        // failed download throws before anything is written.
        if (!file.exists()) {
            val bytes = storageService.download(kind, storagePath)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        return file
    }
}
