package com.landato.player.swing

import kotlin.math.sqrt

/**
 * Detects movements from pose streams based on distance moved in a time window.
 * Filters low-quality pose observations and creates movement instances when there's
 * significant movement detected.
 */
class MovementDetector(
    private val landmarkType: PoseJoint, // The landmark to track (e.g., LEFT_WRIST)
    private val windowSize: Int = 4, // Moving window size in frames
    // Frame dimensions for bounds checking
    val frameWidth: Float = 640f,
    val frameHeight: Float = 480f
) {
    private val window = mutableListOf<MovementPoint>()
    var isMoving = false
        private set
    private var currentMovementPoints = mutableListOf<MovementPoint>()
    private val completedMovements = mutableListOf<Movement>()

    // Track last point for velocity calculation
    private var lastPoint: MovementPoint? = null

    /**
     * Process a new pose observation frame.
     * Returns: A Movement if one just completed, null otherwise
     */
    fun processFrame(
        poseObservation: PoseObservation,
        timestamp: Double,
        frameId: Int,
        shoulderToHipDistance: Float?
    ): Movement? {

        if (shoulderToHipDistance == null || shoulderToHipDistance <= 0f) {
            // Missing or invalid pose, end any movement that's in progress
            return if (isMoving) forceCompleteMovement() else null
        }
        // This is stored before the landmark is checked, so a frame whose point is rejected still
        // updates the distance that a normally ended movement reports.
        lastShoulderToHip = shoulderToHipDistance
        // The threshold scales with body size in the frame; a shoulder-to-hip distance of 80
        // pixels gives a 10 pixel threshold.
        val movementThreshold = shoulderToHipDistance * Constants.MOVEMENT_DETECTION_THRESHOLD_RATIO // ~1/8 of shoulder-to-hip

        // Extract target landmark position
        val point = extractLandmarkPosition(poseObservation, timestamp, frameId)
        if (point == null) {
            // Landmark not available or filtered out, end movement if active
            return if (isMoving) forceCompleteMovement() else null
        }

        // Add current point to window
        window.add(point)
        if (window.size > windowSize) {
            window.removeAt(0)
        }

        // Calculate distance moved across window
        var distanceMoved = 0f
        // Distance is measured only once the window is full, from its oldest to its newest point;
        // with the default window of 4 that spans three frame intervals.
        if (window.size >= windowSize) {
            val first = window.first()
            val last = window.last()
            val dx = last.x - first.x
            val dy = last.y - first.y
            distanceMoved = sqrt(dx * dx + dy * dy)
        }

        // Check if movement state changed
        val isCurrentlyMoving = checkIsMoving(movementThreshold)

        // Log frame detail periodically or during significant events
        if (isMoving || isCurrentlyMoving || frameId % 10 == 0) {
            logger?.logFrameDetail(
                frameId = frameId,
                wristX = point.rawX,
                wristY = point.rawY,
                velocity = point.velocity,
                shoulderToHip = shoulderToHipDistance,
                isMoving = isMoving,
                windowDistance = distanceMoved,
                threshold = movementThreshold
            )
        }

        if (!isMoving) {
            // Not currently moving
            if (isCurrentlyMoving) {
                // Movement just started!
                isMoving = true
                // The whole window is copied in, so a movement includes the frames before the
                // threshold was crossed.
                currentMovementPoints = window.toMutableList()
                logger?.logMovementStateChange(true, distanceMoved, movementThreshold)
            }
        } else {
            // Currently moving
            currentMovementPoints.add(point)

            // The current point is already added, so a movement ends with its first frame below
            // the threshold.
            if (!isCurrentlyMoving) {
                // Movement just ended!
                isMoving = false
                logger?.logMovementStateChange(false, distanceMoved, movementThreshold)

                // Only this path passes lastShoulderToHip; forced completion leaves that field
                // unset.
                val movement = Movement(
                    points = currentMovementPoints.toList(),
                    landmarkType = landmarkType.name,
                    startTime = currentMovementPoints.first().timestamp,
                    endTime = currentMovementPoints.last().timestamp,
                    shoulderToHipDistance = lastShoulderToHip
                )
                completedMovements.add(movement)
                currentMovementPoints.clear()
                // This return skips the state update at the end, so lastPoint and lastVelocity are
                // set here as well.
                lastPoint = point
                lastVelocity = point.velocity
                return movement
            }
        }

        // Update state for next frame
        lastPoint = point
        lastVelocity = point.velocity
        return null
    }

    /**
     * Get the currently in-progress movement points (may be empty if not moving)
     */
    fun getCurrentMovementPoints(): List<MovementPoint> {
        // The list returned is a copy, so callers cannot change the detector's state through it.
        return currentMovementPoints.toList()
    }

    /**
     * Get all completed movements
     */
    fun getCompletedMovements(): List<Movement> {
        return completedMovements.toList()
    }

    /**
     * Clear all completed movements (for memory management)
     */
    fun clearCompletedMovements() {
        completedMovements.clear()
    }

    /**
     * Force-complete any in-progress movement (e.g., at end of session)
     * Requires at least 2 points in movement to complete
     */
    fun forceCompleteMovement(): Movement? {
        // A movement needs at least two points; with fewer, the detector is reset and nothing is
        // recorded. The window and lastPoint are kept, so the next velocity is measured across the
        // gap.
        if (isMoving && currentMovementPoints.size >= 2) {
            isMoving = false
            logger?.logMovementStateChange(false, 0f, 0f)
            val movement = Movement(
                points = currentMovementPoints.toList(),
                landmarkType = landmarkType.name,
                startTime = currentMovementPoints.first().timestamp,
                endTime = currentMovementPoints.last().timestamp
            )
            completedMovements.add(movement)
            currentMovementPoints.clear()
            return movement
        } else if (isMoving) {
            // Not enough points to complete as movement, just reset
            logger?.logMovementStateChange(false, 0f, 0f)
            isMoving = false
            currentMovementPoints.clear()
        }
        return null
    }

    /**
     * Reset detector state
     */
    fun reset() {
        // This also drops completed movements; use clearCompletedMovements to keep detection
        // state.
        window.clear()
        isMoving = false
        currentMovementPoints.clear()
        completedMovements.clear()
        lastPoint = null
        lastVelocity = 0f
        previousPoseObservation = null
    }

    // Private helper methods

    private fun extractLandmarkPosition(
        poseObservation: PoseObservation,
        timestamp: Double,
        frameId: Int
    ): MovementPoint? {
        val landmark = poseObservation.getLandmark(landmarkType)
        if (landmark == null) {
            logger?.logPointRejected("landmark_missing", "joint=$landmarkType")
            return null
        }

        // Check confidence threshold (ignore points at or below 0.6)
        if (landmark.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD ||
            landmark.visibility <= Constants.LANDMARK_VISIBILITY_THRESHOLD ||
            landmark.presence <= Constants.LANDMARK_PRESENCE_THRESHOLD) {
            logger?.logPointRejected(
                "low_quality",
                "conf=${"%.2f".format(landmark.confidence)}, vis=${"%.2f".format(landmark.visibility)}, pres=${"%.2f".format(landmark.presence)}"
            )
            return null
        }

        // Convert normalized coordinates to frame coordinates
        val rawX = landmark.x * frameWidth
        val rawY = landmark.y * frameHeight

        // Bounds check: reject coordinates outside frame dimensions
        if (rawX < 0 || rawX > frameWidth || rawY < 0 || rawY > frameHeight) {
            logger?.logPointRejected("out_of_bounds", "rawX=${"%.1f".format(rawX)}, rawY=${"%.1f".format(rawY)}")
            return null
        }

        // Calculate hip center as origin and convert to relative coordinates. When either hip is
        // missing or low quality, the point is rejected, so every point is hip-relative.
        val hipCenter = computeHipCenter(poseObservation) ?: return null
        val relX = rawX - hipCenter.first
        val relY = rawY - hipCenter.second

        // Calculate velocity using hip-relative positions
        val velocity = calculateVelocity(relX, relY, timestamp)

        // Calculate acceleration
        val acceleration = calculateAcceleration(velocity, timestamp)

        // Validate velocity ratio (fails if current velocity is more than 8x last velocity)
        val (passesVelocityCheck, velocityRatio) = validateVelocityRatio(velocity)

        // Validate that this isn't the other wrist that jumped
        val (passesOtherWristCheck, otherWristDistance, otherWristThreshold) = validateNotOtherWrist(rawX, rawY)

        // Reject only if BOTH checks fail
        if (!passesVelocityCheck && !passesOtherWristCheck) {
            logger?.logPointRejected(
                "velocity_and_position",
                "velRatio=${velocityRatio?.let { "%.1f".format(it) } ?: "n/a"}, " +
                "wristDist=${otherWristDistance?.let { "%.1f".format(it) } ?: "n/a"} < " +
                (otherWristThreshold?.let { "%.1f".format(it) } ?: "n/a")
            )
            return null
        }

        // Store this pose observation for next frame's wrist check
        previousPoseObservation = poseObservation

        return MovementPoint(
            x = relX,
            y = relY,
            z = landmark.z,
            rawX = rawX,
            rawY = rawY,
            timestamp = timestamp,
            landmarkType = landmarkType.name,
            frameId = frameId,
            velocity = velocity,
            acceleration = acceleration
        )
    }

    /**
     * Compute hip center (midpoint of left and right hip) in frame-absolute pixel coordinates.
     */
    private fun computeHipCenter(obs: PoseObservation): Pair<Float, Float>? {
        val leftHip = obs.getLandmark(PoseJoint.LEFT_HIP) ?: return null
        val rightHip = obs.getLandmark(PoseJoint.RIGHT_HIP) ?: return null

        if (leftHip.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD || rightHip.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD ||
            leftHip.visibility <= Constants.LANDMARK_VISIBILITY_THRESHOLD || rightHip.visibility <= Constants.LANDMARK_VISIBILITY_THRESHOLD) {
            return null
        }

        // Calculate normalized center, then convert to pixel space
        val centerPxX = (leftHip.x + rightHip.x) / 2f * frameWidth
        val centerPxY = (leftHip.y + rightHip.y) / 2f * frameHeight

        return centerPxX to centerPxY
    }

    private fun calculateVelocity(x: Float, y: Float, timestamp: Double): Float {
        val prev = lastPoint ?: return 0f
        val timeDelta = timestamp - prev.timestamp
        if (timeDelta <= 0) return 0f

        val dx = x - prev.x
        val dy = y - prev.y
        val distance = sqrt(dx * dx + dy * dy)

        // Ignore sub-pixel movement to dampen jitter from pose estimation
        if (distance < 1.0f) return 0f

        // Speed is in hip-relative pixels per timestamp unit; 5 pixels over a delta of 0.5 gives
        // 10. Moves under 1 pixel count as zero.
        return (distance / timeDelta).toFloat()
    }

    /**
     * lastVelocity changes only when a point is accepted, so rejected or missing frames leave it
     * as it was.
     */
    private var lastVelocity = 0f
    private var lastShoulderToHip = 0f
    private var previousPoseObservation: PoseObservation? = null

    // Configuration constants
    private val maxVelocityRatio = 8.0f       // Reject if current velocity is more than 8x the last velocity
    private val otherWristDistanceRatio = 0.5f // Reject if distance to other wrist < 1/2 * (distance of wrist to elbow)
    private val minVelocityForRatioCheck = 100f  // Only check ratio if last velocity was above 100 to avoid jitter false positives

    // Logger for debugging
    var logger: SessionLogger? = null

    /**
     * Calculate acceleration as the change in velocity per unit of time since the last point.
     */
    private fun calculateAcceleration(currentVelocity: Float, timestamp: Double): Float {
        val prev = lastPoint ?: return 0f
        val timeDelta = timestamp - prev.timestamp
        if (timeDelta <= 0) return 0f

        val velocityDelta = currentVelocity - lastVelocity
        // lastVelocity still holds the previous frame's value here because processFrame updates it
        // only after this point is built.
        return (velocityDelta / timeDelta).toFloat()
    }

    /**
     * This repeats the window distance from processFrame and is false until the window is full.
     */
    private fun checkIsMoving(distanceThreshold: Float): Boolean {
        if (window.size < windowSize) return false

        val first = window.first()
        val last = window.last()
        val dx = last.x - first.x
        val dy = last.y - first.y
        val distanceMoved = sqrt(dx * dx + dy * dy)

        return distanceMoved > distanceThreshold
    }

    /**
     * Validate that the current velocity is not more than 8x the last velocity.
     * Returns: Pair(passes, velocityRatio)
     */
    private fun validateVelocityRatio(currentVelocity: Float): Pair<Boolean, Float?> {
        // Only apply check if last velocity was significant enough (>100 to avoid false positives from jitter)
        if (lastVelocity <= minVelocityForRatioCheck || currentVelocity <= lastVelocity) {
            // The ratio is checked only when the previous speed is above 100 and the speed is
            // rising; a previous speed of 150 and a current one of 1300 gives 8.67, which fails.
            return true to null
        }

        val ratio = currentVelocity / lastVelocity
        return if (ratio > maxVelocityRatio) {
            false to ratio
        } else {
            true to ratio
        }
    }

    /**
     * If tracking LEFT or RIGHT wrist, check that it's not too close to the OTHER wrist.
     * If the other wrist is too close, this might be reporting the wrong wrist.
     * Returns true if validation passes or doesn't apply (other tracking modes).
     */
    private fun validateNotOtherWrist(
        currentX: Float,
        currentY: Float
    ): Triple<Boolean, Float?, Float?> {
        // Can't check if we don't have the previous pose observation
        if (previousPoseObservation == null) {
            return Triple(true, null, null)
        }

        // Determine distance threshold based on what we're tracking
        val thresholdDistance: Float
        val otherWristType: PoseJoint
        val otherElbowType: PoseJoint

        when (landmarkType) {
            PoseJoint.LEFT_WRIST -> {
                // Check distance to right wrist, with threshold = 1/2 * (distance from right wrist to right elbow)
                otherWristType = PoseJoint.RIGHT_WRIST
                otherElbowType = PoseJoint.RIGHT_ELBOW
            }
            PoseJoint.RIGHT_WRIST -> {
                // Check distance to left wrist, with threshold = 1/2 * (distance from left wrist to left elbow)
                otherWristType = PoseJoint.LEFT_WRIST
                otherElbowType = PoseJoint.LEFT_ELBOW
            }
            else -> {
                // For other landmarks, skip this check
                return Triple(true, null, null)
            }
        }

        // Get the other wrist position from previous pose observation
        val otherWrist = previousPoseObservation?.getLandmark(otherWristType) ?: return Triple(true, null, null)

        // Get the corresponding elbow from previous pose observation
        val otherElbow = previousPoseObservation?.getLandmark(otherElbowType) ?: return Triple(true, null, null)

        // Only confidence is checked here, not visibility or presence.
        if (otherWrist.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD || otherElbow.confidence <= Constants.LANDMARK_CONFIDENCE_THRESHOLD) {
            return Triple(true, null, null)
        }

        val otherWristX = otherWrist.x * frameWidth
        val otherWristY = otherWrist.y * frameHeight
        val otherElbowX = otherElbow.x * frameWidth
        val otherElbowY = otherElbow.y * frameHeight

        // Calculate distance from other wrist to its corresponding elbow (wrist-elbow distance)
        val wristElbowDx = otherWristX - otherElbowX
        val wristElbowDy = otherWristY - otherElbowY
        val wristElbowDistance = sqrt(wristElbowDx * wristElbowDx + wristElbowDy * wristElbowDy)

        // Set threshold as 1/2 of the wrist-elbow distance
        thresholdDistance = wristElbowDistance * otherWristDistanceRatio

        // Check if current point is too close to the other wrist
        val dx = currentX - otherWristX
        val dy = currentY - otherWristY
        val distanceToOtherWrist = sqrt(dx * dx + dy * dy)

        return if (distanceToOtherWrist < thresholdDistance) {
            Triple(false, distanceToOtherWrist, thresholdDistance)
        } else {
            Triple(true, distanceToOtherWrist, thresholdDistance)
        }
    }
}
