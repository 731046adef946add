/*
 * Turns a stream of pose frames into validated stroke cycles built from the dominant wrist's
 * movements. processFrame first gates on activation: unless always-active mode is on, the posture
 * checks must pass for 30 consecutive frames before tracking starts, and a single failing frame
 * while active ends the session. Each frame is then fed to the wrist MovementDetector. Every
 * completed Movement goes through the IDLE/COLLECTING state machine in handleCompletedMovement,
 * which merges movements separated by short pauses. A long pause, a second dominant movement or
 * deactivation hands the collection to buildAndValidateStrokeCycle, which reads
 * poseObservationStore for the start and peak frames.
 */
package com.landato.player.swing

/**
 * Landmark coordinates are multiplied by frameWidth and frameHeight before any distance or angle
 * is taken, so every shoulder-to-hip distance and every threshold derived from it is in those
 * scaled units.
 */
class StrokeCycleDetector(
    private val dominantHand: DominantHand = DominantHand.RIGHT,
    windowSize: Int = 4,
    private val frameWidth: Float = 640f,
    private val frameHeight: Float = 480f
) {
    /**
     * Tracks only the dominant hand's wrist joint and shares this detector's window size and frame
     * size; reset() and forceCompleteMovement() pass through to it.
     */
    private val movementDetector = MovementDetector(
        landmarkType = dominantHand.getWristJoint(),
        windowSize = windowSize,
        frameWidth = frameWidth,
        frameHeight = frameHeight
    )

    /**
     * Only processFrame, setAlwaysActive and reset change this flag, and only the first two invoke
     * onActivationChanged; reset() clears it without notifying.
     */
    var isActivated = false
        private set

    /**
     * Changed only through setAlwaysActive; when true, processFrame skips both the 30-frame
     * posture latch and deactivation.
     */
    private var isAlwaysActive = false
    var onActivationChanged: ((Boolean) -> Unit)? = null
    /**
     * The setter forwards the same logger to movementDetector, so both objects write to one sink.
     */
    var logger: SessionLogger? = null
        set(value) {
            field = value
            movementDetector.logger = value
        }
    /**
     * Baseline for the 20% stability check in checkActivationConditions. It only ever holds a
     * positive value, because checkActivationConditions returns a distance only after its <= 0
     * check.
     */
    private var previousShoulderToHipDistance: Float? = null
    /**
     * Recomputed on every frame that reaches movement processing; isDominantMovement uses it as
     * its velocity reference, and validation falls back to it when no movement carries a positive
     * distance.
     */
    var currentShoulderToHipDistance: Float? = null
        private set

    private var state = State.IDLE
    /**
     * pauseDurations runs parallel to collectedMovements with one entry fewer: entry i is the gap
     * between movement i and movement i+1.
     */
    private var collectedMovements: MutableList<Movement> = mutableListOf()
    private var pauseDurations: MutableList<Double> = mutableListOf()
    private var lastMovementEndTime: Double = 0.0
    /**
     * Counts consecutive frames that pass the activation conditions while inactive; any failing
     * frame sets it back to 0.
     */
    private var activationStabilityCounter = 0
    /**
     * Increments on every checkActivationConditions call; while inactive, failures are logged only
     * when it is a multiple of 30.
     */
    private var activationLogCounter = 0
    private val requiredStabilityFrames = 30
    /**
     * Keeps the 200 highest frameIds. Validation looks up the first point's frame and the peak
     * frame here; if either was evicted, the foot-stability check is skipped rather than failed.
     */
    private val poseObservationStore = mutableMapOf<Int, PoseObservation>()

    /**
     * Returns the cycles closed by this frame, usually none. On the deactivation path it can
     * return two: one from handling the flushed movement and one from emitting the remaining
     * collection.
     */
    fun processFrame(poseObservation: PoseObservation, timestamp: Double, frameId: Int): List<StrokeCycle> {
        poseObservationStore[frameId] = poseObservation
        // Example: after the 201st distinct frameId is stored, the single smallest key is dropped.
        // Re-storing an existing frameId does not grow the map.
        if (poseObservationStore.size > 200) {
            val keysToRemove = poseObservationStore.keys.sorted().take(poseObservationStore.size - 200)
            for (key in keysToRemove) {
                poseObservationStore.remove(key)
            }
        }

        // alwaysActive == false && latched == false: 初期姿勢で待機（静止でもアクティベート）
        // alwaysActive == false && latched == true:  フレームアウト時にインアクティブ
        // alwaysActive == true:                     直接アクティブ
        if (isAlwaysActive && !isActivated) {
            // This switch-on path notifies the callback but does not call logger.logActivation.
            isActivated = true
            onActivationChanged?.invoke(true)
        }

        // Runs on every frame, active or not, because deactivation in latched mode depends on the
        // same result.
        val (conditionsMet, shoulderToHipDistance) = checkActivationConditions(poseObservation)

        if (!isActivated && !isAlwaysActive) {
            // Latched方式: 姿勢が整うまでアクティベートされない
            if (conditionsMet) {
                // Example: if frames 1 to 29 pass and frame 30 fails, the counter returns to 0 and
                // another 30 passing frames are needed.
                activationStabilityCounter++
                if (shoulderToHipDistance != null) {
                    // The distance is stored whether or not activation triggers, so the next
                    // frame's 20% check compares against the most recent reading.
                    previousShoulderToHipDistance = shoulderToHipDistance
                }
                if (activationStabilityCounter >= requiredStabilityFrames) {
                    isActivated = true
                    logger?.logActivation(true)
                    onActivationChanged?.invoke(true)
                }
            } else {
                activationStabilityCounter = 0
                // Even a frame that failed only because the distance jumped by more than 20%
                // stores its reading, so a body that stays at the new size passes from the next
                // frame on.
                if (shoulderToHipDistance != null) {
                    previousShoulderToHipDistance = shoulderToHipDistance
                }
            }

            if (!isActivated) {
                // Inactive frames never reach movementDetector. On the frame that activates,
                // execution falls through and that frame is processed as a movement frame.
                return emptyList()
            }
            // アクティベーション直後はインアクティブ処理を飛ばす
        } else if (!isAlwaysActive) {
            // Latched方式: 姿勢が崩れて初めてインアクティブ
            if (!conditionsMet) {
                // Order matters here: the in-progress movement is flushed first so it can join or
                // close the collection, then the collection is emitted, and only then does reset()
                // wipe the state.
                val completedCycles = mutableListOf<StrokeCycle>()

                val completedMovement = movementDetector.forceCompleteMovement()
                if (completedMovement != null) {
                    logger?.logMovement(
                        completedMovement.points.size,
                        completedMovement.endTime - completedMovement.startTime,
                        completedMovement.maxVelocity
                    )
                    // The flushed movement may itself close an earlier collection and return a
                    // cycle before emitCollectedCycle handles the rest.
                    completedCycles.addAll(handleCompletedMovement(completedMovement, timestamp, poseObservation))
                }

                val cycle = emitCollectedCycle(poseObservation)
                if (cycle != null) {
                    completedCycles.add(cycle)
                }

                isActivated = false
                logger?.logActivation(false)
                // reset() also clears movementDetector and the stability counter, so reactivation
                // again needs 30 stable frames.
                reset()
                onActivationChanged?.invoke(false)
                return completedCycles
            }
            // アクティブ中: 継続的な安定性チェック
            if (shoulderToHipDistance != null) {
                // Keeps the baseline moving frame by frame while active, so the 20% rule limits
                // the change between consecutive frames rather than the drift since activation.
                previousShoulderToHipDistance = shoulderToHipDistance
            }
        }

        // === 以降はactivated済み、または Always-active の処理 ===

        currentShoulderToHipDistance = calculateShoulderToHipDistance(poseObservation)

        val completedCycles = mutableListOf<StrokeCycle>()

        val completedMovement = movementDetector.processFrame(poseObservation, timestamp, frameId, currentShoulderToHipDistance)
        if (completedMovement != null) {
            // The peak is derived from the points here, whereas the deactivation path logs the
            // movement's own maxVelocity field.
            val maxVel = completedMovement.points.map { it.velocity }.maxOrNull() ?: 0f
            logger?.logMovement(
                completedMovement.points.size,
                completedMovement.endTime - completedMovement.startTime,
                maxVel
            )
            completedCycles.addAll(handleCompletedMovement(completedMovement, timestamp, poseObservation))
        } else if (state == State.COLLECTING) {
            val timeSinceLastMovement = timestamp - lastMovementEndTime
            if (timeSinceLastMovement > Constants.STROKE_CYCLE_MERGE_WINDOW) {
                val cycle = emitCollectedCycle(poseObservation)
                if (cycle != null) {
                    completedCycles.add(cycle)
                }
            }
        }

        return completedCycles
    }

    /**
     * Enabling activates at once. Disabling always calls reset(), which drops any collected
     * movements without emitting them, and notifies only if tracking was active. After that the
     * latched flow needs 30 stable frames again.
     */
    fun setAlwaysActive(enabled: Boolean) {
        isAlwaysActive = enabled
        if (enabled && !isActivated) {
            isActivated = true
            onActivationChanged?.invoke(true)
        } else if (!enabled) {
            val wasActivated = isActivated
            reset()
            if (wasActivated) onActivationChanged?.invoke(false)
        }
    }

    /**
     * Ends the movement in progress and collects it like one that ended on its own; returns the
     * cycles that this closes.
     */
    fun forceCompleteMovement(): List<StrokeCycle> {
        // Requires at least one prior processFrame call, because the pose passed on is the
        // first-inserted value of poseObservationStore's last entry. The movement's own endTime
        // stands in for the frame timestamp.
        val movement = movementDetector.forceCompleteMovement() ?: return emptyList()
        // This only feeds the movement into the state machine; a collection left open afterwards
        // is emitted later by a timeout, a long pause or deactivation.
        return handleCompletedMovement(movement, movement.endTime, poseObservationStore.values.last())
    }

    /**
     * Does not clear poseObservationStore, activationLogCounter or isAlwaysActive, and does not
     * invoke onActivationChanged.
     */
    fun reset() {
        isActivated = false
        activationStabilityCounter = 0
        previousShoulderToHipDistance = null
        currentShoulderToHipDistance = null
        state = State.IDLE
        collectedMovements.clear()
        pauseDurations.clear()
        lastMovementEndTime = 0.0
        movementDetector.reset()
    }

    private enum class State {
        IDLE, COLLECTING
    }

    /**
     * In IDLE, the movement starts a new collection. In COLLECTING, a pause longer than the merge
     * window or a second dominant movement emits the current collection and starts over with this
     * movement; otherwise the movement and its pause are appended. Example: a collection holding a
     * 5-point movement absorbs a 9-point dominant one. A following 10-point movement then emits
     * both and starts a new collection. Returns at most one cycle, and emission can still yield
     * none if validation fails.
     */
    private fun handleCompletedMovement(movement: Movement, timestamp: Double, poseObservation: PoseObservation): List<StrokeCycle> {
        val results = mutableListOf<StrokeCycle>()

        when (state) {
            State.IDLE -> {
                state = State.COLLECTING
                collectedMovements = mutableListOf(movement)
                pauseDurations = mutableListOf()
                lastMovementEndTime = movement.endTime
            }

            State.COLLECTING -> {
                // Measured from the end of the previous collected movement to the start of this
                // one.
                val pauseDuration = movement.startTime - lastMovementEndTime

                if (pauseDuration > Constants.STROKE_CYCLE_MERGE_WINDOW) {
                    val cycle = emitCollectedCycle(poseObservation)
                    if (cycle != null) results.add(cycle)

                    // Set back to COLLECTING explicitly because emitCollectedCycle has just moved
                    // the state to IDLE.
                    state = State.COLLECTING
                    collectedMovements = mutableListOf(movement)
                    pauseDurations = mutableListOf()
                    lastMovementEndTime = movement.endTime
                } else if (isDominantMovement(movement) && hasDominantMovement()) {
                    val cycle = emitCollectedCycle(poseObservation)
                    if (cycle != null) results.add(cycle)

                    state = State.COLLECTING
                    collectedMovements = mutableListOf(movement)
                    pauseDurations = mutableListOf()
                    lastMovementEndTime = movement.endTime
                } else {
                    pauseDurations.add(pauseDuration)
                    collectedMovements.add(movement)
                    lastMovementEndTime = movement.endTime
                }
            }
        }

        return results
    }

    /**
     * A movement counts as dominant if it has at least 8 points, or at least 6 points with
     * maxVelocity of at least 5 times the shoulder-to-hip distance. Example: with a distance of 50
     * the threshold is 250. A 6-point movement peaking at 260 qualifies, while a 7-point one
     * peaking at 200 does not.
     */
    private fun isDominantMovement(movement: Movement): Boolean {
        val shoulderToHipDistance = currentShoulderToHipDistance
        if (shoulderToHipDistance != null) {
            val threshold = shoulderToHipDistance * 5.0f
            val hasHighVelocity = movement.maxVelocity >= threshold
            return movement.points.size >= 8 || (movement.points.size >= 6 && hasHighVelocity)
        } else {
            return movement.points.size >= 8
        }
    }

    /**
     * Re-evaluates every stored movement against the current distance, so a movement's dominance
     * can change as currentShoulderToHipDistance changes.
     */
    private fun hasDominantMovement(): Boolean {
        return collectedMovements.any { isDominantMovement(it) }
    }

    /**
     * The state becomes IDLE and the lists are emptied before validation, so a rejected collection
     * is discarded, not retried. The snapshots taken first are what the resulting StrokeCycle
     * keeps.
     */
    private fun emitCollectedCycle(poseObservation: PoseObservation): StrokeCycle? {
        if (collectedMovements.isEmpty()) {
            state = State.IDLE
            return null
        }

        val collected = collectedMovements.toList()
        val pauses = pauseDurations.toList()

        state = State.IDLE
        collectedMovements.clear()
        pauseDurations.clear()

        return buildAndValidateStrokeCycle(collected, pauses, poseObservation)
    }

    /**
     * Runs the checks in a fixed order: at least 12 points, shoulder-to-hip baseline, sustained
     * velocity burst, movement extent, foot stability, then velocity profile. The first failure
     * logs its reason and returns null. The "VALIDATING" entry goes through the rejection logger
     * before any check runs.
     */
    private fun buildAndValidateStrokeCycle(
        movements: List<Movement>,
        pauseDurations: List<Double>,
        poseObservation: PoseObservation
    ): StrokeCycle? {
        val allPoints = movements.flatMap { it.points }

        // Spans from the first movement's start to the last one's end, so it includes the pauses
        // between movements.
        val totalDuration = if (movements.isNotEmpty()) {
            movements.last().endTime - movements.first().startTime
        } else 0.0

        val maxVel = allPoints.map { it.velocity }.maxOrNull() ?: 0f
        logger?.logCycleRejected("VALIDATING", "movements=${movements.size}, points=${allPoints.size}, duration=${"%.3f".format(totalDuration)}s, peakVel=${"%.1f".format(maxVel)}")

        // Minimum points for swing-like motion
        if (allPoints.size < 12) {
            logger?.logCycleRejected("min_points", "points=${allPoints.size} < 12")
            return null
        }

        // Peak velocity
        val peakPoint = allPoints.maxByOrNull { it.velocity }
        if (peakPoint == null) {
            logger?.logCycleRejected("no_peak", "no points with velocity")
            return null
        }

        // Shoulder-to-hip distance baseline
        val shoulderToHipDistance = movements.map { it.shoulderToHipDistance }.filter { it > 0 }.sorted().let { sorted ->
            if (sorted.isNotEmpty()) sorted[sorted.size / 2] else null
        } ?: currentShoulderToHipDistance

        if (shoulderToHipDistance == null) {
            logger?.logCycleRejected("no_s2h", "shoulderToHip is null")
            return null
        }

        if (shoulderToHipDistance <= 0) {
            logger?.logCycleRejected("bad_s2h", "shoulderToHip=$shoulderToHipDistance <= 0")
            return null
        }

        // Peak velocity >= 5.0 * shoulderToHipDistance sustained for at least 3 consecutive points
        val velocityThreshold = Constants.SUSTAINED_VELOCITY_THRESHOLD_RATIO * shoulderToHipDistance
        var consecutiveHigh = 0
        var maxConsecutive = 0
        for (point in allPoints) {
            if (point.velocity >= velocityThreshold) {
                consecutiveHigh++
                maxConsecutive = maxOf(maxConsecutive, consecutiveHigh)
            } else {
                consecutiveHigh = 0
            }
        }
        if (maxConsecutive < 3) {
            logger?.logCycleRejected("sustained_burst", "maxConsecutive=${maxConsecutive} < 3, threshold=${"%.1f".format(velocityThreshold)}, peakVel=${"%.1f".format(peakPoint.velocity)}, s2h=${"%.1f".format(shoulderToHipDistance)}")
            return null
        }

        // Movement distance at least half of shoulder-to-hip distance
        val movementWidth = allPoints.map { it.x }.let { xs -> xs.maxOrNull()!! - xs.minOrNull()!! }
        val movementHeight = allPoints.map { it.y }.let { ys -> ys.maxOrNull()!! - ys.minOrNull()!! }
        val movementDistance = kotlin.math.sqrt(movementWidth * movementWidth + movementHeight * movementHeight)

        val minDistance = shoulderToHipDistance * Constants.MOVEMENT_DISTANCE_THRESHOLD_RATIO
        if (movementDistance < minDistance) {
            logger?.logCycleRejected("movement_distance", "distance=${"%.1f".format(movementDistance)} < ${"%.1f".format(minDistance)}")
            return null
        }

        // Foot stability: feet should not move significantly
        val startObs = poseObservationStore[allPoints.first().frameId]
        val anchorObs = poseObservationStore[peakPoint.frameId]
        if (startObs != null && anchorObs != null) {
            if (!checkFootStability(startObs, anchorObs)) {
                logger?.logCycleRejected("foot_stability", "feet not stable between start(frameId=${allPoints.first().frameId}) and peak(frameId=${peakPoint.frameId})")
                return null
            }
        } else {
            logger?.logCycleRejected("foot_stability_skip", "startObs=${startObs != null}, peakObs=${anchorObs != null}, startFrameId=${allPoints.first().frameId}, peakFrameId=${peakPoint.frameId}")
        }

        // Velocity profile: should rise then fall showing a burst-and-return pattern
        if (!checkVelocityProfile(allPoints)) {
            // Recomputes the same segments as checkVelocityProfile purely for the log message.
            val n = allPoints.size
            val q = n / 4
            val firstEnd = maxOf(q, 1)
            val lastStart = minOf(n - q, n - 1)
            val firstMax = allPoints.subList(0, firstEnd).maxOf { it.velocity }
            val lastMax = allPoints.subList(lastStart, n).maxOf { it.velocity }
            logger?.logCycleRejected("velocity_profile", "peakVel=${"%.1f".format(maxVel)}, firstQ25Max=${"%.1f".format(firstMax)}, lastQ25Max=${"%.1f".format(lastMax)}, threshold=${"%.1f".format(maxVel * 0.5f)}")
            return null
        }

        // Calculate knee bend angle using the anchor frame
        val kneeBendAngle = if (anchorObs != null) {
            // Measured at the peak frame, trying the left leg first and the right leg only when
            // the left yields no angle; it stays null if the peak frame was evicted.
            calculateKneeBendAngle(anchorObs, "left") ?: calculateKneeBendAngle(anchorObs, "right")
        } else null

        logger?.logCycleValidated(movements.size, allPoints.size, totalDuration, peakPoint.velocity, shoulderToHipDistance, kneeBendAngle)

        // The hand string is the DominantHand enum name in lower case.
        return StrokeCycle(
            movements = movements,
            pauseDurations = pauseDurations,
            peakVelocityPoint = peakPoint,
            shoulderToHipDistance = shoulderToHipDistance,
            frontKneeAngleAtPeak = kneeBendAngle,
            hand = dominantHand.name.lowercase(),
            startTime = movements.first().startTime,
            endTime = movements.last().endTime,
        )
    }

    /**
     * Requires the first and last quarters to both stay below half the peak. Example: with 12
     * points, the quarter is 3, so indices 0 to 2 and 9 to 11 are tested. With 4 to 7 points, only
     * the first and last single points are tested. Fewer than 4 points, or a peak of zero or less,
     * fails.
     */
    private fun checkVelocityProfile(points: List<MovementPoint>): Boolean {
        if (points.size < 4) return false

        val peakVel = points.maxOf { it.velocity }
        if (peakVel <= 0f) return false

        val n = points.size
        val quarter = n / 4

        // 最初と最後の区間がともに peak の 50% 未満であること（burst-and-return）
        val firstEnd = maxOf(quarter, 1)
        val lastStart = minOf(n - quarter, n - 1)
        val firstMax = points.subList(0, firstEnd).maxOf { it.velocity }
        if (firstMax >= peakVel * 0.5f) return false

        val lastMax = points.subList(lastStart, n).maxOf { it.velocity }
        return lastMax < peakVel * 0.5f
    }

    /**
     * Checks, in order, that an ear and an ankle are visible, that one side is upright, that a
     * positive shoulder-to-hip distance exists, and that it changed by at most 20% from the
     * baseline. The distance is returned only for a pass or a 20% failure, which lets the caller
     * update the baseline. While activated, every failure is logged.
     */
    private fun checkActivationConditions(obs: PoseObservation): Pair<Boolean, Float?> {
        activationLogCounter++
        val shouldLog = isActivated || activationLogCounter % 30 == 0

        val leftEar = obs.getLandmark(PoseJoint.LEFT_EAR)
        val rightEar = obs.getLandmark(PoseJoint.RIGHT_EAR)
        val earVisible = (leftEar?.visibility ?: 0f) > Constants.LANDMARK_VISIBILITY_THRESHOLD ||
            (rightEar?.visibility ?: 0f) > Constants.LANDMARK_VISIBILITY_THRESHOLD

        val leftAnkle = obs.getLandmark(PoseJoint.LEFT_ANKLE)
        val rightAnkle = obs.getLandmark(PoseJoint.RIGHT_ANKLE)
        val ankleVisible = (leftAnkle?.visibility ?: 0f) > Constants.LANDMARK_VISIBILITY_THRESHOLD ||
            (rightAnkle?.visibility ?: 0f) > Constants.LANDMARK_VISIBILITY_THRESHOLD

        if (!earVisible || !ankleVisible) {
            if (shouldLog) {
                if (!earVisible && !ankleVisible) {
                    logger?.logActivationConditionFailed("ear not visible (L=${"%.2f".format(leftEar?.visibility ?: 0f)}, R=${"%.2f".format(rightEar?.visibility ?: 0f)}), ankle not visible (L=${"%.2f".format(leftAnkle?.visibility ?: 0f)}, R=${"%.2f".format(rightAnkle?.visibility ?: 0f)})")
                } else if (!earVisible) {
                    logger?.logActivationConditionFailed("ear not visible (L=${"%.2f".format(leftEar?.visibility ?: 0f)}, R=${"%.2f".format(rightEar?.visibility ?: 0f)})")
                } else {
                    logger?.logActivationConditionFailed("ankle not visible (L=${"%.2f".format(leftAnkle?.visibility ?: 0f)}, R=${"%.2f".format(rightAnkle?.visibility ?: 0f)})")
                }
            }
            return Pair(false, null)
        }

        val leftShoulder = obs.getLandmark(PoseJoint.LEFT_SHOULDER)
        val rightShoulder = obs.getLandmark(PoseJoint.RIGHT_SHOULDER)
        val leftHip = obs.getLandmark(PoseJoint.LEFT_HIP)
        val rightHip = obs.getLandmark(PoseJoint.RIGHT_HIP)

        // Body upright: at least one side has shoulder above hip (y 小さいほど画面上)
        val leftUpright = leftShoulder != null && leftHip != null &&
            leftShoulder.visibility > Constants.LANDMARK_VISIBILITY_THRESHOLD && leftHip.visibility > Constants.LANDMARK_VISIBILITY_THRESHOLD &&
            leftShoulder.y * frameHeight < leftHip.y * frameHeight
        val rightUpright = rightShoulder != null && rightHip != null &&
            rightShoulder.visibility > Constants.LANDMARK_VISIBILITY_THRESHOLD && rightHip.visibility > Constants.LANDMARK_VISIBILITY_THRESHOLD &&
            rightShoulder.y * frameHeight < rightHip.y * frameHeight

        if (!leftUpright && !rightUpright) {
            if (shouldLog) logger?.logActivationConditionFailed("body not upright (leftOk=$leftUpright, rightOk=$rightUpright)")
            return Pair(false, null)
        }

        val shoulderToHipDistance = calculateShoulderToHipDistance(obs)
        if (shoulderToHipDistance == null) {
            if (shouldLog) logger?.logActivationConditionFailed("shoulder-to-hip distance unavailable")
            return Pair(false, null)
        }

        if (shoulderToHipDistance <= 0) {
            if (shouldLog) logger?.logActivationConditionFailed("shoulder-to-hip distance <= 0: $shoulderToHipDistance")
            return Pair(false, null)
        }

        val prev = previousShoulderToHipDistance
        if (prev != null) {
            // prev is always positive here, so the division is defined. Example: from 100 to 125
            // the change is 0.25 and the check fails; from 100 to 118 it passes.
            val change = kotlin.math.abs(shoulderToHipDistance - prev) / prev
            if (change > 0.2f) {
                if (shouldLog) logger?.logActivationConditionFailed("body unstable, s2h change=${"%.1f%%".format(change * 100)}")
                return Pair(false, shoulderToHipDistance)
            }
        }

        return Pair(true, shoulderToHipDistance)
    }

    /**
     * Averages the left and right shoulder-to-hip segment lengths after scaling to the frame size,
     * and gates on confidence rather than visibility. Example: a vertical gap of 0.25 at height
     * 480 gives 120; with 130 on the other side, the result is 125.
     */
    private fun calculateShoulderToHipDistance(obs: PoseObservation): Float? {
        val leftShoulder = obs.getLandmark(PoseJoint.LEFT_SHOULDER) ?: return null
        val rightShoulder = obs.getLandmark(PoseJoint.RIGHT_SHOULDER) ?: return null
        val leftHip = obs.getLandmark(PoseJoint.LEFT_HIP) ?: return null
        val rightHip = obs.getLandmark(PoseJoint.RIGHT_HIP) ?: return null

        if (leftShoulder.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD || rightShoulder.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD ||
            leftHip.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD || rightHip.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD) return null

        val ls = kotlin.math.sqrt(
            (leftShoulder.x - leftHip.x) * frameWidth * (leftShoulder.x - leftHip.x) * frameWidth +
            (leftShoulder.y - leftHip.y) * frameHeight * (leftShoulder.y - leftHip.y) * frameHeight
        )
        val rs = kotlin.math.sqrt(
            (rightShoulder.x - rightHip.x) * frameWidth * (rightShoulder.x - rightHip.x) * frameWidth +
            (rightShoulder.y - rightHip.y) * frameHeight * (rightShoulder.y - rightHip.y) * frameHeight
        )

        return (ls + rs) / 2
    }

    /**
     * Returns the angle at the knee between the thigh and shin vectors via the dot product: 180
     * for a straight leg, 90 for a right-angle bend.
     */
    private fun calculateKneeBendAngle(obs: PoseObservation, leg: String): Float? {
        val hipJoint = if (leg == "left") PoseJoint.LEFT_HIP else PoseJoint.RIGHT_HIP
        val kneeJoint = if (leg == "left") PoseJoint.LEFT_KNEE else PoseJoint.RIGHT_KNEE
        val ankleJoint = if (leg == "left") PoseJoint.LEFT_ANKLE else PoseJoint.RIGHT_ANKLE

        val hip = obs.getLandmark(hipJoint) ?: return null
        val knee = obs.getLandmark(kneeJoint) ?: return null
        val ankle = obs.getLandmark(ankleJoint) ?: return null

        if (hip.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD || knee.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD ||
            ankle.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD) return null

        val ax = hip.x * frameWidth - knee.x * frameWidth
        val ay = hip.y * frameHeight - knee.y * frameHeight
        val bx = ankle.x * frameWidth - knee.x * frameWidth
        val by = ankle.y * frameHeight - knee.y * frameHeight

        val dot = ax * bx + ay * by
        val magA = kotlin.math.sqrt(ax * ax + ay * ay)
        val magB = kotlin.math.sqrt(bx * bx + by * by)

        // A zero-length segment, where the knee coincides with the hip or ankle, would divide by
        // zero, so no angle is given.
        if (magA <= 0 || magB <= 0) return null

        // Clamping keeps rounding error from pushing the cosine just outside acos's domain.
        val cosAngle = (dot / (magA * magB)).coerceIn(-1f, 1f)
        return kotlin.math.acos(cosAngle) * 180f / kotlin.math.PI.toFloat()
    }

    /**
     * Compares how far the toe moved between the two frames with the toe-to-ankle length at the
     * start frame. Example: a length of 40 and a movement of 10 give a ratio of 0.25, which must
     * be below FOOT_STABILITY_THRESHOLD_RATIO. A missing or low-visibility landmark counts as
     * unstable for this foot.
     */
    private fun checkFoot(
        startObs: PoseObservation,
        endObs: PoseObservation,
        minVisibility: Float,
        footToeJoint: PoseJoint,
        ankleJoint: PoseJoint
    ): Boolean {
        val footStart = startObs.getLandmark(footToeJoint) ?: return false
        val footEnd = endObs.getLandmark(footToeJoint) ?: return false
        val ankle = startObs.getLandmark(ankleJoint) ?: return false

        if (footStart.visibility < minVisibility || footEnd.visibility < minVisibility ||
            ankle.visibility < minVisibility) return false

        val footToAnkleDist = kotlin.math.sqrt(
            (footStart.x - ankle.x) * frameWidth * (footStart.x - ankle.x) * frameWidth +
            (footStart.y - ankle.y) * frameHeight * (footStart.y - ankle.y) * frameHeight
        )

        val footMovement = kotlin.math.sqrt(
            (footEnd.x - footStart.x) * frameWidth * (footEnd.x - footStart.x) * frameWidth +
            (footEnd.y - footStart.y) * frameHeight * (footEnd.y - footStart.y) * frameHeight
        )

        if (footToAnkleDist <= 0f) return false

        val stabilityRatio = footMovement / footToAnkleDist
        return stabilityRatio < Constants.FOOT_STABILITY_THRESHOLD_RATIO
    }

    /**
     * Passes if either foot is stable, so one planted foot is enough; if both feet fail, including
     * when neither is visible, the cycle is rejected.
     */
    private fun checkFootStability(startObs: PoseObservation, endObs: PoseObservation): Boolean {
        val leftStable = checkFoot(startObs, endObs, Constants.LANDMARK_VISIBILITY_THRESHOLD,
            PoseJoint.LEFT_FOOT_INDEX, PoseJoint.LEFT_ANKLE)
        val rightStable = checkFoot(startObs, endObs, Constants.LANDMARK_VISIBILITY_THRESHOLD,
            PoseJoint.RIGHT_FOOT_INDEX, PoseJoint.RIGHT_ANKLE)
        return leftStable || rightStable
    }
}
