/*
 * Starts Koin once per process with the application context and the shared and player modules that
 * every screen's injections draw from.
 */
package com.landato.player

import android.app.Application
import com.landato.player.di.playerModule
import com.landato.shared.sharedModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class PlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@PlayerApplication)
            modules(sharedModule, playerModule)
        }
    }
}
