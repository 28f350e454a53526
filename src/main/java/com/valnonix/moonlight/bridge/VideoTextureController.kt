/*
 * Declares creating a video texture, 1280 by 720 unless sizes are given, and releasing it.
 */
package com.valnonix.moonlight.bridge

interface VideoTextureController {
    fun createVideoTexture(
        width: Int = 1_280,
        height: Int = 720,
    ): Long

    fun releaseVideoTexture()
}
