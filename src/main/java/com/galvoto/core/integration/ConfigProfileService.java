/*
 * Moves mod configuration files between the game's config folder and a mods folder inside the
 * active profile, keeping the same relative layout on both sides. Saving copies one config file
 * into the profile, and applying copies every profile file back into config. Previewing walks the
 * profile files and reports what applying would change: per key for TOML, JSON and property-style
 * files, and per file otherwise. Paths are made absolute and normalized before comparison, and a
 * mapped path that would land outside its root is rejected or skipped.
 */
package com.galvoto.core.integration;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.Configuration;
import com.galvoto.core.config.JsonConfiguration;
import com.galvoto.core.config.PropertyConfiguration;
import com.galvoto.core.config.TomlConfiguration;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.config.profile.ProfilePreview;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Maneja el flujo entre la carpeta config de Minecraft y la carpeta mods de cada perfil.
 */
public final class ConfigProfileService {

    private static final String MODS_DIRECTORY_NAME = "mods";

    private ConfigProfileService() {
    }

    /**
     * Obtiene la carpeta mods que pertenece al perfil seleccionado.
     */
    public static Path getProfileModsDirectory() {
        // This is resolved on each call from the current active profile, so switching profiles
        // changes every later save, preview and apply.
        return ProfileManager.getActiveProfileDirectory()
                .resolve(MODS_DIRECTORY_NAME)
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Convierte un archivo de config en la ruta espejo dentro del perfil.
     */
    public static Path getProfileCopyPath(Path sourceFile) {
        if (sourceFile == null) {
            throw new IllegalArgumentException("El archivo de origen no puede ser null.");
        }

        // Both paths are absolute and normalized so that startsWith and relativize work on the
        // same form. For example, config /game/config and source /game/config/jade/plugins.json
        // give the relative path jade/plugins.json and the target
        // <profile>/mods/jade/plugins.json.
        Path configDirectory = getConfigDirectory();
        Path normalizedSource = sourceFile.toAbsolutePath().normalize();

        if (!normalizedSource.startsWith(configDirectory)) {
            throw new IllegalArgumentException("El archivo no pertenece a la carpeta config.");
        }

        Path relativePath = configDirectory.relativize(normalizedSource);
        Path profileModsDirectory = getProfileModsDirectory();
        Path targetFile = profileModsDirectory.resolve(relativePath).normalize();

        // Ensures the mirrored path stays inside the profile's mods folder.
        if (!targetFile.startsWith(profileModsDirectory)) {
            throw new IllegalArgumentException("La ruta intenta salir de la carpeta mods del perfil.");
        }

        return targetFile;
    }

    /**
     * Guarda una copia del archivo indicado dentro del perfil activo.
     */
    public static boolean saveToActiveProfile(Path sourceFile) {
        // Missing paths and directories are rejected up front, logged as a warning and reported as
        // false.
        if (sourceFile == null || Files.notExists(sourceFile) || !Files.isRegularFile(sourceFile)) {
            DynamoCore.LOGGER.warn("No se puede guardar en el perfil porque el archivo no existe: {}", sourceFile);
            return false;
        }

        final Path targetFile;
        try {
            targetFile = getProfileCopyPath(sourceFile);
        } catch (IllegalArgumentException exception) {
            DynamoCore.LOGGER.error("Ruta de configuración no válida.", exception);
            return false;
        }

        // Overwrites any earlier copy of the same file in the profile.
        return copyFile(sourceFile, targetFile);
    }

    /**
     * Compara el perfil guardado contra los archivos que actualmente viven en config.
     */
    public static ProfilePreview previewActiveProfile() {
        Path profileModsDirectory = getProfileModsDirectory();
        List<ProfilePreview.Change> changes = new ArrayList<>();

        // A profile that has never saved anything gives an empty preview rather than an error.
        if (Files.notExists(profileModsDirectory)) {
            return new ProfilePreview(ProfileManager.getActiveProfileName(), changes);
        }

        Path configDirectory = getConfigDirectory();

        try (Stream<Path> stream = Files.walk(profileModsDirectory)) {
            // Only regular files are compared, at any depth, so directories produce no entries.
            for (Path profileFile : stream.filter(Files::isRegularFile).toList()) {
                Path relativePath = profileModsDirectory.relativize(profileFile);
                Path currentFile = configDirectory.resolve(relativePath).normalize();

                // A profile file whose mapped path would leave config is silently left out of the
                // preview, matching the skip in applyActiveProfile.
                if (!currentFile.startsWith(configDirectory)) {
                    continue;
                }

                // A file with no counterpart in config would be created by applying, so it is
                // reported once with no key.
                if (Files.notExists(currentFile)) {
                    changes.add(new ProfilePreview.Change(
                            relativePath,
                            null,
                            "(no existe)",
                            "(archivo nuevo)",
                            ProfilePreview.ChangeType.FILE_CREATED
                    ));
                    continue;
                }

                // Key-level differences take priority, and when any are found the byte check is
                // skipped for that file.
                List<ProfilePreview.Change> valueChanges = compareConfigurationValues(relativePath, currentFile, profileFile);
                if (!valueChanges.isEmpty()) {
                    changes.addAll(valueChanges);
                    continue;
                }

                // Reached when the format is unsupported or every key matches. Files.mismatch
                // returns -1 only for byte-identical files, so differences in formatting or
                // comments still show as a whole-file replacement.
                if (Files.mismatch(currentFile, profileFile) != -1L) {
                    changes.add(new ProfilePreview.Change(
                            relativePath,
                            null,
                            "(archivo actual)",
                            "(archivo del perfil)",
                            ProfilePreview.ChangeType.FILE_REPLACED
                    ));
                }
            }
        } catch (IOException exception) {
            // On an I/O failure, the changes collected before it are still returned.
            DynamoCore.LOGGER.error("No se pudo generar la vista previa del perfil.", exception);
        }

        return new ProfilePreview(ProfileManager.getActiveProfileName(), changes);
    }

    /**
     * Copia todos los archivos del perfil activo hacia la carpeta config.
     */
    public static boolean applyActiveProfile() {
        Path profileModsDirectory = getProfileModsDirectory();

        // Returns false without touching config when the profile has no saved mods folder.
        if (Files.notExists(profileModsDirectory)) {
            DynamoCore.LOGGER.warn(
                    "El perfil {} todavía no tiene configuraciones de mods.",
                    ProfileManager.getActiveProfileName()
            );
            return false;
        }

        Path configDirectory = getConfigDirectory();
        int copiedFiles = 0;

        try (Stream<Path> stream = Files.walk(profileModsDirectory)) {
            for (Path sourceFile : stream.filter(Files::isRegularFile).toList()) {
                Path relativePath = profileModsDirectory.relativize(sourceFile);
                Path targetFile = configDirectory.resolve(relativePath).normalize();

                // Uses the same containment rule as the preview, but logs the skipped path.
                if (!targetFile.startsWith(configDirectory)) {
                    DynamoCore.LOGGER.warn("Se ignoró una ruta insegura del perfil: {}", sourceFile);
                    continue;
                }

                // A single failed copy is logged by copyFile and does not stop the remaining
                // files.
                if (copyFile(sourceFile, targetFile)) {
                    copiedFiles += 1;
                }
            }
        } catch (IOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudieron aplicar las configuraciones del perfil {}.",
                    ProfileManager.getActiveProfileName(),
                    exception
            );
            // Files copied before the walk failed stay in config even though the result is false.
            return false;
        }

        DynamoCore.LOGGER.info(
                "Perfil {} aplicado. Archivos copiados: {}",
                ProfileManager.getActiveProfileName(),
                copiedFiles
        );

        // True only if at least one file was copied, so an existing but empty mods folder gives
        // false.
        return copiedFiles > 0;
    }

