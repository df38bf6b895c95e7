package org.braretec.tunnelyrefab.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import net.minecraft.SharedConstants;

/**
 * Detects the game/modpack configuration to check workspace compatibility.
 */
public class CompatibilityDetector {

    /**
     * A plain value holder. detect() never leaves minecraftVersion null ("Unknown" is the
     * fallback); the other three fields may be null.
     */
    public static class CompatibilityInfo {
        public final String minecraftVersion;    // e.g., "1.20.1", "1.21.3"
        public final String modLoader;           // "fabric", "forge", "neoforge", "quilt", null
        public final String modpackId;           // Unique modpack identifier, null if none detected
        public final String modpackVersion;      // Modpack version, null if none detected

        public CompatibilityInfo(String minecraftVersion, String modLoader, String modpackId, String modpackVersion) {
            this.minecraftVersion = minecraftVersion;
            this.modLoader = modLoader;
            this.modpackId = modpackId;
            this.modpackVersion = modpackVersion;
        }

        @Override
        public String toString() {
            return String.format("MC:%s Loader:%s Modpack:%s/%s",
                    minecraftVersion,
                    modLoader != null ? modLoader : "vanilla",
                    modpackId != null ? modpackId : "none",
                    modpackVersion != null ? modpackVersion : "n/a");
        }

        /**
         * Checks if this configuration is compatible with another.
         * Requires an exact match on MC version and mod loader, and on modpack id
         * and version where both sides have them.
         */
        public boolean isCompatibleWith(CompatibilityInfo other) {
            // Must have same Minecraft version
            if (!this.minecraftVersion.equals(other.minecraftVersion)) {
                return false;
            }

            // Must have same mod loader (or both vanilla)
            String thisLoader = this.modLoader != null ? this.modLoader : "vanilla";
            // A null loader is treated as "vanilla", so null and an explicit "vanilla" compare
            // equal.
            String otherLoader = other.modLoader != null ? other.modLoader : "vanilla";
            if (!thisLoader.equals(otherLoader)) {
                return false;
            }

            // If both are modpacks, must be same modpack
            if (this.modpackId != null && other.modpackId != null) {
                // Ids are compared only when both sides have one, so a side with no detected
                // modpack matches any modpack on the same version and loader.
                if (!this.modpackId.equals(other.modpackId)) {
                    return false;
                }
                // If both versions are known, they must match
                if (this.modpackVersion != null && other.modpackVersion != null) {
                    // A missing version on either side is accepted, e.g. "curse:123"/"1.0" against
                    // "curse:123"/null.
                    if (!this.modpackVersion.equals(other.modpackVersion)) {
                        return false;
                    }
                }
            }

            // Two "Unknown" Minecraft versions count as equal.
            return true;
        }
    }

    /**
     * Detects the current game configuration
     */
    public static CompatibilityInfo detect() {
        String minecraftVersion = detectMinecraftVersion();
        String modLoader = detectModLoader();
        String modpackId = detectModpackId();
        // This must run after detectModpackId, since the id prefix selects which file the version
        // comes from.
        String modpackVersion = detectModpackVersion(modpackId);

        return new CompatibilityInfo(minecraftVersion, modLoader, modpackId, modpackVersion);
    }

    private static String detectMinecraftVersion() {
        try {
            // Try to get from SharedConstants
            String version = SharedConstants.getCurrentVersion().getName();
            if (version != null && !version.isEmpty()) {
                return version;
            }
        } catch (Exception e) {
            System.err.println("[Tunnely] Failed to detect Minecraft version: " + e.getMessage());
        }

        return "Unknown";
    }

    private static String detectModLoader() {
        // Try NeoForge (Forge fork)
        try {
            Class.forName("net.neoforged.neoforge.common.NeoForge");
            return "neoforge";
        } catch (ClassNotFoundException ignored) {}

        // Try Fabric
        try {
            // Fabric is probed before Quilt, so an install that also has Fabric's loader API on the
            // classpath reports "fabric" before Quilt is tried.
            Class.forName("net.fabricmc.loader.api.FabricLoader");
            return "fabric";
        } catch (ClassNotFoundException ignored) {}

        // Try Forge
        try {
            Class.forName("net.minecraftforge.fml.common.Mod");
            return "forge";
        } catch (ClassNotFoundException ignored) {}

        // Try Quilt (Fabric fork)
        try {
            Class.forName("org.quiltmc.loader.api.QuiltLoader");
            return "quilt";
        } catch (ClassNotFoundException ignored) {}

        return null; // Vanilla or unknown
    }

