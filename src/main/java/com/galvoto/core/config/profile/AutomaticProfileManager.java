/*
 * Binds the current game environment, either an integrated-server world or a remote server
 * address, to a named profile and applies that profile on request. getCurrentEnvironmentKey builds
 * keys such as "world:<name>" or "server:<address>", normalised. Bindings live in a properties
 * file under the config directory, which is reread on every call and rewritten whole on each
 * change. applyForCurrentEnvironment checks the binding, checks that the profile exists through
 * ProfileManager, makes it active, and asks ConfigProfileService to apply it, reporting the
 * outcome as an ApplyResult. Every method is static and reads the client instance.
 */
package com.galvoto.core.config.profile;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.integration.ConfigProfileService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.fml.loading.FMLPaths;

public final class AutomaticProfileManager {

    /**
     * One value for each way applyForCurrentEnvironment can end.
     */
    public enum Status {
        APPLIED,
        NOT_BOUND,
        NO_ENVIRONMENT,
        MISSING_PROFILE,
        FAILED
    }

    /**
     * environmentKey is null only for NO_ENVIRONMENT; profileName is null for NO_ENVIRONMENT and
     * NOT_BOUND.
     */
    public record ApplyResult(Status status, String environmentKey, String profileName) {

        public static ApplyResult noEnvironment() {
            return new ApplyResult(Status.NO_ENVIRONMENT, null, null);
        }

        public static ApplyResult notBound(String environmentKey) {
            return new ApplyResult(Status.NOT_BOUND, environmentKey, null);
        }

        public static ApplyResult missingProfile(String environmentKey, String profileName) {
            return new ApplyResult(Status.MISSING_PROFILE, environmentKey, profileName);
        }

        public static ApplyResult applied(String environmentKey, String profileName) {
            return new ApplyResult(Status.APPLIED, environmentKey, profileName);
        }

        public static ApplyResult failed(String environmentKey, String profileName) {
            return new ApplyResult(Status.FAILED, environmentKey, profileName);
        }
    }

    /**
     * Resolved once, when the class loads, from the loader's config directory.
     */
    private static final Path BINDINGS_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("dynamocore")
            .resolve("automatic-profiles.properties");

    private AutomaticProfileManager() {
    }

    public static ApplyResult applyForCurrentEnvironment() {
        String environmentKey = getCurrentEnvironmentKey();

        // With no world or server, the bindings file is not read at all.
        if (environmentKey == null) {
            return ApplyResult.noEnvironment();
        }

        Properties bindings = loadBindings();
        String profileName = bindings.getProperty(environmentKey);

        if (profileName == null || profileName.isBlank()) {
            DynamoCore.LOGGER.info("No hay un perfil automático vinculado a {}.", environmentKey);
            return ApplyResult.notBound(environmentKey);
        }

        if (!ProfileManager.profileExists(profileName)) {
            DynamoCore.LOGGER.warn("El perfil automático {} ya no existe.", profileName);
            return ApplyResult.missingProfile(environmentKey, profileName);
        }

        boolean activated = ProfileManager.setActiveProfile(profileName);
        // The profile is applied only if activation succeeded, because && short-circuits; FAILED
        // covers a failure in either step and is not logged here.
        boolean applied = activated && ConfigProfileService.applyActiveProfile();

        if (applied) {
            DynamoCore.LOGGER.info("Perfil automático aplicado: {} para {}.", profileName, environmentKey);
            return ApplyResult.applied(environmentKey, profileName);
        }

        return ApplyResult.failed(environmentKey, profileName);
    }

    public static boolean bindCurrentEnvironment(String profileName) {
        // The profile must already exist; this is checked before the environment, so an unknown
        // name fails without touching the file.
        if (profileName == null || profileName.isBlank() || !ProfileManager.profileExists(profileName)) {
            return false;
        }

        String environmentKey = getCurrentEnvironmentKey();

        if (environmentKey == null) {
            return false;
        }

        Properties bindings = loadBindings();
        // Replaces any earlier binding for the same environment.
        bindings.setProperty(environmentKey, profileName);

        return saveBindings(bindings);
    }

    public static boolean unbindCurrentEnvironment() {
        String environmentKey = getCurrentEnvironmentKey();

        if (environmentKey == null) {
            return false;
        }

        Properties bindings = loadBindings();
        Object removed = bindings.remove(environmentKey);

        // Returns false both when nothing was bound, in which case the file is left untouched, and
        // when saving fails.
        return removed != null && saveBindings(bindings);
    }

    public static String getBoundProfileForCurrentEnvironment() {
        String environmentKey = getCurrentEnvironmentKey();

        if (environmentKey == null) {
            return null;
        }

        return loadBindings().getProperty(environmentKey);
    }

    /**
     * Uses the same precedence as getCurrentEnvironmentKey, world before server, but shows the raw
     * names for display.
     */
    public static String getCurrentEnvironmentDescription() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer integratedServer = minecraft.getSingleplayerServer();

        if (integratedServer != null) {
            return "Mundo: " + integratedServer.getWorldData().getLevelName();
        }

        ServerData serverData = minecraft.getCurrentServer();

        if (serverData != null && serverData.ip != null && !serverData.ip.isBlank()) {
            return "Servidor: " + serverData.ip;
        }

        return "Sin servidor o mundo activo";
    }

    public static String getCurrentEnvironmentKey() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer integratedServer = minecraft.getSingleplayerServer();

        // The integrated server is checked first, so a single-player world is keyed by its level
        // name even when a server entry is also set.
        if (integratedServer != null) {
            String worldName = integratedServer.getWorldData().getLevelName();
            // For example, a world named " My World " gives "world:my_world", and a server "Lobby
            // Host" gives "server:lobby_host".
            return "world:" + normalizeIdentifier(worldName);
        }

        ServerData serverData = minecraft.getCurrentServer();

        if (serverData != null && serverData.ip != null && !serverData.ip.isBlank()) {
            return "server:" + normalizeIdentifier(serverData.ip);
        }

        return null;
    }

    /**
     * Only spaces are replaced, so names that differ only in letter case share one key, while
     * other whitespace inside a name is kept.
     */
    private static String normalizeIdentifier(String value) {
        return value
                .trim()
                .toLowerCase(Locale.ROOT)
                .replace(" ", "_");
    }

    /**
     * A read error is logged and whatever was loaded is returned, possibly nothing, so callers
     * cannot tell it apart from having no bindings.
     */
    private static Properties loadBindings() {
        Properties properties = new Properties();

        if (Files.notExists(BINDINGS_FILE)) {
            return properties;
        }

        try (InputStream inputStream = Files.newInputStream(BINDINGS_FILE)) {
            properties.load(inputStream);
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudieron leer los perfiles automáticos.", exception);
        }

        return properties;
    }

    /**
     * Writes the whole set in one pass, replacing the previous file; true only if both the
     * directory creation and the write succeed.
     */
    private static boolean saveBindings(Properties properties) {
        try {
            Path parent = BINDINGS_FILE.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (OutputStream outputStream = Files.newOutputStream(BINDINGS_FILE)) {
                properties.store(outputStream, "Perfiles automáticos de Dynamo Core");
            }

            return true;
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudieron guardar los perfiles automáticos.", exception);
            return false;
        }
    }
}
