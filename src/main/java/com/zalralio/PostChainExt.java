package com.zalralio;

/**
 * Extension hooks for managing cached and persistent PostChain targets.
 */
public interface PostChainExt {
    /**
     * Client code reaches these hooks through an instanceof check or the tracker reference.
     */
    void zalralio$clearPersistentTargets();
    void zalralio$clearCachedTarget();
    void zalralio$cachePreviousTarget();
    void zalralio$resetPreviousTarget();
}
