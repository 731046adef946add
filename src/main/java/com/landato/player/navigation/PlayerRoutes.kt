/*
 * Defines navigation route strings. Destinations that take arguments have a pattern with
 * brace-wrapped placeholders and a builder function that fills them to produce a concrete route.
 * Each builder must keep the same segment layout as its pattern, or the built route will not match
 * it.
 */
package com.landato.player.navigation

object PlayerRoutes {
    // Auth flow
    const val SIGN_IN = "sign_in"
    const val ONBOARDING = "onboarding"

    // Main tab container
    const val TABS = "tabs"

    // Other screens
    const val CAMERA = "camera"
    const val COACH_PROFILE = "coach_profile/{coachId}"
    const val PRACTICE_GUIDANCE = "practice_guidance"
    const val CLIP_PAGER = "clip_pager/{startIndex}"

    // Chat conversation
    const val CONVERSATION = "conversation/{conversationId}/{otherUserId}"

    // Purchase credits
    const val PURCHASE_CREDITS = "purchase_credits/{coachId}"

    // Review flow
    const val REVIEW_SUBMISSION = "review_submission/{coachId}"
    const val FOLLOW_UP_INPUT = "follow_up_input/{conversationId}/{clipId}"

    fun coachProfile(coachId: String) = "coach_profile/$coachId"
    fun purchaseCredits(coachId: String) = "purchase_credits/$coachId"
    /**
     * Argument order matters: conversationId fills the first segment and otherUserId the second,
     * matching CONVERSATION.
     */
    fun conversation(conversationId: String, otherUserId: String): String {
        return "conversation/$conversationId/$otherUserId"
    }
    fun reviewSubmission(coachId: String) = "review_submission/$coachId"
    fun followUpInput(conversationId: String, clipId: String) =
        "follow_up_input/$conversationId/$clipId"
    /**
     * For example, clipPager(3) yields clip_pager/3, which fills {startIndex} in CLIP_PAGER.
     */
    fun clipPager(startIndex: Int) = "clip_pager/$startIndex"
}
