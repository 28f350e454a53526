/*
 * Contract for the object that owns a streaming session. It covers choosing the video output
 * surface, calling methods by name with an argument map, stopping and resetting the stream, input
 * configuration and input events, performance stats, and teardown.
 */
package com.valnonix.moonlight.bridge;

import android.view.Surface;

import com.valnonix.moonlight.sdk.InputConfig;
import com.valnonix.moonlight.sdk.Result;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BridgeApi {
    void setVideoSurface(@Nullable Surface surface);

    /**
     * MoonlightFlutterController passes SURFACE_PRODUCER here, then reads the kind back through
     * getVideoOutputState to decide whether to detach or park.
     */
    void setManagedVideoSurface(@Nullable Surface surface, @NotNull VideoOutputKind kind);

    @NotNull
    VideoOutputState getVideoOutputState();

    void releaseSurface();

    @NotNull
    Result execute(@NotNull String method, @NotNull Map<String, ? extends Object> arguments);

    @NotNull
    Result stopStream();

    @NotNull
    Result forceResetBridge();

    @NotNull
    InputConfig getInputConfig();

    void setInputConfig(@NotNull InputConfig config);

    @NotNull
    Result dispatchInputEvent(@NotNull HostInputEvent event);

    @NotNull
    Result getPerformanceStats();

    @NotNull
    Result release();
}
