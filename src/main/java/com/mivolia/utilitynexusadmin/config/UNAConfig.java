package com.mivolia.utilitynexusadmin.config;

import com.electronwill.nightconfig.core.file.FileConfig;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's settings, kept in utility_nexus_admin.toml in the game's config folder. Keys are
 * dotted paths, so "shader.activePack" is activePack under [shader].
 */
public class UNAConfig {
    private static FileConfig config;

    /**
     * Opened and read on first use. Every set is written to the file at once.
     */
    private static FileConfig config() {
        if (config == null) {
            config = FileConfig.builder(FMLPaths.CONFIGDIR.get().resolve("utility_nexus_admin.toml"))
                .sync()
                .autosave()
                .build();
            config.load();
        }
        return config;
    }

    /**
     * An empty name means no pack is chosen.
     */
    public static String shaderActivePack() {
        return config().getOrElse("shader.activePack", "");
    }

    public static boolean shaderAutoScan() {
        return config().getOrElse("shader.autoScan", true);
    }

    public static void set(String key, Object value) {
        config().set(key, value);
    }
}
