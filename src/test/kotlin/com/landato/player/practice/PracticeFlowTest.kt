/*
 * Drives the practice screen through the launched app under Robolectric. The camera-side guidance
 * must follow each choice of stroke and hand, and Continue must request the camera permission and
 * start the camera. Back must leave the screen. A second test counts SESSION_START lines in the
 * session_logs files to show that initialising the camera twice starts one session.
 */
package com.landato.player.practice

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landato.player.AppTest
import com.landato.player.ui.PracticeViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeFlowTest : AppTest() {
    @Test fun guidanceShowsTheCameraSideThenTheCameraStartsAndAsksForPermission() {
        launch()
        compose.onNodeWithText("Start practice").performClick()
        // By default the camera goes on the right. Choosing Backhand moves it to the left, and
        // tapping Left then moves it back to the right.
        waitForText("Place the camera on your right side", substring = true)
        compose.onNodeWithText("Backhand").performClick()
        waitForText("Place the camera on your left side", substring = true)
        compose.onNodeWithText("Left").performClick()
        waitForText("Place the camera on your right side", substring = true)

        compose.onNodeWithText("Continue").performClick()
        compose.waitForIdle()
        // Robolectric shows no dialog. The shadow activity records the last permission request,
        // which must ask for the camera alone.
        scenario!!.onActivity { activity ->
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
        // Continue started the camera manager: its rate overlay shows.
        waitForText("Capture:", substring = true)

        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Start practice")
    }

    @Test fun continueTappedTwiceSetsUpOneCamera() {
        val context = koin<Context>()
        // The count is taken before and after, so logs left by other runs don't matter. A missing
        // folder gives no files and counts as zero.
        fun sessionsStarted() = File(context.getExternalFilesDir(null), "session_logs").listFiles().orEmpty()
            .sumOf { log -> log.readLines().count { "SESSION_START" in it } }
        val before = sessionsStarted()
        val viewModel = PracticeViewModel(context)
        viewModel.initializeCamera()
        // Called twice in a row, as a double tap on Continue would do. Only one extra
        // SESSION_START may appear in the logs.
        viewModel.initializeCamera()
        waitFor { viewModel.isModelReady.value }
        viewModel.stopCamera()
        assertEquals(before + 1, sessionsStarted())
    }
}
