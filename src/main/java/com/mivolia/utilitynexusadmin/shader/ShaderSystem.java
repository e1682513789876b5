/*
 * Client-side singleton that owns the single ShaderPackManager, whose constructor creates and
 * scans the shaderpacks folder when this class is initialized. init restores the active pack saved
 * in ShaderConfig by name. The static event handler adds the manager to the listener list of every
 * resource reload.
 */
package com.mivolia.utilitynexusadmin.shader;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "utility_nexus_admin", value = Dist.CLIENT)
public class ShaderSystem {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Created eagerly, so the manager is built, and its folder scanned, as soon as this class is
     * first used.
     */
    private static final ShaderSystem INSTANCE = new ShaderSystem();

    private final ShaderPackManager packManager;
    private boolean registered = false;

    private ShaderSystem() {
        this.packManager = new ShaderPackManager();
    }

    public static ShaderSystem getInstance() {
        return INSTANCE;
    }

    public ShaderPackManager getPackManager() {
        return packManager;
    }

    public void init(FMLClientSetupEvent event) {
        ShaderConfig.load();
        String activePack = ShaderConfig.getActivePackName();
        // An empty name means no pack was saved; a name that matches no scanned pack leaves no
        // pack active.
        if (!activePack.isEmpty()) {
            packManager.setActivePackByName(activePack);
        }
        LOGGER.info("ShaderSystem initialized");
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Each server resource reload fires the event with a fresh listener list, so the manager
        // is added every time; only the first registration is logged.
        event.addListener(INSTANCE.packManager);
        // The flag only controls logging; the listener is still added on every event.
        if (!INSTANCE.registered) {
            INSTANCE.registered = true;
            LOGGER.info("ShaderPackManager registered as reload listener");
        }
    }
}
