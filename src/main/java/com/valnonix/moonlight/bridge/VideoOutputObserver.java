package com.valnonix.moonlight.bridge;

import kk.l_2;

import md.m0_2;

public interface VideoOutputObserver {
    void onVideoOutputStateChanged(@l_2 VideoOutputState state);

    final class DefaultImpls {
        /**
         * By default the new state leads to no action.
         */
        public static void onVideoOutputStateChanged(@l_2 VideoOutputObserver this_, @l_2 VideoOutputState state) {
            m0_2.p(state, "state");
        }
    }
}
