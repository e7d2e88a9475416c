/*
 * Keeps an AFKZ motion blur post effect in the game renderer's requested post-effect queue, and
 * re-checks it at the end of every client tick. Each tick checks that a world and player exist,
 * reacts to world and camera changes, and evaluates compatibility (user toggle, an active Iris
 * shader pack, a missing preset resource). A small state machine then swaps effects. In IDLE it
 * compares the desired preset with the applied one and schedules a reset. RUNNING shows the reset
 * effect for a few ticks before the preset, and COOLDOWN pauses checks. Client commands change the
 * shared static config, save it and schedule resets. Before an effect is switched or removed, the
 * tracked chain in ActivePostChainTracker is asked to cache its previous target.
 */
package com.zalralio;

import com.zalralio.config.ZalraLioConfig;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZalraLioClient implements ClientModInitializer {
    public static final String MOD_ID = "zalralio";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final String COMMAND_NAME = "afkzmb";
    private static final String STATUS_PREFIX = "[AFKZ Motion Blur] ";

    /**
     * Bounds of the strength argument accepted by the strength command; each value picks one
     * preset id.
     */
    private static final int MIN_STRENGTH = 1;
    private static final int MAX_STRENGTH = 10;
    private static final int DEFAULT_STRENGTH = 10;
    /**
     * Used for both phases. The reset effect is applied on two ticks, and COOLDOWN then lasts
     * three ticks because it counts 2, 1 and then 0 before returning to IDLE.
     */
    private static final int RESET_TICKS = 2;

    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("afkz-motion-blur.properties");
    private static final net.minecraft.resources.Identifier RESET_EFFECT_ID =
            net.minecraft.resources.Identifier.fromNamespaceAndPath(MOD_ID, "afkz_motion_blur_reset");

    /**
     * Replaced in onInitializeClient; this value only covers the time before the file is loaded.
     */
    private static ZalraLioConfig config = ZalraLioConfig.defaults(DEFAULT_STRENGTH, true);
    /**
     * Set when config changes in memory; flushConfig writes only while it is true.
     */
    private static boolean configDirty = false;

    private enum ResetState { IDLE, RUNNING, COOLDOWN }

    private static ResetState resetState = ResetState.IDLE;
    /**
     * Preset to apply once RUNNING finishes its reset ticks; cleared after it is applied or on
     * disconnect.
     */
    private static net.minecraft.resources.Identifier pendingEffectAfterReset;
    private static int resetTicksRemaining;
    private static int cooldownTicksRemaining;

    /**
     * The first flag lets the effect be applied; the second makes updateCompatibilityStatus post
     * chatMessage in chat. Only the three failure states set that flag.
     */
    private enum CompatibilityStatus {
        STARTING(false, false, "starting", ""),
        CLIENT_NOT_READY(false, false, "waiting for client", ""),
        DISABLED_BY_USER(false, false, "disabled", ""),
        READY(true, false, "ready", ""),
        EXTERNAL_SHADER_PIPELINE(false, true, "external shader pipeline active", "Disabled because a shader pipeline mod is loaded."),
        MISSING_EFFECT_RESOURCE(false, true, "preset resource missing", "Disabled because the selected AFKZ post-effect resource is missing."),
        APPLY_FAILED(false, true, "post-processing failed", "Disabled because Minecraft rejected the AFKZ post effect.");

        private final boolean allowsApplication;
        private final boolean warnInChat;
        private final String description;
        private final String chatMessage;

        CompatibilityStatus(boolean allowsApplication, boolean warnInChat, String description, String chatMessage) {
            this.allowsApplication = allowsApplication;
            this.warnInChat = warnInChat;
            this.description = description;
            this.chatMessage = chatMessage;
        }

        boolean allowsApplication() { return allowsApplication; }
        boolean shouldWarnInChat() { return warnInChat; }
        String chatMessage() { return chatMessage; }
    }

    /**
     * Lets a status be announced only when it changes, unless the announcement is forced.
     */
    private static CompatibilityStatus lastCompatibilityStatus = CompatibilityStatus.STARTING;

    /**
     * Compared by reference each tick to detect joining or switching worlds; null while
     * disconnected.
     */
    private static net.minecraft.client.multiplayer.ClientLevel lastWorld;
    private static net.minecraft.client.CameraType lastCameraType;

    private static net.minecraft.client.multiplayer.ClientLevel getClientWorld(Minecraft client) {
        return client.level;
    }

    private static final LazyIrisChecker IRIS_CHECKER = new LazyIrisChecker();
    
    /**
     * Caches a successful preset lookup. Every path that can change the preset or the resources
     * clears it.
     */
    private static boolean resourceCheckPassed = false;

    /** Get current AFKZ post effect ID - scans applied effects for our mod id */
    private static net.minecraft.resources.Identifier getCurrentPostEffect(Minecraft client) {
        // Reads the applied list rather than the requested queue the mod edits, and returns the
        // first id in the mod's namespace, or null if there is none.
        for (var id : client.gameRenderer.getAppliedPostEffects()) {
            if (MOD_ID.equals(id.getNamespace())) {
                return id;
            }
        }
        return null;
    }

    /** Clear post effect by removing our AFKZ entries from the requested queue */
    private static void doClearPostEffect(Minecraft client) {
        client.gameRenderer.getRequestedPostEffects().removeIf(id -> MOD_ID.equals(id.getNamespace()));
    }

    /** Apply a post effect by modifying the requested queue directly */
    private static void applyEffectId(Minecraft client, net.minecraft.resources.Identifier effectId) {
        // Any AFKZ entry, reset or preset, is removed first, so at most one of the mod's ids stays
        // queued; ids from other namespaces are kept.
        java.util.List<net.minecraft.resources.Identifier> requested = client.gameRenderer.getRequestedPostEffects();
        requested.removeIf(id -> MOD_ID.equals(id.getNamespace()));
        if (!requested.contains(effectId)) {
            requested.add(effectId);
        }
    }

    @Override
    public void onInitializeClient() {
        // Enabled is then taken from the stored default, so a runtime on/off saved by a command
        // does not survive a restart.
        config = ZalraLioConfig.load(CONFIG_PATH, DEFAULT_STRENGTH, true, LOGGER);
        // The stored default decides whether the mod starts on.
        config = config.withEnabled(config.defaultEnabled());
        configDirty = false;

        registerCommands();
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(Minecraft client) {
        // Nothing can be queried before the renderer exists.
        if (client == null || client.gameRenderer == null) {
            return;
        }

        // Out of a world, all reset and tracking state is dropped so the next join starts from
        // IDLE.
        if (getClientWorld(client) == null || client.player == null) {
            resetStateOnDisconnect(client);
            return;
        }

        // Runs before handleCameraChange so lastCameraType is set on the first tick in a world and
        // the effect is not cleared right after joining.
        if (getClientWorld(client) != lastWorld) {
            onWorldChange(client);
        }

        handleCameraChange(client);

        // Not forced, so a warning reaches chat only when the status changes.
        CompatibilityStatus status = evaluateCompatibility(client);
        updateCompatibilityStatus(client, status, false);

        if (!config.enabled()) {
            // If mod is disabled, only clear if our effect is active
            clearOurPostProcessor(client);
            return;
        }

        // Clear our effect if the compatibility check failed
        if (!status.allowsApplication()) {
            clearOurPostProcessor(client);
            return;
        }

        // RUNNING is only advanced while enabled and compatible; otherwise it stays paused in that
        // state.
        if (resetState == ResetState.RUNNING) {
            runResetSequence(client);
        } else {
            if (resetState == ResetState.COOLDOWN) {
                if (cooldownTicksRemaining > 0) {
                    cooldownTicksRemaining--;
                } else {
                    resetState = ResetState.IDLE;
                }
                // The tick that switches to IDLE also returns, so the next comparison happens on a
                // later tick.
                return; // Don't do any checks during cooldown
            }

            if (resetState == ResetState.IDLE) {
                net.minecraft.resources.Identifier desiredEffect = effectIdForConfig();
                net.minecraft.resources.Identifier currentEffect = getCurrentPostEffect(client);

                // When currentEffect is null or is the reset id, it differs from the preset, which
                // starts a new reset.
                if (!desiredEffect.equals(currentEffect)) {
                    scheduleReset(desiredEffect);
                }
            }
        }
    }

    /**
     * Compares the camera type with the previous tick's; on a change, the effect is dropped and
     * the resource check redone.
     */
    private static void handleCameraChange(Minecraft client) {
        net.minecraft.client.CameraType currentCameraType = client.options.getCameraType();
        if (currentCameraType == lastCameraType) {
            return;
        }

        lastCameraType = currentCameraType;
        resourceCheckPassed = false; // Recheck resources on camera change
        
        // Clear cached targets before removing the effect
        if (ActivePostChainTracker.lastActiveChain != null) {
            // The reference stays set here, so a later stealPreviousTarget can still use this
            // chain.
            ActivePostChainTracker.lastActiveChain.zalralio$clearCachedTarget();
        }
        // Remove our effect; the tick loop re-adds it
        doClearPostEffect(client);
    }

    /**
     * Also runs on the first tick after joining, since lastWorld is null after a disconnect.
     */
    private static void onWorldChange(Minecraft client) {
        lastWorld = getClientWorld(client);
        lastCameraType = client.options.getCameraType();

        if (config.enabled()) {
            scheduleReset(effectIdForConfig());
        }
        resourceCheckPassed = false; // Recheck resources on world change
    }

    /**
     * Fields are cleared before clearOurPostProcessor, which still removes the mod's effect when
     * one is applied.
     */
    private static void resetStateOnDisconnect(Minecraft client) {
        lastWorld = null;
        lastCameraType = null;
        resetState = ResetState.IDLE;
        pendingEffectAfterReset = null;
        resetTicksRemaining = 0;
        cooldownTicksRemaining = 0;
        resourceCheckPassed = false;

        clearOurPostProcessor(client);
    }

    /**
     * With resetTicksRemaining at 2: the first two calls apply RESET_EFFECT_ID and count down to
     * 0, and the third applies the pending preset and enters COOLDOWN.
     */
    private static void runResetSequence(Minecraft client) {
        if (resetTicksRemaining > 0) {
            applyCurrentState(client, RESET_EFFECT_ID);
            resetTicksRemaining--;
            return;
        }

        if (pendingEffectAfterReset != null) {
            applyCurrentState(client, pendingEffectAfterReset);
            pendingEffectAfterReset = null;
            resetState = ResetState.COOLDOWN;
            cooldownTicksRemaining = RESET_TICKS;
        } else {
            // Reached only when no preset is pending, for example if RUNNING was set without one.
            resetState = ResetState.IDLE;
        }
    }

    /**
     * A later call overwrites the pending preset and restarts the count, so only the newest
     * request is applied.
     */
    private static void scheduleReset(net.minecraft.resources.Identifier desiredEffect) {
        pendingEffectAfterReset = desiredEffect;
        resetTicksRemaining = RESET_TICKS;
        resetState = ResetState.RUNNING;
    }

    /**
     * Registers the afkzmb tree. The bare command reports state; on, off, toggle, strength,
     * default and reload change or reread the config.
     */
    private static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal(COMMAND_NAME)
                        .executes(ctx -> {
                            Minecraft client = ctx.getSource().getClient();
                            sendMessage(client, "Enabled=" + config.enabled() + ", strength=" + config.strength() + "/" + MAX_STRENGTH);
                            return 1;
                        })
                        .then(ClientCommands.literal("on")
                                .executes(ctx -> setEnabled(ctx.getSource().getClient(), true)))
                        .then(ClientCommands.literal("off")
                                .executes(ctx -> setEnabled(ctx.getSource().getClient(), false)))
                        .then(ClientCommands.literal("toggle")
                                .executes(ctx -> setEnabled(ctx.getSource().getClient(), !config.enabled())))
                        .then(ClientCommands.literal("strength")
                                .then(ClientCommands.argument("value", IntegerArgumentType.integer(MIN_STRENGTH, MAX_STRENGTH))
                                        .executes(ctx -> {
                                            int value = IntegerArgumentType.getInteger(ctx, "value");
                                            // The argument parser has already limited value to
                                            // 1..10, so effectIdForConfig always forms a preset id
                                            // within that range.
                                            config = config.withStrength(value);
                                            configDirty = true;
                                            flushConfig();
                                            resourceCheckPassed = false;
                                            // Scheduled even while disabled; the tick loop only
                                            // runs it once the mod is enabled and compatible.
                                            scheduleReset(effectIdForConfig());
                                            sendMessage(ctx.getSource().getClient(), "Strength set to " + config.strength() + "/" + MAX_STRENGTH);
                                            return 1;
                                        })))
                        .then(ClientCommands.literal("default")
                                .then(ClientCommands.literal("on")
                                        .executes(ctx -> setDefaultEnabled(ctx.getSource().getClient(), true)))
                                .then(ClientCommands.literal("off")
                                        .executes(ctx -> setDefaultEnabled(ctx.getSource().getClient(), false))))
                        .then(ClientCommands.literal("reload")
                                .executes(ctx -> {
                                    // Unlike startup, enabled here comes from the file as stored,
                                    // not from the default flag.
                                    config = ZalraLioConfig.load(CONFIG_PATH, DEFAULT_STRENGTH, true, LOGGER);
                                    configDirty = false;
                                    resourceCheckPassed = false;
                                    scheduleReset(effectIdForConfig());
                                    sendMessage(ctx.getSource().getClient(), "Reloaded config from disk.");
                                    return 1;
                                }))));
    }

    /**
     * Writes the new flag to disk at once, then applies or clears it in the same call instead of
     * waiting for the next tick.
     */
    private static int setEnabled(Minecraft client, boolean enabled) {
        config = config.withEnabled(enabled);
        configDirty = true;
        flushConfig();

        resourceCheckPassed = false; // Recheck resources when toggling
        if (enabled) {
            scheduleReset(effectIdForConfig());
        }

        // announceStatus is true, so a failing status is repeated in chat even if it has not
        // changed.
        applyOrFallback(client, true);
        sendMessage(client, enabled ? "Motion blur enabled." : "Motion blur disabled.");
        return 1;
    }

    /**
     * Only the stored default changes; the current enabled state stays as it is until the next
     * startup.
     */
    private static int setDefaultEnabled(Minecraft client, boolean enabled) {
        config = config.withDefaultEnabled(enabled);
        configDirty = true;
        flushConfig();
        sendMessage(client, "Default-on behavior is now " + (enabled ? "enabled" : "disabled") + ". Will apply on next restart.");
        return 1;
    }

    private static void applyOrFallback(Minecraft client, boolean announceStatus) {
        CompatibilityStatus status = evaluateCompatibility(client);
        updateCompatibilityStatus(client, status, announceStatus);

        if (config.enabled() && status.allowsApplication()) {
            // Once a reset is scheduled, the state machine applies the preset, so applying it here
            // would skip the reset effect.
            if (resetState != ResetState.IDLE) {
                return; // Reset sequence will handle the application
            }
            applyCurrentState(client, effectIdForConfig());
            return;
        }

        clearOurPostProcessor(client);
    }

    /**
     * Checks run in order, and the first failure wins. Disabled beats the Iris check, and the Iris
     * check beats the resource lookup.
     */
    private static CompatibilityStatus evaluateCompatibility(Minecraft client) {
        if (client == null || client.gameRenderer == null) {
            return CompatibilityStatus.CLIENT_NOT_READY;
        }

        if (!config.enabled()) {
            return CompatibilityStatus.DISABLED_BY_USER;
        }

        // isModLoaded is checked first, so the reflective lookup is never attempted when Iris is
        // absent.
        if (FabricLoader.getInstance().isModLoaded("iris") && IRIS_CHECKER.isShaderPackInUse()) {
            return CompatibilityStatus.EXTERNAL_SHADER_PIPELINE;
        }

        if (!resourceCheckPassed) {
            // Only the configured preset is checked, not the reset effect. For example, strength 7
            // looks up zalralio:post_effect/afkz_motion_blur_v3_7.json.
            net.minecraft.resources.Identifier desiredEffect = effectIdForConfig();
            net.minecraft.resources.Identifier effectResource = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                    MOD_ID,
                    "post_effect/" + desiredEffect.getPath() + ".json");

            try {
                // An empty Optional means no resource pack provides the file; success is cached
                // until something resets the flag.
                if (client.getResourceManager().getResource(effectResource).isEmpty()) {
                    return CompatibilityStatus.MISSING_EFFECT_RESOURCE;
                }
                resourceCheckPassed = true;
            } catch (RuntimeException e) {
                LOGGER.debug("Failed to check resource {}", effectResource, e);
                return CompatibilityStatus.MISSING_EFFECT_RESOURCE;
            }
        }

        return CompatibilityStatus.READY;
    }

    private static void updateCompatibilityStatus(Minecraft client, CompatibilityStatus newStatus, boolean forceAnnounce) {
        // A forced call gets past the equality check, but it still posts only for statuses that
        // warn in chat.
        if (!forceAnnounce && newStatus == lastCompatibilityStatus) {
            return;
        }

        if (newStatus.shouldWarnInChat()) {
            sendMessage(client, newStatus.chatMessage());
        }

        lastCompatibilityStatus = newStatus;
    }

    /**
     * Any runtime failure while switching is reported, forced to chat as APPLY_FAILED, and
     * followed by removing the mod's effect.
     */
    private static void applyCurrentState(Minecraft client, net.minecraft.resources.Identifier effectId) {
        try {
            net.minecraft.resources.Identifier activeEffect = getCurrentPostEffect(client);
            // Only a different AFKZ effect, such as the reset effect, triggers caching; reapplying
            // the same id just keeps it queued.
            if (activeEffect != null && !effectId.equals(activeEffect)) {
                // Cache the previous target before switching to another effect
                stealPreviousTarget();
                doClearPostEffect(client);
            }
            applyEffectId(client, effectId);
        } catch (RuntimeException exception) {
            LOGGER.warn("Failed to apply AFKZ motion blur preset {}", effectId, exception);
            updateCompatibilityStatus(client, CompatibilityStatus.APPLY_FAILED, true);
            clearOurPostProcessor(client);
        }
    }

    /**
     * Order matters: the previous target is cached first, then persistent targets are cleared,
     * then the id leaves the queue. Each step fails on its own without stopping the next.
     */
    private static void clearOurPostProcessor(Minecraft client) {
        if (client == null || client.gameRenderer == null) {
            return;
        }

        net.minecraft.resources.Identifier activeProcessor = getCurrentPostEffect(client);
        // getCurrentPostEffect already filters by namespace, so in practice this returns only when
        // no AFKZ effect is applied.
        if (activeProcessor == null || !MOD_ID.equals(activeProcessor.getNamespace())) {
            return; // Our effect is not active, nothing to clear.
        }

        // Cache the previous target before clearing the effect.
        stealPreviousTarget();

        // Clear persistent targets before removing the post chain
        try {
            clearPersistentTargets(client, activeProcessor);
        } catch (RuntimeException e) {
            LOGGER.debug("Failed to clear persistent targets for {}", activeProcessor, e);
        }

        try {
            doClearPostEffect(client);
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to clear AFKZ motion blur post processor cleanly.", exception);
        }
    }

    /**
     * The tracker is emptied after caching, so a chain is asked at most once until the tracker is
     * set again.
     */
    private static void stealPreviousTarget() {
        if (ActivePostChainTracker.lastActiveChain != null) {
            ActivePostChainTracker.lastActiveChain.zalralio$cachePreviousTarget();
            ActivePostChainTracker.lastActiveChain = null; // Clear reference
        }
    }

    private static void clearPersistentTargets(Minecraft client, net.minecraft.resources.Identifier effectId) {
        try {
            var shaderManager = client.getShaderManager();
            // Looks up the chain the shader manager keeps for this id with the main targets; it is
            // cleared only if it implements PostChainExt.
            var postChain = shaderManager.getPostChain(effectId, net.minecraft.client.renderer.LevelTargetBundle.MAIN_TARGETS);
            if (postChain instanceof PostChainExt ext) {
                ext.zalralio$clearPersistentTargets();
            }
        } catch (Exception e) {
            // Best-effort cleanup
            LOGGER.debug("Failed to clear persistent targets for {}", effectId, e);
        }
    }

    /**
     * The resulting id has no post_effect/ prefix or .json suffix; evaluateCompatibility adds both
     * when it checks the resource.
     */
    private static net.minecraft.resources.Identifier effectIdForConfig() {
        // Strength selects the preset id, for example 3 gives
        // zalralio:afkz_motion_blur_v3_3.
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(MOD_ID, "afkz_motion_blur_v3_" + config.strength());
    }

    /**
     * A failing save is left to ZalraLioConfig.save and its logger, and the dirty flag is reset
     * either way.
     */
    private static void flushConfig() {
        if (configDirty) {
            config.save(CONFIG_PATH, LOGGER);
            configDirty = false;
        }
    }

    /**
     * Messages are dropped silently when no player exists, such as from the title screen.
     */
    private static void sendMessage(Minecraft client, String message) {
        if (client != null && client.player != null) {
            client.player.sendSystemMessage(Component.literal(STATUS_PREFIX + message));
        }
    }

    /**
     * Lazy Iris integration checker that resolves the Iris API via reflection
     * and caches the lookup.
     */
    private static final class LazyIrisChecker {
        private static final class IrisReflection {
            final Class<?> irisApiClass;
            final Object irisApiInstance;
            final java.lang.reflect.Method isShaderPackInUseMethod;

            IrisReflection(Class<?> irisApiClass, Object irisApiInstance,
                    java.lang.reflect.Method isShaderPackInUseMethod) {
                this.irisApiClass = irisApiClass;
                this.irisApiInstance = irisApiInstance;
                this.isShaderPackInUseMethod = isShaderPackInUseMethod;
            }
        }

        /**
         * Empty until the first successful lookup, which is then reused for every query.
         */
        private volatile Optional<IrisReflection> irisReflection = Optional.empty();
        /**
         * Starts true so the first call tries the lookup; once set to false, Iris is reported as
         * inactive for the rest of the session.
         */
        private volatile boolean irisAvailable = true; // Will be set to false on first failure

        /**
         * A failed lookup disables checking for good, but a failed invoke returns false for that
         * call only and is tried again next time.
         */
        boolean isShaderPackInUse() {
            if (!irisAvailable) {
                return false;
            }

            // Lazy initialization of reflection on first call
            if (irisReflection.isEmpty()) {
                irisReflection = initializeIrisReflections();
                if (irisReflection.isEmpty()) {
                    irisAvailable = false;
                    return false;
                }
            }

            // Query shader pack state
            try {
                return (Boolean) irisReflection.get().isShaderPackInUseMethod.invoke(
                        irisReflection.get().irisApiInstance);
            } catch (ReflectiveOperationException e) {
                LOGGER.debug("Unable to query Iris shader pack state", e);
                return false;
            }
        }

        private Optional<IrisReflection> initializeIrisReflections() {
            try {
                Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                // getInstance is static, so it is invoked with a null receiver; the result is the
                // object isShaderPackInUse is later called on.
                Object irisApiInstance = irisApiClass.getMethod("getInstance").invoke(null);
                java.lang.reflect.Method isShaderPackInUseMethod = irisApiClass.getMethod("isShaderPackInUse");
                return Optional.of(new IrisReflection(irisApiClass, irisApiInstance, isShaderPackInUseMethod));
            } catch (ReflectiveOperationException e) {
                LOGGER.debug("Iris not available: {}", e.getMessage());
                return Optional.empty();
            }
        }
    }
}
