package com.valnonix.moonlight.bridge;

import android.view.Surface;

import com.valnonix.moonlight.sdk.InputConfig;
import com.valnonix.moonlight.sdk.Result;

import java.util.Map;

import kk.l_2;
import kk.m_2;

/**
 * Streaming bridge for video output, method dispatch, input config, input events, stats and
 * teardown.
 */
public interface BridgeApi {
    void setVideoSurface(@m_2 Surface surface);

    /**
     * The kind tags who owns the surface; null with NONE detaches.
     */
    void setManagedVideoSurface(@m_2 Surface surface, @l_2 VideoOutputKind kind);

    @l_2
    VideoOutputState getVideoOutputState();

    void releaseSurface();

    @l_2
    Result execute(@l_2 String method, @l_2 Map<String, ? extends Object> arguments);

    @l_2
    Result stopStream();

    @l_2
    Result forceResetBridge();

    @l_2
    InputConfig getInputConfig();

    void setInputConfig(@l_2 InputConfig config);

    @l_2
    Result dispatchInputEvent(@l_2 HostInputEvent event);

    @l_2
    Result getPerformanceStats();

    @l_2
    Result release();
}
