package com.valnonix.moonlight.bridge;

import kk.l_2;
import kk.m_2;

/**
 * Completes one call with either success or an error code and message.
 */
public interface MethodResultAdapter {
    void success(@m_2 Object result);

    void error(@l_2 String code, @l_2 String message, @m_2 Object details);
}
