/*
 * Runs the mod inside one shared game and client, driving them with scripted lines such as join,
 * leave, f5, f3+t, shaders on or off, and chat commands. Each test then checks which post effects
 * are applied, what the player's chat shows and what the config file holds. freshWorld runs before
 * each test and resets the config and world first, so every test starts from the same state even
 * though GAME and CLIENT are static. Tests that follow the reset frames send a line with input and
 * then step with ticks to record the applied effect tick by tick, while play is used where only
 * the end state matters. Two tests instead launch separate JVMs in a temporary directory to see
 * what a fresh start reads from the stored config.
 */
package com.zalralio;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mod as the stand-in game starts it, in the game directory target/game.
 */
class ZalraLioClientTest {
    /**
     * One game, and so one client, is shared by every test in the class, which is why freshWorld
     * must restore a known state before each test.
     */
    private static final Main GAME = new Main();
    private static final Minecraft CLIENT = GAME.client;
    /**
     * Resolved against the working directory, as FabricLoader.getConfigDir is, so the test reads
     * and deletes the same file the mod writes.
     */
    private static final Path CONFIG = Path.of("config", "afkz-motion-blur.properties");
    /**
     * Only the mod's own messages carry this; Brigadier's refusals reach chat without it, as the
     * strength test expects.
     */
    private static final String PREFIX = "[AFKZ Motion Blur] ";

    /** A new world with no config file, and the mod on at strength 10. */
    @BeforeEach
    void freshWorld() throws IOException {
        // The folder must exist before the file is deleted and before the later reads; the reload
        // with no file then makes the mod start from its defaults, and leave followed by join
        // starts a new world with them.
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(CONFIG);
        List.of("join", "shaders off", "/afkzmb reload", "leave", "join").forEach(GAME::play);
    }

    /**
     * Strips the mod's prefix from each applied effect path, so the mod's preset shows as v3_10,
     * its reset effect as reset, and no effect as an empty string.
     */
    private static String applied() {
        return CLIENT.gameRenderer.getAppliedPostEffects().stream()
                .map(id -> id.getPath().replace("afkz_motion_blur_", "")).collect(joining(","));
    }

    /**
     * Entry i is what is applied after tick i+1, so the list never includes the state from before
     * the first tick.
     */
    private static List<String> ticks(int count) {
        List<String> frames = new ArrayList<>();
        for (int tick = 0; tick < count; tick++) {
            CLIENT.tick();
            frames.add(applied());
        }
        return frames;
    }

    /**
     * The player's live message list; assertions compare the whole list, so it has to be empty
     * when a test begins.
     */
    private static List<String> chat() {
        return CLIENT.player.messages;
    }

    /**
     * Takes the chain of the first applied effect for the main targets, so it throws on an empty
     * applied list and can only be called while an effect is on.
     */
    private static PostChain chain() {
        return CLIENT.getShaderManager().getPostChain(CLIENT.gameRenderer.getAppliedPostEffects().get(0), LevelTargetBundle.MAIN_TARGETS);
    }

    /**
     * Tests compare this target by identity to tell whether it was carried over to another chain
     * or replaced by a new one.
     */
    private static RenderTarget previous() {
        return chain().getPersistentTargets().get(Identifier.fromNamespaceAndPath("minecraft", "previous"));
    }

