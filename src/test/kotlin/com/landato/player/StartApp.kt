package com.landato.player

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (README): opens the app on its tabs and saves the screen as target/start.png. */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test fun start() {
        launch()
        waitForText("Start practice")
        check(screenshot("start").length() > 0)
    }
}
