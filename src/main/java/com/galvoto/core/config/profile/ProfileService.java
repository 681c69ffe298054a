/*
 * Wraps ProfileManager's folders with checked, logging operations to create, duplicate, rename and
 * delete profiles. Each public method turns invalid names and file errors into a logged false
 * instead of an exception. Renaming first tries an atomic move and, when that throws, falls back
 * to duplicating the folder and deleting the original. Deleting the active profile first makes
 * default active, so the active name never points at a removed folder.
 */
package com.galvoto.core.config.profile;

import com.galvoto.core.DynamoCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class ProfileService {

    private ProfileService() {
    }

    /**
     * ProfileManager.createProfile returns false without throwing when the folder already exists
     * or writing fails; only its name validation throws, and that is caught here.
     */
    public static boolean createProfile(String profileName) {
        try {
            boolean created = ProfileManager.createProfile(profileName);

            if (!created) {
                DynamoCore.LOGGER.warn("No se creó el perfil porque ya existe: {}", profileName);
            }

            return created;
        } catch (IllegalArgumentException exception) {
            DynamoCore.LOGGER.error("Nombre de perfil no válido: {}", profileName, exception);
            return false;
        }
    }

    /**
     * Both existence checks validate the names, so a bad name lands in the
     * IllegalArgumentException branch. The whole folder, including its profile.toml, is copied as
     * it is, with no metadata step for the target name.
     */
    public static boolean duplicateProfile(String sourceProfile, String targetProfile) {
        try {
            if (!ProfileManager.profileExists(sourceProfile)) {
                DynamoCore.LOGGER.warn("No existe el perfil de origen: {}", sourceProfile);
                return false;
            }

            if (ProfileManager.profileExists(targetProfile)) {
                DynamoCore.LOGGER.warn("Ya existe el perfil de destino: {}", targetProfile);
                return false;
            }

            Path sourceDirectory = ProfileManager.getProfileDirectory(sourceProfile);
            Path targetDirectory = ProfileManager.getProfileDirectory(targetProfile);

            copyDirectory(sourceDirectory, targetDirectory);

            DynamoCore.LOGGER.info("Perfil duplicado: {} -> {}", sourceProfile, targetProfile);
            return true;
        } catch (IOException | IllegalArgumentException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo duplicar el perfil {} como {}.",
                    sourceProfile,
                    targetProfile,
                    exception
            );
            return false;
        }
    }

    public static boolean renameProfile(String currentProfile, String newProfile) {
        try {
            if (!ProfileManager.profileExists(currentProfile)) {
                DynamoCore.LOGGER.warn("No existe el perfil: {}", currentProfile);
                return false;
            }

            if (ProfileManager.profileExists(newProfile)) {
                DynamoCore.LOGGER.warn("Ya existe un perfil con el nombre: {}", newProfile);
                return false;
            }

            Path currentDirectory = ProfileManager.getProfileDirectory(currentProfile);
            Path newDirectory = ProfileManager.getProfileDirectory(newProfile);

            // Names cannot contain separators, so the parent is the profiles folder itself;
            // creating it covers that folder being missing.
            Path parent = newDirectory.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            // ATOMIC_MOVE throws an IOException when the file system cannot move atomically, for
            // example across file stores. That exception, like any other IOException here, sends
            // the call to renameByCopy.
            Files.move(currentDirectory, newDirectory, StandardCopyOption.ATOMIC_MOVE);

            // Compared only after the move, so engine.toml is updated only once the folder really
            // carries the new name.
            if (ProfileManager.getActiveProfileName().equals(currentProfile)) {
                ProfileManager.setActiveProfile(newProfile);
            }

            DynamoCore.LOGGER.info("Perfil renombrado: {} -> {}", currentProfile, newProfile);
            return true;
        } catch (IOException exception) {
            return renameByCopy(currentProfile, newProfile, exception);
        } catch (IllegalArgumentException exception) {
            DynamoCore.LOGGER.error("No se pudo renombrar el perfil.", exception);
            return false;
        }
    }

    private static boolean renameByCopy(
            String currentProfile,
            String newProfile,
            IOException originalException
    ) {
        DynamoCore.LOGGER.warn(
                "No se pudo mover el perfil directamente. Se intentará copiar y eliminar.",
                originalException
        );

        // duplicateProfile repeats the existence checks and logs its own failure, so nothing more
        // is logged here.
        if (!duplicateProfile(currentProfile, newProfile)) {
            return false;
        }

        // Deleting the active profile switches to default, so remember it first.
        boolean wasActive = ProfileManager.getActiveProfileName().equals(currentProfile);

        // If this deletion fails, the copy stays in place, so both folders exist and false is
        // returned.
        if (!deleteProfile(currentProfile)) {
            DynamoCore.LOGGER.error(
                    "El perfil fue copiado, pero no se pudo eliminar el original: {}",
                    currentProfile
            );
            return false;
        }

        if (wasActive) {
            ProfileManager.setActiveProfile(newProfile);
        }

        return true;
    }

    /**
     * Returns false silently for a missing profile, and with a warning for any casing of
     * 'default'. The switch to default happens before the folder is removed, and if that switch
     * fails nothing is deleted.
     */
    public static boolean deleteProfile(String profileName) {
        try {
            if (!ProfileManager.profileExists(profileName)) {
                return false;
            }

            if ("default".equalsIgnoreCase(profileName)) {
                DynamoCore.LOGGER.warn("El perfil default no se puede eliminar.");
                return false;
            }

            if (ProfileManager.getActiveProfileName().equals(profileName)) {
                if (!ProfileManager.setActiveProfile("default")) {
                    DynamoCore.LOGGER.error(
                            "No se pudo activar default antes de eliminar {}.",
                            profileName
                    );
                    return false;
                }
            }

            Path profileDirectory = ProfileManager.getProfileDirectory(profileName);
            deleteDirectory(profileDirectory);

            DynamoCore.LOGGER.info("Perfil eliminado: {}", profileName);
            return true;
        } catch (IOException | IllegalArgumentException exception) {
            DynamoCore.LOGGER.error("No se pudo eliminar el perfil: {}", profileName, exception);
            return false;
        }
    }

    private static void copyDirectory(Path sourceDirectory, Path targetDirectory) throws IOException {
        try (Stream<Path> stream = Files.walk(sourceDirectory)) {
            for (Path source : stream.toList()) {
                // For the root itself, relativize gives an empty path, so target resolves to
                // targetDirectory and the first pass creates the target folder.
                Path relativePath = sourceDirectory.relativize(source);
                Path target = targetDirectory.resolve(relativePath);

                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                    continue;
                }

                Path parent = target.getParent();

                if (parent != null) {
                    Files.createDirectories(parent);
                }

                // REPLACE_EXISTING lets a file overwrite one already at the target, and
                // COPY_ATTRIBUTES carries over attributes such as the last-modified time.
                Files.copy(
                        source,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES
                );
            }
        }
    }

    private static void deleteDirectory(Path directory) throws IOException {
        // A missing folder counts as already deleted and returns without error.
        if (Files.notExists(directory)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(directory)) {
            // Reverse natural order puts each path before its parent: p, p/a, p/a/x.toml becomes
            // p/a/x.toml, p/a, p, so every folder is already empty when its turn comes.
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
