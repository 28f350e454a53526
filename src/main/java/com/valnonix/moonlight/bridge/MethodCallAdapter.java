/*
 * An incoming call, made of a method name and an argument map that may be null.
 */
package com.valnonix.moonlight.bridge;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MethodCallAdapter {
    @NotNull
    String getMethod();

    @Nullable
    Map<String, Object> getArguments();
}
