package com.valnonix.moonlight.bridge;

import java.util.Map;

import kk.l_2;
import kk.m_2;

/**
 * Method name plus arguments; arguments may be null.
 */
public interface MethodCallAdapter {
    @l_2
    String getMethod();

    @m_2
    Map<String, Object> getArguments();
}
