/*
 * Reads one server option, allow_client_decals, from a properties file under the config directory.
 * reload creates the directory and, when the file is absent, writes a default file. The value sits
 * in a volatile field that allowClientDecals() returns, and that field is false until reload first
 * runs.
 */
package com.fenvedor.decals;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

public final class DecalConfig {
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("fenvedor")
            .resolve("decals-server.properties");

    /**
     * volatile lets any thread see the latest reload without locking, while the synchronized
     * reload keeps reloads from running at the same time.
     */
    private static volatile boolean allowClientDecals;

    private DecalConfig() {}

    public static synchronized void reload() {
        Properties properties = new Properties();
        // The default is set before loading, so a file without the key, or a failed read, still
        // yields false.
        properties.setProperty("allow_client_decals", "false");
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                    properties.load(reader);
                }
            } else {
                try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                    // A newly created file holds only the default, allow_client_decals=false.
                    properties.store(writer, "Pixel Painter Decals server options");
                }
            }
        } catch (IOException e) {
            FenveDorDecals.LOGGER.warn("Failed to load Pixel Painter Decals config from {}", CONFIG_PATH, e);
        }
        // parseBoolean yields true only for "true" in any letter case, so a value like "yes" or
        // "1" counts as false.
        allowClientDecals = Boolean.parseBoolean(properties.getProperty("allow_client_decals", "false"));
    }

    public static boolean allowClientDecals() {
        return allowClientDecals;
    }

    public static Path configPath() {
        return CONFIG_PATH;
    }
}
