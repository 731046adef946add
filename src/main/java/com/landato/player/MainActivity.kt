/*
 * Hosts the whole player UI: on creation it sets a Compose tree that puts the navigation host
 * inside the app theme.
 */
package com.landato.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.landato.player.navigation.PlayerNavHost
import com.landato.player.ui.theme.LumaPlayerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LumaPlayerTheme { PlayerNavHost() }
        }
    }
}
