/*
 * Steps of a review submission, held in ReviewSubmissionViewModel's submitState.
 */
package com.landato.player.coaching

enum class SubmitState { EDITING, SUBMITTING, SUBMITTED }
