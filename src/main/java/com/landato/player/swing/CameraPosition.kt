package com.landato.player.swing

/** Camera positioning relative to player */
enum class CameraPosition {
    /**
     * Only two sides exist; no frontal or rear placement is represented.
     */
    LEFT,
    RIGHT
}
