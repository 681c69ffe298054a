/*
 * Installs a whole profile received as one zip bundle. install checks the name, the size and the
 * SHA-256 hash of the compressed bytes, then extractSafely unpacks the bundle into a uniquely
 * named temporary folder under the profiles root. The folder then replaces the profile directory:
 * any existing copy is first moved to a timestamped backup, which is restored if the swap fails.
 * Finally the profile is activated and applied. Every outcome is returned as an InstallResult, and
 * I/O errors are logged rather than thrown.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.integration.ConfigProfileService;
import com.galvoto.core.network.payload.ProfileBundlePayload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ClientProfileInstaller {

    /**
     * Only non-directory entries count toward this limit.
     */
    private static final int MAX_FILES = 512;
    /**
     * The total of all extracted bytes, counted as they are read rather than taken from the sizes
     * the entries declare.
     */
    private static final long MAX_UNCOMPRESSED_BYTES = 8L * 1024L * 1024L;
    private static final long MAX_SINGLE_FILE_BYTES = 2L * 1024L * 1024L;

    private ClientProfileInstaller() {
    }

    public static InstallResult install(ProfileBundlePayload payload) {
        if (!payload.successful()) {
            return InstallResult.failure(payload.message());
        }

        String profileName = payload.profileName();
        // Letters, digits, underscore and hyphen only. The name cannot hold separators or dots,
        // which matters because it is built into folder names below.
        if (profileName == null || !profileName.matches("[A-Za-z0-9_-]+")) {
            return InstallResult.failure("Nombre de perfil recibido no válido.");
        }
        byte[] compressed = payload.compressedData();
        // Rejects missing data, empty data and data larger than the payload's own limit.
        if (compressed == null || compressed.length == 0
                || compressed.length > ProfileBundlePayload.MAX_COMPRESSED_BYTES) {
            return InstallResult.failure("El paquete del perfil no es válido.");
        }

        String receivedSha256 = sha256(compressed);
        // The hash the payload carries is compared without regard to case.
        if (!receivedSha256.equalsIgnoreCase(payload.sha256())) {
            return InstallResult.failure("El perfil recibido no supera la verificación SHA-256.");
        }

        Path profilesRoot = ProfileManager.getProfilesDirectory().toAbsolutePath().normalize();
        Path finalDirectory = ProfileManager.getProfileDirectory(profileName).toAbsolutePath().normalize();
        // A random UUID makes each attempt's temporary folder unique.
        Path tempDirectory = profilesRoot.resolve(".download-" + profileName + "-" + UUID.randomUUID()).normalize();
        if (!tempDirectory.startsWith(profilesRoot)) {
            return InstallResult.failure("Ruta temporal insegura.");
        }

        try {
            Files.createDirectories(tempDirectory);
            ExtractionResult extraction = extractSafely(compressed, tempDirectory);
            // A failed extraction can leave partial files, so the temporary folder is removed
            // before reporting.
            if (!extraction.successful()) {
                deleteRecursively(tempDirectory);
                return InstallResult.failure(extraction.message());
            }

            Path backupDirectory = null;
            if (Files.exists(finalDirectory)) {
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                // Backup name has second resolution; a backup from an earlier install in the same
                // second is deleted first, so this one overwrites it.
                backupDirectory = profilesRoot.resolve(profileName + ".backup-" + timestamp).normalize();
                deleteRecursively(backupDirectory);
                Files.move(finalDirectory, backupDirectory, StandardCopyOption.REPLACE_EXISTING);
            }

            // If the move fails, the backup is restored only when nothing is at the final path.
            // The exception is then rethrown to the outer handler, which removes the temporary
            // folder.
            try {
                Files.move(tempDirectory, finalDirectory, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                if (backupDirectory != null && Files.exists(backupDirectory) && Files.notExists(finalDirectory)) {
                    Files.move(backupDirectory, finalDirectory, StandardCopyOption.REPLACE_EXISTING);
                }
                throw exception;
            }

            boolean active = ProfileManager.setActiveProfile(profileName);
            // The && short-circuits, so configurations are applied only for an active profile.
            // applied being false with active true still counts as success, with a message that
            // nothing applicable was found.
            boolean applied = active && ConfigProfileService.applyActiveProfile();
            if (active) {
                KeybindManager.applyConfiguredKeybinds();
            }
            SynchronizationState.refreshProfileMatch();

            DynamoCore.LOGGER.info("Perfil descargado e instalado: {} ({} archivos)",
                    profileName, extraction.fileCount());
            // The files are already in place at this point. A failure is reported only because
            // activation did not succeed.
            if (!active) {
                return InstallResult.failure("El perfil se descargó, pero no pudo activarse.");
            }
            return InstallResult.success(applied
                    ? "Perfil descargado y aplicado automáticamente."
                    : "Perfil descargado y activado. No contenía configuraciones aplicables.",
                    extraction.fileCount());
        } catch (IOException | IllegalArgumentException exception) {
            DynamoCore.LOGGER.error("No se pudo instalar el perfil descargado {}.", profileName, exception);
            // A cleanup error is ignored so that the failure result is still returned.
            try {
                deleteRecursively(tempDirectory);
            } catch (IOException ignored) {
            }
            return InstallResult.failure("No se pudo instalar el perfil descargado.");
        }
    }

    /**
     * Unpacks the zip into destination and returns the number of files written. An early failure
     * leaves partial files behind for the caller to delete.
     */
    private static ExtractionResult extractSafely(byte[] compressed, Path destination) throws IOException {
        int fileCount = 0;
        long totalBytes = 0L;
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(compressed))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Directory entries are skipped and not counted. Directories are created as the
                // parents of file entries instead.
                if (entry.isDirectory()) {
                    input.closeEntry();
                    continue;
                }
                fileCount++;
                if (fileCount > MAX_FILES) {
                    return ExtractionResult.failure("El perfil contiene demasiados archivos.");
                }
                // Backslashes are turned into forward slashes before the checks, so a name such as
                // a\..\b is caught as well.
                String name = entry.getName().replace('\\', '/');
                if (name.isBlank() || name.startsWith("/") || name.contains("../")) {
                    return ExtractionResult.failure("El perfil contiene una ruta insegura.");
                }
                // A second check on the normalized path catches any escape the text checks above
                // let through.
                Path target = destination.resolve(name).normalize();
                if (!target.startsWith(destination)) {
                    return ExtractionResult.failure("El perfil intenta escribir fuera de su carpeta.");
                }
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                long entryBytes = 0L;
                try (OutputStream output = Files.newOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        entryBytes += read;
                        totalBytes += read;
                        // Both limits are checked after each read of up to 8192 bytes and before
                        // writing. A 3 MiB entry stops once its count passes 2,097,152 bytes, and
                        // five 1.9 MiB entries pass the 8 MiB total on the fifth.
                        if (entryBytes > MAX_SINGLE_FILE_BYTES) {
                            return ExtractionResult.failure("Un archivo del perfil supera 2 MiB.");
                        }
                        if (totalBytes > MAX_UNCOMPRESSED_BYTES) {
                            return ExtractionResult.failure("El perfil descomprimido supera 8 MiB.");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                input.closeEntry();
            }
        }
        // A zip with no entries, or with only directory entries, counts as empty.
        if (fileCount == 0) {
            return ExtractionResult.failure("El perfil descargado está vacío.");
        }
        return ExtractionResult.success(fileCount);
    }

    /**
     * Does nothing for null or a missing path.
     */
    private static void deleteRecursively(Path directory) throws IOException {
        if (directory == null || Files.notExists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            // Deepest paths first so directories are empty when deleted.
            for (Path path : paths.sorted((first, second) -> second.getNameCount() - first.getNameCount()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no está disponible.", exception);
        }
    }

    /**
     * A failure always carries a file count of 0.
     */
    public record InstallResult(boolean successful, String message, int fileCount) {
        public static InstallResult success(String message, int fileCount) {
            return new InstallResult(true, message, fileCount);
        }

        public static InstallResult failure(String message) {
            return new InstallResult(false, message, 0);
        }
    }

    /**
     * A success always carries an empty message.
     */
    private record ExtractionResult(boolean successful, String message, int fileCount) {
        public static ExtractionResult success(int fileCount) {
            return new ExtractionResult(true, "", fileCount);
        }

        public static ExtractionResult failure(String message) {
            return new ExtractionResult(false, message, 0);
        }
    }
}