    /**
     * Counts regular files at any depth in the profile's mods folder. A missing folder or an I/O
     * failure gives 0, and a count beyond the int range makes toIntExact throw ArithmeticException
     * instead of wrapping.
     */
    public static int countSavedConfigurationFiles() {
        Path profileModsDirectory = getProfileModsDirectory();

        if (Files.notExists(profileModsDirectory)) {
            return 0;
        }

        try (Stream<Path> stream = Files.walk(profileModsDirectory)) {
            return Math.toIntExact(stream.filter(Files::isRegularFile).count());
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudieron contar las configuraciones guardadas del perfil.", exception);
            return 0;
        }
    }

    /**
     * Parses both files with the same format and returns one VALUE_CHANGED entry per key whose
     * values differ. An empty list means the format is unsupported or nothing differs. Keys are
     * the union of both files, current keys first, then keys found only in the profile. For
     * example, current {a=1, b=2} and profile {a=3, c=4} give a: 1 to 3, b: 2 to (eliminar), and
     * c: (no existe) to 4.
     */
    private static List<ProfilePreview.Change> compareConfigurationValues(
            Path relativePath,
            Path currentFile,
            Path profileFile
    ) {
        List<ProfilePreview.Change> changes = new ArrayList<>();
        Configuration current = createConfiguration(currentFile);
        Configuration profile = createConfiguration(profileFile);

        // Both files share the same relative name, so both are null together when the extension is
        // not recognized.
        if (current == null || profile == null) {
            return changes;
        }

        // Loading happens here rather than in createConfiguration, so the factory only chooses the
        // type.
        current.load();
        profile.load();

        Set<String> keys = new LinkedHashSet<>();
        keys.addAll(current.keys());
        keys.addAll(profile.keys());

        for (String key : keys) {
            String currentValue = current.get(key);
            String profileValue = profile.get(key);
            // A missing key becomes a readable placeholder on each side, so absence on one side
            // compares unequal to a real value on the other.
            String normalizedCurrent = currentValue == null ? "(no existe)" : currentValue;
            String normalizedProfile = profileValue == null ? "(eliminar)" : profileValue;

            if (!normalizedCurrent.equals(normalizedProfile)) {
                changes.add(new ProfilePreview.Change(
                        relativePath,
                        key,
                        normalizedCurrent,
                        normalizedProfile,
                        ProfilePreview.ChangeType.VALUE_CHANGED
                ));
            }
        }

        return changes;
    }

