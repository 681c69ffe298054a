/*
 * Base for mod adapters whose settings are files in the game's config folder. Installation is
 * checked against the loaded mod list using the adapter's id, and file names resolve inside the
 * config folder. Load, save, reset and the option list default to doing nothing, and reload calls
 * load.
 */
package com.galvoto.core.integration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public abstract class AbstractFileModAdapter implements DynamoModAdapter {

    @Override
    public boolean isInstalled() {
        return ModRegistry.isLoaded(getId());
    }

    @Override
    public Path resolveConfigurationFile(String fileName) {
        return ConfigDirectory.resolve(fileName);
    }

    public boolean configurationExists(String fileName) {
        return Files.exists(resolveConfigurationFile(fileName));
    }

    public boolean hasAllConfigurationFiles() {
        for (String configurationFile : getConfigurationFiles()) {
            // Stops at the first missing file, and an empty file list gives true.
            if (!configurationExists(configurationFile)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void load() {
    }

    @Override
    public void save() {
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public void reset() {
    }

    @Override
    public List<?> getOptions() {
        return List.of();
    }
}
