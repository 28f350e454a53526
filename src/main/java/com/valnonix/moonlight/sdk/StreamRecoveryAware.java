/*
 * Declares one recovery call that must return a non-null Result.
 */
package com.valnonix.moonlight.sdk;

import org.jetbrains.annotations.NotNull;

public interface StreamRecoveryAware {
    @NotNull
    Result recoverStream();
}
