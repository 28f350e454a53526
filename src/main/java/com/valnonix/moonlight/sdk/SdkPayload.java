package com.valnonix.moonlight.sdk;

/** Marker interface for SDK payloads. */
public interface SdkPayload {}
