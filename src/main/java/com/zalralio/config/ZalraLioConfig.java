/*
 * Holds three settings as an immutable record: an enabled flag, a default for that flag, and a
 * strength that load, withStrength and save clamp to 1..10. load builds defaults from the caller's
 * arguments and returns them unchanged when the file is absent or unreadable. Otherwise it parses
 * each key on its own, so one bad value falls back alone. The with methods return modified copies,
 * and save writes all three keys to a properties file, logging instead of throwing on I/O failure.
 */
package com.zalralio.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;

public record ZalraLioConfig(boolean enabled, boolean defaultEnabled, int strength) {
    private static final int MIN_STRENGTH = 1;
    private static final int MAX_STRENGTH = 10;

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_DEFAULT_ENABLED = "defaultEnabled";
    private static final String KEY_STRENGTH = "strength";

    /**
     * Any other non-blank value, such as "false", "no" or a typo like "ture", parses as false
     * rather than falling back.
     */
    private static final Set<String> TRUE_VALUES = Set.of("true", "yes", "on", "1");

    /**
     * Both flags take the same argument, and strength is used as given, without clamping.
     */
    public static ZalraLioConfig defaults(int defaultStrength, boolean defaultEnabled) {
        return new ZalraLioConfig(defaultEnabled, defaultEnabled, defaultStrength);
    }

    public static ZalraLioConfig load(Path configPath, int defaultStrength, boolean defaultEnabled, Logger logger) {
        ZalraLioConfig defaults = defaults(defaultStrength, defaultEnabled);
        if (!Files.exists(configPath)) {
            return defaults;
        }

        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(configPath)) {
            properties.load(inputStream);
        } catch (IOException exception) {
            logger.warn("Failed to load config from {}. Using defaults.", configPath, exception);
            return defaults;
        }

        // Parsed before enabled because enabled falls back to this parsed value: a file holding
        // only defaultEnabled=yes yields enabled=true as well.
        boolean parsedDefaultEnabled = parseBoolean(properties.getProperty(KEY_DEFAULT_ENABLED),
                defaultEnabled);
        // A missing or non-numeric value uses defaultStrength, and the result is then clamped:
        // "25" gives 10, "0" gives 1.
        int parsedStrength = clampStrength(parseInt(properties.getProperty(KEY_STRENGTH), defaultStrength));
        boolean parsedEnabled = parseBoolean(properties.getProperty(KEY_ENABLED), parsedDefaultEnabled);

        return new ZalraLioConfig(parsedEnabled, parsedDefaultEnabled, parsedStrength);
    }

    public ZalraLioConfig withEnabled(boolean enabled) {
        return new ZalraLioConfig(enabled, this.defaultEnabled, this.strength);
    }

    public ZalraLioConfig withDefaultEnabled(boolean defaultEnabled) {
        return new ZalraLioConfig(this.enabled, defaultEnabled, this.strength);
    }

    public ZalraLioConfig withStrength(int strength) {
        // Only strength has a range to enforce, so only this copy method clamps.
        return new ZalraLioConfig(this.enabled, this.defaultEnabled, clampStrength(strength));
    }

    public void save(Path configPath, Logger logger) {
        Properties properties = new Properties();
        properties.setProperty(KEY_ENABLED, Boolean.toString(enabled));
        properties.setProperty(KEY_DEFAULT_ENABLED, Boolean.toString(defaultEnabled));
        // Clamped again because the record constructor and defaults accept any int.
        properties.setProperty(KEY_STRENGTH, Integer.toString(clampStrength(strength)));

        try {
            // Parent directories are created first so that writing into a folder that does not
            // exist yet can succeed.
            Files.createDirectories(configPath.getParent());
            try (OutputStream outputStream = Files.newOutputStream(configPath)) {
                properties.store(outputStream, "AFKZ Motion Blur settings");
            }
        } catch (IOException exception) {
            logger.warn("Failed to write config to {}", configPath, exception);
        }
    }

    private static int parseInt(String value, int fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        try {
            // Trimming lets " 5 " parse, and an out-of-range value such as "99999999999" throws
            // NumberFormatException and so returns the fallback.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static boolean parseBoolean(String value, boolean fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        // Lowercasing with Locale.ROOT makes "ON" match "on" whatever the JVM's default locale is.
        return TRUE_VALUES.contains(value.trim().toLowerCase(Locale.ROOT));
    }

    private static int clampStrength(int strength) {
        // For example, 0 becomes 1, 15 becomes 10 and 7 stays 7.
        return Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, strength));
    }
}
