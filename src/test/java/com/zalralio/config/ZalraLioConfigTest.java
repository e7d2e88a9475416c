/*
 * Checks how the config reads properties text into enabled, defaultEnabled and strength: truth
 * words in any case, strength clamped to 1 to 10, and fallbacks when a value or the whole file
 * can't be read. load takes the default strength and default enabled state as arguments.
 */
package com.zalralio.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ZalraLioConfigTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZalraLioConfigTest.class);
    private static final Path FILE = Path.of("config-test", "afkz-motion-blur.properties");

    private static ZalraLioConfig load(String text) throws IOException {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, text);
        return ZalraLioConfig.load(FILE, 10, true, LOGGER);
    }

    @Test
    void truthWordsInAnyCaseAndStrengthClampedTo1To10() throws IOException {
        assertEquals(new ZalraLioConfig(true, false, 10), load("enabled=YES\ndefaultEnabled=Off\nstrength=25"));
        assertEquals(new ZalraLioConfig(true, true, 1), load("enabled=on\ndefaultEnabled=1\nstrength=0"));
        // enabled=2 reads as false rather than falling back, and the spaces around 7 are trimmed.
        assertEquals(new ZalraLioConfig(false, true, 7), load("enabled=2\ndefaultEnabled=True\nstrength= 7 "));
    }

    @Test
    void unreadableValuesFallBackAndDefaultEnabledStandsInForAMissingEnabled() throws IOException {
        assertEquals(new ZalraLioConfig(false, false, 10), load("defaultEnabled=no\nstrength=abc"));
        // A blank enabled takes defaultEnabled, and a blank strength takes the default strength
        // argument.
        assertEquals(new ZalraLioConfig(true, true, 10), load("enabled= \nstrength="));
        assertEquals(new ZalraLioConfig(true, true, 10), ZalraLioConfig.load(Path.of("none.properties"), 10, true, LOGGER));
        // A directory at the path falls back to the same defaults, here strength 4 from the
        // argument.
        assertEquals(new ZalraLioConfig(true, true, 4), ZalraLioConfig.load(FILE.getParent(), 4, true, LOGGER));
    }

    @Test
    void saveWritesWhatLoadReadsBackWithStrengthClamped() throws IOException {
        Path file = Files.createTempDirectory(Path.of(""), "save").resolve("config/afkz.properties");
        new ZalraLioConfig(false, true, 15).save(file, LOGGER);
        // Strength 15 is written as 10, so reading with default 3 still gives 10; the save also
        // created the missing config folder.
        assertEquals(new ZalraLioConfig(false, true, 10), ZalraLioConfig.load(file, 3, true, LOGGER));
    }
}
