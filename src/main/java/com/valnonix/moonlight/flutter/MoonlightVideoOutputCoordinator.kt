package com.valnonix.moonlight.flutter

import android.view.Surface

import com.valnonix.moonlight.bridge.HostInputEvent
import com.valnonix.moonlight.bridge.MainThreadRunner
import com.valnonix.moonlight.bridge.MoonlightBridge
import com.valnonix.moonlight.bridge.MoonlightFlutterController
import com.valnonix.moonlight.bridge.VideoOutputKind
import com.valnonix.moonlight.bridge.VideoTextureController
import com.valnonix.moonlight.sdk.InputConfig

/**
 * Joins the video outputs to one bridge: the Flutter texture through the texture controller, and
 * the surfaces of the surface views, each known by its view's token. The view that attached last
 * owns the surface output; only that view's suspend or detach clears it, and only while the bridge
 * still shows SURFACE output.
 */
class MoonlightVideoOutputCoordinator(
    private val bridge: MoonlightBridge,
    private val textureController: MoonlightFlutterController,
    private val mainThreadRunner: MainThreadRunner,
) : VideoTextureController {
    private var activeSurfaceToken: Any? = null

    override fun createVideoTexture(width: Int, height: Int): Long =
        textureController.createVideoTexture(width, height)

    override fun releaseVideoTexture() = textureController.releaseVideoTexture()

    fun attachSurfaceViewOutput(token: Any, surface: Surface, width: Int, height: Int) {
        mainThreadRunner.run {
            activeSurfaceToken = token
            bridge.setManagedVideoSurface(surface, VideoOutputKind.SURFACE)
        }
    }

    fun suspendSurfaceViewOutput(token: Any) = clearSurfaceViewOutput(token)

    fun detachSurfaceViewOutput(token: Any) = clearSurfaceViewOutput(token)

    private fun clearSurfaceViewOutput(token: Any?) {
        mainThreadRunner.run {
            if (activeSurfaceToken === token) {
                activeSurfaceToken = null
                if (bridge.getVideoOutputState().kind == VideoOutputKind.SURFACE) {
                    bridge.setManagedVideoSurface(null, VideoOutputKind.NONE)
                }
            }
        }
    }

    /** The texture first, then any surface view's output. */
    fun releaseAllOutputs() {
        textureController.releaseVideoTexture()
        clearSurfaceViewOutput(activeSurfaceToken)
    }

    fun dispatchInputEvent(event: HostInputEvent): Boolean = bridge.dispatchInputEvent(event).code == 0

    fun currentInputConfig(): InputConfig = bridge.currentInputConfig()
}
