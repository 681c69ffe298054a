/*
 * Serves as the mod's entry point: its constructor logs a startup banner, hooks payload
 * registration onto the mod event bus to run when that event fires, then initializes the core and
 * the integration registry and logs every registered adapter by display name and id.
 */
package com.galvoto.core;

import com.galvoto.core.core.Bootstrap;
import com.galvoto.core.integration.ModRegistry;
import com.galvoto.core.network.NetworkBootstrap;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(DynamoCore.MOD_ID)
public class DynamoCore {

    public static final String MOD_ID = "dynamocore";
    public static final Logger LOGGER = LogUtils.getLogger();

    public DynamoCore(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("=====================================");
        LOGGER.info("             DYNAMO CORE");
        LOGGER.info("             Version 1.0.0");
        LOGGER.info("=====================================");

        // Registrar sistemas de red y payloads
        modEventBus.addListener(NetworkBootstrap::registerPayloads);

        // Inicializar el núcleo y los adaptadores de integración
        Bootstrap.initialize();
        ModRegistry.initialize();

        // The adapter listing runs after ModRegistry.initialize, so the count and names reflect
        // what that initialization registered.
        LOGGER.info("Adaptadores registrados: {}", ModRegistry.getAdapters().size());
        ModRegistry.getAdapters().forEach(adapter -> 
            LOGGER.info(" - {} ({})", adapter.getDisplayName(), adapter.getId()));
    }
}
