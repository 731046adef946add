/*
 * Koin module that registers the shared services as singletons. SupabaseManager is the one client
 * that the Supabase services and the media cache depend on, directly or through StorageService.
 */
package com.landato.shared

import com.landato.shared.cache.MediaCacheService
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.RealtimeService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * get() resolves when an instance is first requested, not when it is declared, so the order of
 * these declarations does not matter.
 */
val sharedModule = module {
    single { SupabaseManager(androidContext()) }
    single { AuthService(get()) }
    single { StorageService(get()) }
    single { CreditService(get()) }
    single { RealtimeService(get()) }
    single { MessageCacheService(androidContext()) }
    single { MediaCacheService(androidContext(), get()) }
}
