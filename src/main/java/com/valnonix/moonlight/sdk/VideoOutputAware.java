package com.valnonix.moonlight.sdk;

import kk.m_2;

/**
 * Implementations receive the target for video output through setVideoOutputTarget.
 */
public interface VideoOutputAware {
    void setVideoOutputTarget(@m_2 VideoOutputTarget videoOutputTarget);
}
