package com.zalralio;

/**
 * Tracks the last active PostChain instance from our mod.
 */
public final class ActivePostChainTracker {
    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private ActivePostChainTracker() {
    }

    /**
     * Reference to the most recently active AFKZ motion blur PostChain.
     * Cleared once its previous target has been cached.
     */
    public static PostChainExt lastActiveChain = null;
    
    public static boolean pendingPreviousReset = false;
}
