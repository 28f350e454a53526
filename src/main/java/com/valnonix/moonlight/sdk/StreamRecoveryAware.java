package com.valnonix.moonlight.sdk;

import kk.l_2;

/**
 * recoverStream reports its outcome through the returned Result.
 */
public interface StreamRecoveryAware {
    @l_2
    Result recoverStream();
}
