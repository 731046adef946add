/*
 * Lists three payment screen states; no transitions between them are defined here.
 */
package com.landato.player.coaching

enum class PaymentScreenState {
    SELECTING,
    PAID,
    CONFIRMED
}
