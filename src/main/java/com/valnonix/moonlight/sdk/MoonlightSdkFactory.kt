/*
 * Builds a MoonlightSdk, taking an optional SdkListener that defaults to null.
 */
package com.valnonix.moonlight.sdk

interface MoonlightSdkFactory {
    fun create(listener: SdkListener? = null): MoonlightSdk
}
