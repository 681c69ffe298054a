/*
 * Keeps configuration profiles as subfolders of a profiles folder under the config directory and
 * tracks which one is active. initialize runs the startup steps in order: it makes the folder,
 * installs built-in profiles, reads profiles.active from engine.toml, and makes sure that
 * profile's folder exists, falling back to default if it cannot. The active name lives in one
 * static field. setActiveProfile and the startup steps change it, the resolve methods read it, and
 * each change is written back to engine.toml. Every path handed out is checked against the name
 * pattern and by a startsWith test, so it stays inside the profiles folder.
 */
package com.galvoto.core.config.profile;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.ConfigurationEngine;
import com.galvoto.core.config.TomlConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ProfileManager {

    /**
     * Name used whenever the stored or requested profile cannot be used; ProfileService refuses to
     * delete a profile by the same literal.
     */
    private static final String DEFAULT_PROFILE = "default";
    /**
     * Letters, digits, underscore and hyphen only, at least one character; dots and slashes are
     * excluded, so a valid name can never be '..' or contain a path separator.
     */
    private static final Pattern VALID_PROFILE_NAME =
            Pattern.compile("[a-zA-Z0-9_-]+");
    /**
     * Resolved once when the class is initialized, so it follows whatever config directory
     * ConfigurationEngine reports at that moment.
     */
    private static final Path PROFILES_DIRECTORY =
            ConfigurationEngine.getConfigDirectory().resolve("profiles");
    /**
     * Shared state read by every active-profile method; holds default until initialize loads the
     * stored value.
     */
    private static String activeProfileName = DEFAULT_PROFILE;

    private ProfileManager() {
    }

    /**
     * Order matters: the folder must exist before built-in profiles are installed, and the stored
     * name must be loaded before ensureActiveProfileExists can create or replace it.
     */
    public static void initialize() {
        DynamoCore.LOGGER.info("Inicializando sistema de perfiles...");
        createProfilesDirectory();
        BuiltInProfileManager.installBuiltInProfiles();
        loadActiveProfile();
        ensureActiveProfileExists();
        DynamoCore.LOGGER.info("Perfil activo: {}", activeProfileName);
        DynamoCore.LOGGER.info("Sistema de perfiles inicializado correctamente.");
    }

    public static Path getProfilesDirectory() {
        return PROFILES_DIRECTORY;
    }

    public static String getActiveProfileName() {
        return activeProfileName;
    }

    public static Path getActiveProfileDirectory() {
        return getProfileDirectory(activeProfileName);
    }

    /**
     * Validates first, so a null, blank or non-matching name throws IllegalArgumentException
     * before any path is built; for example 'work' gives .../profiles/work, which passes the
     * startsWith check.
     */
    public static Path getProfileDirectory(String profileName) {
        validateProfileName(profileName);

        // Both sides are made absolute and normalized so that a relative config directory and the
        // child path compare component by component.
        Path normalizedProfilesDirectory = PROFILES_DIRECTORY.toAbsolutePath().normalize();
        Path profileDirectory = normalizedProfilesDirectory.resolve(profileName).normalize();

        if (!profileDirectory.startsWith(normalizedProfilesDirectory)) {
            throw new IllegalArgumentException(
                    "La ruta del perfil intenta salir de la carpeta profiles."
            );
        }

        return profileDirectory;
    }

    public static Path resolveActiveProfileFile(String relativeFileName) {
        return resolveProfileFile(activeProfileName, relativeFileName);
    }

    /**
     * Accepts nested names such as 'mods/settings.toml', but '../engine.toml' normalizes to a path
     * beside the profile folder and is rejected by the startsWith test; absolute names were
     * already refused by validateRelativeFileName.
     */
    public static Path resolveProfileFile(String profileName, String relativeFileName) {
        validateProfileName(profileName);
        validateRelativeFileName(relativeFileName);

        Path profileDirectory = getProfileDirectory(profileName).toAbsolutePath().normalize();
        Path resolvedPath = profileDirectory.resolve(relativeFileName).normalize();

        if (!resolvedPath.startsWith(profileDirectory)) {
            throw new IllegalArgumentException("La ruta intenta salir de la carpeta del perfil.");
        }

        return resolvedPath;
    }

    /**
     * Returns true only when the folder did not exist before and both the folder and its metadata
     * were written. An existing profile gives false, although its metadata is still topped up, and
     * an IOException is logged and also gives false.
     */
    public static boolean createProfile(String profileName) {
        validateProfileName(profileName);

        Path profileDirectory = getProfileDirectory(profileName);
        // Checked before createDirectories, which succeeds silently on an existing folder, so this
        // is what tells a new profile from an existing one.
        boolean alreadyExisted = Files.exists(profileDirectory);

        try {
            Files.createDirectories(profileDirectory);
            createProfileMetadata(profileName);

            if (!alreadyExisted) {
                DynamoCore.LOGGER.info("Perfil creado: {}", profileName);
            }
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo crear el perfil: {}", profileName, exception);
            return false;
        }

        return !alreadyExisted;
    }

    /**
     * Existence is tested again instead of trusting createProfile's result, since that result is
     * false both for a failure and for a folder that already exists.
     */
    public static boolean setActiveProfile(String profileName) {
        validateProfileName(profileName);

        if (!profileExists(profileName)) {
            createProfile(profileName);
        }

        if (!profileExists(profileName)) {
            DynamoCore.LOGGER.error("No se pudo activar el perfil: {}", profileName);
            return false;
        }

        // The field changes only once the folder is known to exist, and is then persisted to
        // engine.toml.
        activeProfileName = profileName;
        saveActiveProfile();
        DynamoCore.LOGGER.info("Perfil activado: {}", activeProfileName);
        return true;
    }

    public static boolean profileExists(String profileName) {
        validateProfileName(profileName);
        return Files.isDirectory(getProfileDirectory(profileName));
    }

    public static List<String> listProfiles() {
        // An IOException while listing is logged and yields the names collected so far, possibly
        // an empty list. Only folders whose name is a valid profile name are profiles, so the
        // backup and download folders kept beside them are left out.
        if (Files.notExists(PROFILES_DIRECTORY)) {
            return Collections.emptyList();
        }

        List<String> profiles = new ArrayList<>();

        // Files.list reads one level only, so folders nested inside a profile never appear;
        // case-insensitive sorting gives for example alpha, Beta, gamma.
        try (Stream<Path> stream = Files.list(PROFILES_DIRECTORY)) {
            stream
                    .filter(candidate -> Files.isDirectory(candidate))
                    .map(path -> path.getFileName().toString())
                    .filter(name -> VALID_PROFILE_NAME.matcher(name).matches())
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(profiles::add);
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudieron enumerar los perfiles.", exception);
        }

        return Collections.unmodifiableList(profiles);
    }

    private static void createProfilesDirectory() {
        try {
            Files.createDirectories(PROFILES_DIRECTORY);
            DynamoCore.LOGGER.info("Carpeta de perfiles: {}", PROFILES_DIRECTORY.toAbsolutePath());
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo crear la carpeta de perfiles.", exception);
        }
    }

    /**
     * A stored name that fails validation is replaced by default and written back, so engine.toml
     * holds a valid name on the next start. A valid name is taken even if its folder is missing,
     * which ensureActiveProfileExists deals with next.
     */
    private static void loadActiveProfile() {
        TomlConfiguration engineConfiguration =
                ConfigurationEngine.openToml("engine.toml");
        engineConfiguration.load();

        String configuredProfile = engineConfiguration.getOrDefault(
                "profiles.active",
                DEFAULT_PROFILE
        );

        try {
            validateProfileName(configuredProfile);
            activeProfileName = configuredProfile;
        } catch (IllegalArgumentException exception) {
            DynamoCore.LOGGER.warn("Perfil inválido: {}. Se usará default.", configuredProfile);
            activeProfileName = DEFAULT_PROFILE;
            saveActiveProfile();
        }
    }

    /**
     * Loads engine.toml before setting the single key, so the save starts from the file's current
     * contents.
     */
    private static void saveActiveProfile() {
        TomlConfiguration engineConfiguration =
                ConfigurationEngine.openToml("engine.toml");
        engineConfiguration.load();
        engineConfiguration.set("profiles.active", activeProfileName);
        engineConfiguration.save();
    }

    /**
     * Tries to create the active profile's folder; if it still does not exist, switches to
     * default, creates that folder and stores the new name.
     */
    private static void ensureActiveProfileExists() {
        if (!profileExists(activeProfileName)) {
            createProfile(activeProfileName);
        }

        if (!profileExists(activeProfileName)) {
            DynamoCore.LOGGER.error("No se pudo crear el perfil activo. Se usará default.");
            activeProfileName = DEFAULT_PROFILE;
            createProfile(DEFAULT_PROFILE);
            saveActiveProfile();
        }
    }

    /**
     * Each key is written only when absent, so values already in profile.toml are kept, and the
     * file is saved only if something was added. Calling this on a complete profile writes
     * nothing.
     */
    private static void createProfileMetadata(String profileName) {
        Path metadataPath = resolveProfileFile(profileName, "profile.toml");
        TomlConfiguration metadata = new TomlConfiguration(metadataPath);
        metadata.load();

        boolean changed = false;

        if (!metadata.contains("profile.name")) {
            metadata.set("profile.name", profileName);
            changed = true;
        }

        if (!metadata.contains("profile.displayName")) {
            metadata.set("profile.displayName", createDisplayName(profileName));
            changed = true;
        }

        if (!metadata.contains("profile.description")) {
            metadata.set("profile.description", "Perfil de configuración de Dynamo Core");
            changed = true;
        }

        if (!metadata.contains("profile.version")) {
            metadata.setNumber("profile.version", 1);
            changed = true;
        }

        if (changed) {
            metadata.save();
        }
    }

    /**
     * Turns underscores and hyphens into spaces and upper-cases only the first character:
     * 'my_cool-profile' becomes 'My cool profile'. Callers pass an already validated, non-empty
     * name, so substring(0, 1) cannot fail.
     */
    private static String createDisplayName(String profileName) {
        String normalized = profileName
                .replace('_', ' ')
                .replace('-', ' ');

        return normalized.substring(0, 1).toUpperCase(Locale.ROOT)
                + normalized.substring(1);
    }

    /**
     * Throws IllegalArgumentException for null, blank or non-matching names; the blank test comes
     * first, so null never reaches the matcher.
     */
    private static void validateProfileName(String profileName) {
        if (profileName == null || profileName.isBlank()) {
            throw new IllegalArgumentException("El nombre del perfil no puede estar vacío.");
        }

        if (!VALID_PROFILE_NAME.matcher(profileName).matches()) {
            throw new IllegalArgumentException("Nombre de perfil no válido: " + profileName);
        }
    }

    /**
     * Rejects only null, blank and absolute names; Path.of may also throw InvalidPathException,
     * itself an IllegalArgumentException. Escaping with '..' is caught later by the startsWith
     * check in resolveProfileFile.
     */
    private static void validateRelativeFileName(String relativeFileName) {
        if (relativeFileName == null || relativeFileName.isBlank()) {
            throw new IllegalArgumentException("El nombre del archivo no puede estar vacío.");
        }

        Path relativePath = Path.of(relativeFileName);

        if (relativePath.isAbsolute()) {
            throw new IllegalArgumentException("La ruta debe ser relativa.");
        }
    }
}
