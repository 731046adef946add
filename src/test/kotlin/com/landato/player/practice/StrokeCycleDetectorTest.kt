package com.landato.player.practice

import com.landato.player.AppTest
import com.landato.player.swing.MovementDetector
import com.landato.player.swing.PoseJoint
import com.landato.player.swing.PoseJoint.*
import com.landato.player.swing.PoseLandmarkPoint
import com.landato.player.swing.PoseObservation
import com.landato.player.swing.StrokeCycle
import com.landato.player.swing.StrokeCycleDetector
import kotlin.math.PI
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Right-handed player seen side-on in a 640×480 frame at 30 fps; shoulder to hip is 120 px. */
@RunWith(RobolectricTestRunner::class)
class StrokeCycleDetectorTest : AppTest() {
    /** One frame: right wrist at [wristX] px; [feetDx] shifts the toes (px); [vis] is every score. */
    private class Frame(val wristX: Float, val feetDx: Float = 0f, val vis: Float = 0.9f, val ankleVis: Float = 0.9f, val hipVis: Float = vis)

    private fun pose(f: Frame) = object : PoseObservation {
        val at = mapOf(
            LEFT_EAR to (0.5f to 0.15f), RIGHT_EAR to (0.5f to 0.15f),
            LEFT_SHOULDER to (0.45f to 0.3f), RIGHT_SHOULDER to (0.55f to 0.3f),
            LEFT_ELBOW to (0.4f to 0.42f), LEFT_WRIST to (0.4f to 0.5f), RIGHT_WRIST to (f.wristX / 640 to 0.35f),
            LEFT_HIP to (0.45f to 0.55f), RIGHT_HIP to (0.55f to 0.55f),
            LEFT_KNEE to (0.45f to 0.72f), RIGHT_KNEE to (0.55f to 0.72f),
            LEFT_ANKLE to (0.45f to 0.9f), RIGHT_ANKLE to (0.55f to 0.9f),
            LEFT_FOOT_INDEX to (0.42f + f.feetDx / 640 to 0.93f), RIGHT_FOOT_INDEX to (0.58f + f.feetDx / 640 to 0.93f),
        )
        override fun getLandmark(joint: PoseJoint) = at[joint]?.let { (x, y) ->
            val v = when (joint) {
                LEFT_ANKLE, RIGHT_ANKLE -> f.ankleVis
                LEFT_HIP, RIGHT_HIP -> f.hipVis
                else -> f.vis
            }
            PoseLandmarkPoint(x, y, 0f, v, v, v)
        }
    }

    /** Builds wrist paths: holds, steady moves and eased (bell-shaped speed) moves. */
    private class Path(var x: Float = 384f, val frames: MutableList<Frame> = mutableListOf()) {
        fun hold(n: Int, feetDx: Float = 0f) = apply { repeat(n) { frames += Frame(x, feetDx) } }
        fun steady(dx: Float, n: Int, feetDx: Float = 0f) = apply { repeat(n) { x += dx / n; frames += Frame(x, feetDx) } }
        fun ease(dx: Float, n: Int, feetDx: Float = 0f) = apply {
            val x0 = x
            for (k in 1..n) { x = x0 + dx * (1 - cos(PI * k / n).toFloat()) / 2; frames += Frame(x, feetDx) }
        }
    }

    /** Takeback, fast forward swing, slower return. */
    private fun Path.swing(forwardFrames: Int = 12, feetDx: Float = 0f, ret: Boolean = true) = apply {
        steady(80f, 10).ease(-300f, forwardFrames, feetDx)
        if (ret) steady(80f, 10, feetDx)
        hold(30)
    }

    /** Feeds the frames; returns each emitted cycle with the time it came out. */
    private fun run(frames: List<Frame>): List<Pair<Double, StrokeCycle>> {
        val detector = StrokeCycleDetector()
        return frames.flatMapIndexed { i, f -> detector.processFrame(pose(f), i / 30.0, i).map { i / 30.0 to it } }
    }

    @Test fun aSwingGivesOneCycleAndStillOrSlowGivesNone() {
        val cycles = run(Path().hold(35).swing().frames)
        assertEquals(1, cycles.size)
        assertTrue(cycles.single().second.peakVelocityPoint.velocity > 600f)

        assertEquals(0, run(Path().hold(100).frames).size)
        assertEquals(0, run(Path().hold(35).swing(forwardFrames = 60).frames).size)
    }

    @Test fun activationNeedsEarsAnklesAndSureLandmarksFor30Frames() {
        // A swing begun before 30 steady frames is mostly unseen.
        assertEquals(0, run(Path().hold(10).swing().frames).size)
        // Ankles hidden, or landmarks no more than 0.6 sure.
        val swing = Path().hold(35).swing().frames
        assertEquals(0, run(swing.map { Frame(it.wristX, ankleVis = 0.3f) }).size)
        assertEquals(0, run(swing.map { Frame(it.wristX, vis = 0.6f) }).size)
    }

    @Test fun cyclesSplitOnPausesAndBadSwingsAreRejected() {
        // The return, another dominant movement, closes the swing's cycle; without one the cycle
        // closes once the wrist has been still for more than 0.5 s.
        val (emittedAt, cycle) = run(Path().hold(35).swing(ret = false).frames).single()
        assertTrue(emittedAt - cycle.endTime in 0.5..0.54)
        assertEquals(2, run(Path().hold(35).swing().swing().frames).size)
        // Too few points: a quick flick.
        assertEquals(0, run(Path().hold(35).ease(-150f, 4).hold(30).frames).size)
        // Feet moving during the swing.
        assertEquals(0, run(Path().hold(35).swing(feetDx = 20f).frames).size)
        // Speed not rising and falling: full speed from the first frame to the last.
        assertEquals(0, run(Path().hold(35).steady(80f, 10).steady(-300f, 10).hold(30).frames).size)
    }

    @Test fun aFrameWithoutHipsIsNoWristMove() {
        val detector = MovementDetector(RIGHT_WRIST)
        List(20) { Frame(384f, hipVis = if (it == 10) 0.3f else 0.9f) }
            .forEachIndexed { i, f -> detector.processFrame(pose(f), i / 30.0, i, 120f) }
        assertTrue(detector.getCompletedMovements().isEmpty())
    }

    @Test fun alwaysActiveOffTellsTheListener() {
        val detector = StrokeCycleDetector()
        val seen = mutableListOf<Boolean>()
        detector.onActivationChanged = { seen += it }
        detector.setAlwaysActive(true)
        detector.setAlwaysActive(false)
        assertEquals(listOf(true, false), seen)
    }

    @Test fun aForcedMovementEndKeepsTheSwing() {
        val detector = StrokeCycleDetector()
        // Forced while the wrist is still slowing down after the forward swing.
        val path = Path().hold(35).steady(80f, 10).ease(-300f, 12).hold(1)
        val forcedAt = path.frames.size
        val frames = path.hold(30).frames
        fun feed(range: IntRange) = range.flatMap { i -> detector.processFrame(pose(frames[i]), i / 30.0, i) }
        val cycles = feed(0 until forcedAt) + detector.forceCompleteMovement() + feed(forcedAt until frames.size)
        assertEquals(1, cycles.size)
    }
}
