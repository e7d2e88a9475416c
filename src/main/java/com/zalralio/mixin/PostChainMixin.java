/*
 * Keeps a post chain's persistent target whose identifier path is "previous" alive after the chain
 * closes by parking it in one static slot. close moves the entry into the slot, and
 * getOrCreatePersistentTarget hands the parked target back instead of creating a new one. At the
 * start of process, the chain is recorded in ActivePostChainTracker and any pending reset is
 * applied. While a target is parked, process also destroys the chain's own "previous" entry, so
 * the next request receives the parked one. The extension methods let outside code clear, reset or
 * park targets.
 */
package com.zalralio.mixin;

import com.zalralio.ActivePostChainTracker;
import com.zalralio.PostChainExt;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PostChain.class)
public abstract class PostChainMixin implements PostChainExt {
    private static final String PREVIOUS_TARGET_PATH = "previous";

    @Shadow
    private Map<Identifier, RenderTarget> persistentTargets;

    /**
     * Static, so every PostChain instance shares this one slot, and whichever chain next requests
     * "previous" receives it. Null means nothing is parked; while set, the slot holds the only
     * reference to that target's buffers.
     */
    private static RenderTarget zalralio$cachedPreviousTarget = null;

    @Override
    public void zalralio$clearPersistentTargets() {
        // Buffers are destroyed before the map is cleared so that no target is dropped while still
        // allocated.
        persistentTargets.values().forEach(RenderTarget::destroyBuffers);
        persistentTargets.clear();
    }

    @Override
    public void zalralio$clearCachedTarget() {
        // The slot is set to null after destroying, so a repeated call does nothing.
        if (zalralio$cachedPreviousTarget != null) {
            zalralio$cachedPreviousTarget.destroyBuffers();
            zalralio$cachedPreviousTarget = null;
        }
    }

    @Override
    public void zalralio$resetPreviousTarget() {
        RenderTarget previous = findPreviousTarget();
        if (previous != null) {
            // Resizes the target to its own current width and height; nothing happens when no
            // "previous" entry exists.
            previous.resize(previous.width, previous.height);
        }
    }

    @Override
    public void zalralio$cachePreviousTarget() {
        Identifier previousId = findPreviousTargetId();
        if (previousId != null) {
            // The older parked target is destroyed first, because overwriting the slot would
            // otherwise lose its reference while its buffers are still allocated.
            zalralio$clearCachedTarget();
            zalralio$cachedPreviousTarget = persistentTargets.remove(previousId);
        }
    }

    private Identifier findPreviousTargetId() {
        for (Map.Entry<Identifier, RenderTarget> entry : persistentTargets.entrySet()) {
            // Only the path is compared, so any namespace matches, and the first match in the
            // map's iteration order wins.
            if (entry.getKey().getPath().equals(PREVIOUS_TARGET_PATH)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private RenderTarget findPreviousTarget() {
        Identifier previousId = findPreviousTargetId();
        return previousId == null ? null : persistentTargets.get(previousId);
    }

    @Inject(method = "process", at = @At("HEAD"))
    private void zalralio$onProcess(RenderTarget mainTarget, GraphicsResourceAllocator allocator, CallbackInfo ci) {
        // Recorded before anything else so the tracker names the most recent chain to process,
        // even when no other step runs.
        ActivePostChainTracker.lastActiveChain = this;

        if (ActivePostChainTracker.pendingPreviousReset) {
            zalralio$resetPreviousTarget();
            // The flag is cleared after the reset, so only the first chain to process once the
            // flag is set performs it.
            ActivePostChainTracker.pendingPreviousReset = false;
        }

        // Without a parked target, the chain keeps its own "previous" target from frame to frame.
        if (zalralio$cachedPreviousTarget != null) {
            // Drop the current previous target so the cached one is handed out when it is requested again
            removePreviousTarget();
        }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void zalralio$onClose(CallbackInfo ci) {
        // Cache the previous target before it's closed
        Identifier previousId = findPreviousTargetId();
        if (previousId != null) {
            // Removing the entry moves ownership to the static cache; an older parked target is
            // released first.
            zalralio$clearCachedTarget();
            zalralio$cachedPreviousTarget = persistentTargets.remove(previousId);
        }
    }

    @Inject(method = "getOrCreatePersistentTarget", at = @At("HEAD"), cancellable = true)
    private void zalralio$onGetOrCreatePersistentTarget(Identifier id, RenderTargetDescriptor descriptor, CallbackInfoReturnable<RenderTarget> ci) {
        // Runs only when something is parked; otherwise the original method creates or looks up
        // the target as usual. The descriptor is not consulted.
        if (id.getPath().equals(PREVIOUS_TARGET_PATH) && zalralio$cachedPreviousTarget != null) {
            // Reuse the cached target instead of creating a new one
            persistentTargets.put(id, zalralio$cachedPreviousTarget);
            // Setting a return value on the cancellable callback skips the original method body,
            // so no new target is allocated.
            ci.setReturnValue(zalralio$cachedPreviousTarget);
            // The slot is emptied after the handoff so that only this chain's map holds the target
            // until close parks it again.
            zalralio$cachedPreviousTarget = null;
        }
    }

    private void removePreviousTarget() {
        Iterator<Map.Entry<Identifier, RenderTarget>> it = persistentTargets.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Identifier, RenderTarget> entry = it.next();
            if (entry.getKey().getPath().equals(PREVIOUS_TARGET_PATH)) {
                // Removal goes through the iterator to avoid ConcurrentModificationException, the
                // buffers are destroyed after removal, and the loop stops at the first match.
                it.remove();
                entry.getValue().destroyBuffers();
                break;
            }
        }
    }
}
