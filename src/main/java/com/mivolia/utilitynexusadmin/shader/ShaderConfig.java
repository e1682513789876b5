/*
 * Static wrapper over UNAConfig for the two shader settings: the active pack name, stored under
 * "shader.activePack", and the auto-scan flag, stored under "shader.autoScan"; load has an empty
 * body.
 */
package com.mivolia.utilitynexusadmin.shader;

import com.mivolia.utilitynexusadmin.config.UNAConfig;

public class ShaderConfig {

    public static void load() {}

    public static String getActivePackName() {
        return UNAConfig.shaderActivePack();
    }

    public static void setActivePackName(String name) {
        UNAConfig.set("shader.activePack", name);
    }

    public static boolean isAutoScanEnabled() {
        return UNAConfig.shaderAutoScan();
    }

    public static void setAutoScanEnabled(boolean enabled) {
        UNAConfig.set("shader.autoScan", enabled);
    }
}
