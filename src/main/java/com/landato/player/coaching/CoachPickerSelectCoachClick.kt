/*
 * Click handler selecting the given coach by id and name.
 */
package com.landato.player.coaching

internal fun coachPickerSelectCoachClick(
    viewModel: SendClipViewModel,
    coach: SendClipViewModel.CoachInfo,
): () -> Unit = {
    viewModel.selectCoach(coach.id, coach.name)
}