    /** Starts the game in a JVM of its own, as the README does, and returns what it prints. */
    private static String start(Path gameDir, String... lines) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Copies only the -javaagent options, so the child runs with the same agents as this JVM
        // but none of its other flags.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName()));
        // Discarding standard error keeps the child from blocking on a full error pipe and keeps
        // its log out of the returned text.
        Process game = new ProcessBuilder(command).directory(gameDir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing the stream after one write lets the child reach the end of its input, and
        // readAllBytes then waits until the child closes its output.
        try (OutputStream in = game.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes());
        }
        return new String(game.getInputStream().readAllBytes());
    }

    @Test
    void startWithoutConfigRunsStrength10AndAnswersTheCommand() throws IOException {
        // The directory is created under the working directory and is left in place afterwards.
        String out = start(Files.createTempDirectory(Path.of(""), "start"), "/afkzmb");
        assertTrue(out.contains("frame 3: zalralio:afkz_motion_blur_v3_10 previous #"), out);
        assertTrue(out.contains("[CHAT] " + PREFIX + "Enabled=true, strength=10/10"), out);
    }

    @Test
    void storedDefaultDecidesHowTheNextStartBegins() throws IOException {
        Path dir = Files.createTempDirectory(Path.of(""), "start");
        start(dir, "/afkzmb default off");
        // Only the status line prints Enabled=, and off prints a different message, so this shows
        // the second launch began disabled from the stored default off.
        assertTrue(start(dir, "/afkzmb", "/afkzmb default on", "/afkzmb off").contains("Enabled=false, strength=10/10"));
        // The previous launch ended with off after storing default on, yet this one begins
        // enabled, so the stored default decides the start and not the last state.
        assertTrue(start(dir, "/afkzmb").contains("Enabled=true, strength=10/10"));
    }

    @Test
    void resetGivesWayToThePresetAndOursComesBackAfterTheCooldown() {
        List<Identifier> requested = CLIENT.gameRenderer.getRequestedPostEffects();
        Identifier other = Identifier.fromNamespaceAndPath("othermod", "glow");
        // Adding to the live requested list puts another mod's effect ahead of the mod's own
        // effect before the world is rejoined.
        requested.add(0, other);
        GAME.play("leave");
        GAME.input("join");
        List<String> frames = ticks(3);
        // Dropping the mod's request gives four ticks with nothing applied, then the mod
        // re-requests it after its two reset frames.
        requested.removeIf(id -> id.getNamespace().equals("zalralio"));
        frames.addAll(ticks(7));
        assertEquals(List.of("reset", "reset", "v3_10", "", "", "", "", "reset", "reset", "v3_10"), frames);
        // The mod's preset is put back after the other mod's entry, and the other entry stays in
        // place.
        assertEquals(List.of(other, Identifier.fromNamespaceAndPath("zalralio", "afkz_motion_blur_v3_10")), requested);
    }

    @Test
    void statusLineShowsStateAndStrength() {
        GAME.play("/afkzmb");
        assertEquals(List.of(PREFIX + "Enabled=true, strength=10/10"), chat());
    }

    @Test
    void offParksThePreviousTargetAndOnOrToggleBringItBack() throws IOException {
        PostChain chain = chain();
        RenderTarget previous = previous();
        GAME.play("/afkzmb off");
        assertEquals("", applied());
        assertTrue(Files.readAllLines(CONFIG).contains("enabled=false"));
        // Turning the effect off also empties the chain's persistent targets; toggle below must
        // then get the same target back undestroyed.
        assertTrue(chain.getPersistentTargets().isEmpty());
        GAME.play("/afkzmb toggle");
        assertSame(previous, previous());
        assertFalse(previous.destroyed);
        GAME.play("/afkzmb on");
        assertTrue(Files.readAllLines(CONFIG).contains("enabled=true"));
        // A second enable while already on still answers, so the list holds two enabled lines.
        assertEquals(List.of(PREFIX + "Motion blur disabled.", PREFIX + "Motion blur enabled.", PREFIX + "Motion blur enabled."), chat());
    }

    @Test
    void strengthSavesAndRunsTheResetWhileOutOfRangeIsRefused() throws IOException {
        GAME.input("/afkzmb strength 3");
        assertEquals(List.of("reset", "reset", "v3_3"), ticks(3));
        // The values 11 and 0 are both refused by the argument's bounds before the command runs,
        // so the strength and the file stay at 3.
        GAME.play("/afkzmb strength 11");
        GAME.play("/afkzmb strength 0");
        assertEquals("v3_3", applied());
        assertTrue(Files.readAllLines(CONFIG).contains("strength=3"));
        assertEquals(List.of(PREFIX + "Strength set to 3/10", "Integer must not be more than 10, found 11",
                "Integer must not be less than 1, found 0"), chat());
    }

    @Test
    void newStrengthDuringAResetRestartsItWithTheNewerPreset() {
        GAME.input("/afkzmb strength 5");
        List<String> frames = ticks(1);
        // When 6 arrives, one reset frame has passed for 5; the next two frames are still reset,
        // so the count restarts and v3_5 never shows.
        GAME.input("/afkzmb strength 6");
        frames.addAll(ticks(4));
        assertEquals(List.of("reset", "reset", "reset", "v3_6", "v3_6"), frames);
    }

    @Test
    void reloadAppliesAHandEditedFile() throws IOException {
        Files.writeString(CONFIG, "strength=2\n");
        GAME.play("/afkzmb reload");
        GAME.play("/afkzmb");
        // v3_2 shows that the reload took the new strength while leaving the effect enabled.
        assertEquals("v3_2", applied());
        assertEquals(List.of(PREFIX + "Reloaded config from disk.", PREFIX + "Enabled=true, strength=2/10"), chat());
    }

    @Test
    void cameraSwitchAndLeavingClearOurEffectAndItComesBack() {
        GAME.input("f5");
        // After f5, two ticks apply nothing, then come the usual two reset frames before the
        // preset returns.
        assertEquals(List.of("", "", "reset", "reset", "v3_10"), ticks(5));
        GAME.play("leave");
        assertEquals("", applied());
        GAME.input("join");
        assertEquals(List.of("reset", "reset", "v3_10"), ticks(3));
    }

    @Test
    void shaderPackStandsUsAsideWithAWarningPerChangeUntilItIsOff() {
        GAME.play("shaders on");
        // While shaders are on, none of the mod's effects are applied, even after /afkzmb on.
        assertEquals("", applied());
        GAME.play("/afkzmb on");
        GAME.play("shaders off");
        assertEquals("v3_10", applied());
        String warning = PREFIX + "Disabled because a shader pipeline mod is loaded.";
        assertEquals(List.of(warning, warning, PREFIX + "Motion blur enabled."), chat());
    }

    @Test
    void previousTargetIsCarriedAcrossChainsAndACameraSwitchDestroysTheCachedOne() {
        RenderTarget previous = previous();
        GAME.play("/afkzmb strength 4");
        GAME.play("f3+t");
        // A strength change and a resource reload both hand the same previous target to the new
        // chain.
        assertSame(previous, previous());
        GAME.input("f3+t");
        // A camera switch destroys the cached target, and a new one takes its place.
        GAME.play("f5");
        assertTrue(previous.destroyed);
        assertNotSame(previous, previous());

        // Closing two chains that each hold a previous keeps one and releases the other.
        RenderTarget old = previous();
        GAME.input("f5");
        ticks(3);
        RenderTarget fresh = previous();
        GAME.play("f3+t");
        // Whichever target the current chain kept, the other one must have been destroyed.
        assertTrue(previous() == old ? fresh.destroyed : old.destroyed);

        PostChain chain = chain();
        RenderTarget current = previous();
        ((PostChainExt) chain).zalralio$clearPersistentTargets();
        assertTrue(current.destroyed);
        assertTrue(chain.getPersistentTargets().isEmpty());
    }

    @Test
    void eachPresetLoadsWithAPreviousTargetAndBlursMoreWithStrength() throws IOException {
        // Starting from 0 means strength 1 only needs a positive factor, and each later strength
        // must blend strictly more while staying below 1.
        double lastFactor = 0;
        for (int strength = 1; strength <= 10; strength++) {
            GAME.play("/afkzmb strength " + strength);
            assertEquals("v3_" + strength, applied());
            assertFalse(previous().destroyed);
            Identifier file = Identifier.fromNamespaceAndPath("zalralio", "post_effect/afkz_motion_blur_v3_" + strength + ".json");
            JsonObject json = new Gson().fromJson(new InputStreamReader(CLIENT.getResourceManager().getResource(file).orElseThrow().open()), JsonObject.class);
            // Reads the first value of MotionBlurConfig in the first pass's uniforms; a preset
            // file without that path throws here.
            double factor = json.getAsJsonArray("passes").get(0).getAsJsonObject().getAsJsonObject("uniforms")
                    .getAsJsonArray("MotionBlurConfig").get(0).getAsJsonObject().get("value").getAsDouble();
            assertTrue(factor > lastFactor && factor < 1, file + " blends " + factor);
            lastFactor = factor;
        }
    }
}
