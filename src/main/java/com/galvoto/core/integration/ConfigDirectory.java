package com.galvoto.core.integration;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Punto central para resolver rutas dentro de la carpeta config/ de Minecraft.
 */
public final class ConfigDirectory {

    /**
     * The path is captured once when the class initializes and is not re-read afterwards.
     */
    private static final Path CONFIG_DIRECTORY = FMLPaths.CONFIGDIR.get();

    private ConfigDirectory() {}

    public static Path get() {
        return CONFIG_DIRECTORY;
    }

    /**
     * The file name is resolved as given, so a relative path with ".." can point outside config.
     */
    public static Path resolve(String fileName) {
        return CONFIG_DIRECTORY.resolve(fileName);
    }
}
