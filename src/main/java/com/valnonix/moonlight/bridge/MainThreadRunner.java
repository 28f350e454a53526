/*
 * Runs a block on the main thread and returns its value; MoonlightFlutterController routes its
 * texture work through it.
 */
package com.valnonix.moonlight.bridge;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.functions.Function0;

public interface MainThreadRunner {
    <T> T run(@NotNull Function0<? extends T> block);
}
