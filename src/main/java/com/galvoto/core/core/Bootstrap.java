/*
 * Starts the core modules. Configuration is always initialized first. Client-only setup runs only
 * when the game is on the physical client, and log lines mark the start and the finish.
 */
package com.galvoto.core.core;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.client.ClientBootstrap;
import com.galvoto.core.config.ConfigurationEngine;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Punto de entrada de Dynamo Core.
 */
public final class Bootstrap {
    private Bootstrap() {}

    public static void initialize() {
        DynamoCore.LOGGER.info("Inicializando los módulos de Dynamo Core...");

        ConfigurationEngine.initialize();

        if (FMLEnvironment.dist == Dist.CLIENT) {
            DynamoCore.LOGGER.info("Entorno CLIENTE detectado.");
            ClientBootstrap.initialize();
        }

        DynamoCore.LOGGER.info("Bootstrap cargado correctamente.");
    }
}
