package com.landato.player.practice

import android.Manifest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.landato.player.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeFlowTest : AppTest() {
    @Test fun guidanceShowsTheCameraSideThenTheCameraStartsAndAsksForPermission() {
        launch()
        compose.onNodeWithText("Start practice").performClick()
        waitForText("Place the camera on your right side", substring = true)
        compose.onNodeWithText("Backhand").performClick()
        waitForText("Place the camera on your left side", substring = true)
        compose.onNodeWithText("Left").performClick()
        waitForText("Place the camera on your right side", substring = true)

        compose.onNodeWithText("Continue").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        }
        // Continue started the camera manager: its rate overlay shows.
        waitForText("Capture:", substring = true)

        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Start practice")
    }
}
