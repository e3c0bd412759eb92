/*
 * Loads PNG decals from a fixed config folder into an in-memory map and serves lookups from that
 * map. Each decal's key is a lowercase id built from its file name. reload scans the folder
 * through loadDirectory, which decodes each file with loadOne, then swaps in the finished map as
 * one unmodifiable snapshot, so readers see either the old set or the new one. localFile and
 * deleteLocal work on disk rather than on the map, matching files by the same id rule and sorted
 * order that loading uses.
 */
package com.fenvedor.decals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.neoforged.fml.loading.FMLPaths;

public final class DecalRepository {
    private static final Path DECAL_DIR = FMLPaths.CONFIGDIR.get().resolve("fenvedor").resolve("decals");
    /**
     * Replaced whole and never mutated: the volatile write in reload publishes a fully built map
     * to readers on other threads. It starts empty, so lookups before the first reload return null
     * or empty lists.
     */
    private static volatile Map<String, Decal> decals = Map.of();

    private DecalRepository() {
    }

    /**
     * Synchronized so two reloads cannot interleave. Unreadable, oversized or duplicate files are
     * logged and dropped without failing the reload, and the returned count covers only the decals
     * kept.
     */
    public static synchronized int reload() {
        decals = Collections.unmodifiableMap(loadDirectory(DECAL_DIR));
        FenveDorDecals.LOGGER.info("Loaded {} Pixel Painter decal(s) from {}", decals.size(), DECAL_DIR);
        return decals.size();
    }

    public static Path decalDir() {
        return DECAL_DIR;
    }

    /**
     * Returns false when no file matches the id or the resolved path falls outside the folder, and
     * otherwise whatever deleteIfExists reports. The loaded map is not touched, so get keeps
     * returning the decal until the next reload.
     */
    public static boolean deleteLocal(String decalId) throws IOException {
        Path file = localFile(decalId);
        if (file == null) {
            return false;
        }

        // Never delete anything that resolves outside the decal folder.
        Path root = DECAL_DIR.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        if (!target.startsWith(root)) {
            return false;
        }

        return Files.deleteIfExists(target);
    }

    /**
     * Scans the folder on every call instead of using the map, so it also finds files added since
     * the last reload, and it creates the folder if it is absent. Files are visited in the same
     * lowercase-name order as loadDirectory, so when two files share an id, this returns the one
     * loading kept. Returns null on a blank id, on no match or on an I/O error.
     */
    public static Path localFile(String decalId) {
        if (decalId == null || decalId.isBlank()) {
            return null;
        }

        // Only case is normalized here, so an argument such as "my logo" will not match the stored
        // id "my_logo".
        String normalizedId = decalId.toLowerCase(Locale.ROOT);
        try {
            Files.createDirectories(DECAL_DIR);
            try (var paths = Files.list(DECAL_DIR)) {
                for (Path path : paths
                        .filter(Files::isRegularFile)
                        .filter(DecalRepository::isPng)
                        .sorted(Comparator.comparing(candidate -> candidate.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .toList()) {
                    if (normalizedId.equals(decalId(path))) {
                        return path;
                    }
                }
            }
        } catch (IOException exception) {
            FenveDorDecals.LOGGER.warn("Failed to inspect Pixel Painter decal folder {}", DECAL_DIR, exception);
        }
        return null;
    }

    public static Decal get(String id) {
        if (id == null) {
            return null;
        }
        // Keys are lowercase, so "Logo" and "logo" find the same decal; an unknown id gives null.
        return decals.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * The map keeps load order, so this is the decal from the first file in lowercase-name order,
     * or null when none are loaded.
     */
    public static Decal first() {
        return decals.values().stream().findFirst().orElse(null);
    }

    /**
     * Returns a fresh mutable list that callers may sort or edit without affecting the shared
     * snapshot.
     */
    public static List<Decal> all() {
        return new ArrayList<>(decals.values());
    }

    public static List<String> ids() {
        return new ArrayList<>(decals.keySet());
    }

    /**
     * Returns a LinkedHashMap in lowercase file-name order and ignores subdirectories and non-.png
     * files. If creating or listing the folder fails, the error is logged and the map comes back
     * empty, because files are only decoded after the full listing succeeds.
     */
    public static Map<String, Decal> loadDirectory(Path directory) {
        Map<String, Decal> loaded = new LinkedHashMap<>();
        try {
            Files.createDirectories(directory);
            try (var paths = Files.list(directory)) {
                // Sorting by lowercase name makes load order, and with it first(), independent of
                // the file system's listing order, except between names that differ only in case.
                List<Path> files = paths
                        .filter(Files::isRegularFile)
                        .filter(DecalRepository::isPng)
                        .sorted(Comparator.comparing(candidate -> candidate.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .toList();
                for (Path file : files) {
                    loadOne(file, loaded);
                }
            }
        } catch (IOException exception) {
            FenveDorDecals.LOGGER.warn("Failed to load Pixel Painter decals from {}", directory, exception);
        }
        return loaded;
    }

    private static void loadOne(Path file, Map<String, Decal> loaded) {
        String id = decalId(file);
        // Two files share an id when their names differ only in case or in replaced characters: "a
        // b.png" and "a_b.png" both give "a_b", and the one earlier in sorted order stays. A file
        // named just ".png" gives a blank id.
        if (id.isBlank() || loaded.containsKey(id)) {
            FenveDorDecals.LOGGER.warn("Skipping duplicate or invalid Pixel Painter decal file {}", file.getFileName());
            return;
        }

        try {
            BufferedImage image = ImageIO.read(file.toFile());
            // ImageIO.read returns null when no installed reader recognizes the data, for example
            // a text file renamed to .png.
            if (image == null) {
                FenveDorDecals.LOGGER.warn("Skipping Pixel Painter decal {}; it is not a readable PNG", file.getFileName());
                return;
            }

            if (image.getWidth() <= 0
                    || image.getHeight() <= 0
                    || image.getWidth() > Decal.MAX_SIZE
                    || image.getHeight() > Decal.MAX_SIZE) {
                FenveDorDecals.LOGGER.warn(
                        "Skipping Pixel Painter decal {}; expected PNG up to {}x{}, got {}x{}",
                        file.getFileName(),
                        Decal.MAX_SIZE,
                        Decal.MAX_SIZE,
                        image.getWidth(),
                        image.getHeight());
                return;
            }

            int width = image.getWidth();
            int height = image.getHeight();
            // Pixels are stored row by row, so pixel (x, y) sits at y * width + x, as getRGB fills
            // them with scansize width; each value is a packed ARGB int in the default sRGB model.
            int[] pixels = new int[width * height];
            image.getRGB(0, 0, width, height, pixels, 0, width);
            loaded.put(id, new Decal(id, width, height, pixels));
        } catch (IOException exception) {
            FenveDorDecals.LOGGER.warn("Skipping unreadable Pixel Painter decal {}", file.getFileName(), exception);
        }
    }

    private static boolean isPng(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png");
    }

    private static String decalId(Path file) {
        String fileName = file.getFileName().toString();
        // Cutting the last four characters relies on isPng having already required a .png suffix
        // in any case. Example: "My Logo.PNG" becomes "my_logo", because every character outside
        // a-z, 0-9, '_', '.' and '-' turns into '_'.
        String base = fileName.substring(0, fileName.length() - ".png".length());
        return base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }
}