    private static Configuration createConfiguration(Path file) {
        // Lowercased with Locale.ROOT so extensions match regardless of case and of the default
        // locale, e.g. Jade.TOML picks the TOML reader.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);

        if (name.endsWith(".toml")) {
            return new TomlConfiguration(file);
        }

        if (name.endsWith(".json")) {
            return new JsonConfiguration(file);
        }

        if (
                name.endsWith(".properties")
                        || name.endsWith(".ini")
                        || name.endsWith(".cfg")
        ) {
            return new PropertyConfiguration(file);
        }

        // Any other extension returns null, which sends the preview on to the byte comparison.
        return null;
    }

    private static boolean copyFile(Path sourceFile, Path targetFile) {
        try {
            // Creates missing intermediate folders so nested relative paths such as
            // jade/plugins.json can be copied. The parent is null only for a bare relative file
            // name.
            Path parent = targetFile.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            // Existing targets are overwritten, and file attributes such as the modification time
            // are carried over.
            Files.copy(
                    sourceFile,
                    targetFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES
            );

            return true;
        } catch (IOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo copiar {} hacia {}.",
                    sourceFile,
                    targetFile,
                    exception
            );
            return false;
        }
    }

    /**
     * Read fresh and normalized on each call so prefix checks and relativize compare against the
     * same form as normalized source paths.
     */
    private static Path getConfigDirectory() {
        return FMLPaths.CONFIGDIR.get()
                .toAbsolutePath()
                .normalize();
    }
}
