/*
 * Reply path for one call: success carries an optional value, and error carries a code, a message
 * and optional details.
 */
package com.valnonix.moonlight.bridge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MethodResultAdapter {
    void success(@Nullable Object result);

    void error(@NotNull String code, @NotNull String message, @Nullable Object details);
}
