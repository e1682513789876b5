package com.mivolia.utilitynexusadmin;

import com.mivolia.utilitynexusadmin.shader.ShaderSystem;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * The mod's entry class, constructed by the loader with the mod event bus.
 */
@Mod("utility_nexus_admin")
public class UtilityNexusAdmin {
    private static final Logger LOGGER = LogUtils.getLogger();

    public UtilityNexusAdmin(IEventBus modEventBus) {
        // ShaderSystem is only named inside the listener, so its client classes load at client
        // setup, which a dedicated server never fires.
        modEventBus.addListener(FMLClientSetupEvent.class, event -> ShaderSystem.getInstance().init(event));
        LOGGER.info("Utility Nexus Admin constructed");
    }
}
