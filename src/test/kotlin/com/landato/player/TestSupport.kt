package com.landato.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.landato.shared.supabase.AuthService
import com.landato.stubs.supabase.SupabaseStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the Supabase stand-in runs on this machine (where the app's setting
 * points), empty at the start of each test; the app is launched by [launch] once the test has
 * set up what it needs.
 */
abstract class AppTest {
    // Coroutines of the composition run on the test thread (the main thread here), as on a device,
    // rather than on whichever thread resumes them. Compose does not wait for them when it idles:
    // wait for what they change with waitFor / waitForText.
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    val compose: ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher())

    // After each test, Compose's main-thread dispatcher finishes what it has scheduled: the looper
    // is emptied between tests, which would leave that dispatcher waiting for good.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                try {
                    base.evaluate()
                } finally {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                }
            }
        }
    }.around(compose)

    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startBackend() {
        SupabaseStandIn.start()
        SupabaseStandIn.reset()
    }

    @After fun tearDown() {
        try {
            scenario?.close()
        } finally {
            stopKoin()
        }
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Waits until some node shows [text] (the app loads over the network on other threads). */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
        waitFor(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * Polls until [condition] holds. Meanwhile the main looper runs its work (view models) and its
     * clock moves on, so that delayed work such as a button's ripple reset comes due.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            condition()
        }
    }

    /** A row of `profiles`, with [extra] columns (coaches: role, price, specialties …). */
    fun profile(id: String, name: String, role: String, extra: JsonObject = JsonObject(emptyMap())) =
        SupabaseStandIn.insert("profiles", JsonObject(buildJsonObject {
            put("id", id)
            put("display_name", name)
            put("role", role)
        } + extra))

    /** A player account with its profile, signed in through the app's own AuthService. */
    fun signedInPlayer(name: String = "Pat Player", email: String = "pat@example.com"): String {
        val id = SupabaseStandIn.createUser(email, "secret1")
        profile(id, name, "player")
        runBlocking { koin<AuthService>().signIn(email, "secret1") }
        return id
    }

    /** The activity's window, drawn into a bitmap. */
    fun drawWindow(): Bitmap {
        compose.waitForIdle()
        lateinit var bitmap: Bitmap
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    /** Draws the activity's window into a PNG under target/. */
    fun screenshot(name: String): File {
        val out = File("target/$name.png")
        out.outputStream().use { drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