    private static String detectModpackId() {
        // Try CurseForge manifest.json
        Optional<String> curseForgeId = detectCurseForgeModpack();
        if (curseForgeId.isPresent()) {
            return curseForgeId.get();
        }

        // Try Modrinth modpack
        Optional<String> modrinthId = detectModrinthModpack();
        if (modrinthId.isPresent()) {
            return modrinthId.get();
        }

        // Try custom modpack identifier file
        Optional<String> customId = detectCustomModpack();
        if (customId.isPresent()) {
            return customId.get();
        }

        return null; // Not a modpack or can't detect
    }

    private static String detectModpackVersion(String modpackId) {
        if (modpackId == null) {
            return null;
        }

        // Read the version from the same source the id came from
        if (modpackId.startsWith("curse:")) {
            return detectCurseForgeVersion();
        }
        if (modpackId.startsWith("modrinth:")) {
            return detectModrinthVersion();
        }
        // Any other id, including one from the custom file, reads the custom file. A custom id
        // that itself starts with "curse:" or "modrinth:" reads its version from that manifest
        // instead.
        return detectCustomModpackVersion();
    }

    /**
     * Detects CurseForge modpack from manifest.json
     */
    private static Optional<String> detectCurseForgeModpack() {
        try {
            // A relative path, resolved against the process working directory.
            Path manifestPath = Paths.get("manifest.json");
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();

                // CurseForge modpacks have a "projectID" field
                if (manifest.has("projectID")) {
                    // A non-numeric projectID throws, and the catch below returns empty without
                    // trying the name fallback.
                    int projectId = manifest.get("projectID").getAsInt();
                    return Optional.of("curse:" + projectId);
                }

                // Alternative: use name
                if (manifest.has("name")) {
                    String name = manifest.get("name").getAsString();
                    // Characters outside letters, digits, "_" and "-" are dropped: "My Pack!"
                    // becomes "curse:MyPack", and a name made only of such characters yields
                    // "curse:".
                    return Optional.of("curse:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Unreadable or not a valid manifest
        }

        return Optional.empty();
    }

    private static String detectCurseForgeVersion() {
        try {
            // The manifest is read and parsed again here. A missing file, bad JSON or an absent
            // "version" all give null.
            Path manifestPath = Paths.get("manifest.json");
            if (Files.exists(manifestPath)) {
                String content = Files.readString(manifestPath);
                JsonObject manifest = JsonParser.parseString(content).getAsJsonObject();

                if (manifest.has("version")) {
                    return manifest.get("version").getAsString();
                }
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Detects Modrinth modpack from modrinth.index.json
     */
    private static Optional<String> detectModrinthModpack() {
        try {
            Path modrinthPath = Paths.get("modrinth.index.json");
            if (Files.exists(modrinthPath)) {
                String content = Files.readString(modrinthPath);
                JsonObject index = JsonParser.parseString(content).getAsJsonObject();

                if (index.has("name")) {
                    String name = index.get("name").getAsString();
                    return Optional.of("modrinth:" + name.replaceAll("[^a-zA-Z0-9_-]", ""));
                }
            }
        } catch (Exception e) {
            // Unreadable or not a valid index
        }

        return Optional.empty();
    }

    private static String detectModrinthVersion() {
        try {
            Path modrinthPath = Paths.get("modrinth.index.json");
            if (Files.exists(modrinthPath)) {
                String content = Files.readString(modrinthPath);
                JsonObject index = JsonParser.parseString(content).getAsJsonObject();

                if (index.has("versionId")) {
                    return index.get("versionId").getAsString();
                }
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Detects custom modpack from tunnelyrefab-modpack.json in the working directory
     */
    private static Optional<String> detectCustomModpack() {
        try {
            // Optional file that defines the modpack id
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (Files.exists(customPath)) {
                String content = Files.readString(customPath);
                JsonObject custom = JsonParser.parseString(content).getAsJsonObject();

                if (custom.has("id")) {
                    // Used verbatim, with no source prefix.
                    return Optional.of(custom.get("id").getAsString());
                }
            }
        } catch (Exception e) {
            // Unreadable or not valid JSON
        }

        return Optional.empty();
    }

    private static String detectCustomModpackVersion() {
        try {
            Path customPath = Paths.get("tunnelyrefab-modpack.json");
            if (Files.exists(customPath)) {
                String content = Files.readString(customPath);
                JsonObject custom = JsonParser.parseString(content).getAsJsonObject();

                if (custom.has("version")) {
                    return custom.get("version").getAsString();
                }
            }
        } catch (Exception ignored) {}

        return null;
    }
}
