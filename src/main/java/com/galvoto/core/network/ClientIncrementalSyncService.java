/*
 * Downloads the missing and modified files of a profile from the server, one file at a time. begin
 * seeds the shared static state from a comparison result and sends the first request. acceptChunk
 * then takes each reply chunk, assembles the chunks in order, checks the SHA-256 hash and installs
 * the file before requesting the next one. After the last file, finish activates the profile and
 * applies its configurations. All progress is reported through SynchronizationState. Because the
 * state is static, a new begin call overwrites any transfer already in progress.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.integration.ConfigProfileService;
import com.galvoto.core.network.payload.ProfileFileChunkPayload;
import com.galvoto.core.network.payload.ProfileFileRequestPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientIncrementalSyncService {

    /**
     * retryCount goes back to zero after each installed file, so this limit applies per file: a
     * file can be requested at most three times in all.
     */
    private static final int MAX_RETRIES_PER_FILE = 2;
    /**
     * Checked after each chunk is written, so the buffer can pass the limit by up to one chunk
     * before it is rejected.
     */
    private static final int MAX_FILE_BYTES = 16 * 1024 * 1024;

    private static String profileName = "";
    private static List<String> pendingFiles = List.of();
    private static Map<String, String> expectedHashes = Map.of();
    private static int currentFileIndex;
    private static int completedFiles;
    private static long receivedBytes;
    /**
     * A new value is set on every request, including retries, so chunks from an earlier attempt no
     * longer match and are dropped.
     */
    private static String currentTransferId = "";
    private static int expectedChunkIndex;
    private static int expectedTotalChunks;
    private static int retryCount;
    /**
     * Null between files and after any failure. It is created only when chunk 0 arrives.
     */
    private static ByteArrayOutputStream currentBuffer;

    private ClientIncrementalSyncService() {
    }

    public static void begin(ClientProfileManifestComparator.ComparisonResult result) {
        if (result == null || !result.successful()) {
            fail("No se pudo iniciar la sincronización incremental.");
            return;
        }
        // Missing files are downloaded before modified ones, each group in the order the
        // comparison result lists it.
        List<String> downloads = new ArrayList<>();
        downloads.addAll(result.missingFiles());
        downloads.addAll(result.modifiedFiles());
        // With nothing to download, the run is reported as completed and the stored state is left
        // untouched. No request is sent and the profile is not activated.
        if (downloads.isEmpty()) {
            SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.COMPLETED,
                    "No hay archivos que descargar.", "", 0, 0, 0L);
            return;
        }

        profileName = result.profileName();
        pendingFiles = List.copyOf(downloads);
        expectedHashes = result.expectedHashes();
        currentFileIndex = 0;
        completedFiles = 0;
        receivedBytes = 0L;
        retryCount = 0;
        SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.REQUESTING_FILE,
                "Iniciando sincronización incremental...", pendingFiles.get(0), completedFiles,
                pendingFiles.size(), receivedBytes);
        requestCurrentFile();
    }

    /**
     * Handles one chunk of the file at currentFileIndex. The file is installed only after all of
     * its chunks have arrived in sequence, and any inconsistency is sent to retryOrFail.
     */
    public static void acceptChunk(ProfileFileChunkPayload chunk) {
        // No download is in progress, for example before any begin call or after the last file, so
        // the chunk is ignored.
        if (chunk == null || currentFileIndex >= pendingFiles.size()) {
            return;
        }
        String expectedRelativePath = pendingFiles.get(currentFileIndex);
        // Chunks for another transfer id, profile or path are dropped without counting as a
        // failure.
        if (!chunk.transferId().equals(currentTransferId)
                || !chunk.profileName().equals(profileName)
                || !chunk.relativePath().equals(expectedRelativePath)) {
            return;
        }
        // A negative index or a total of zero or less is treated as the server refusing the file,
        // and the file is retried.
        if (chunk.chunkIndex() < 0 || chunk.totalChunks() <= 0) {
            retryOrFail("El servidor rechazó el archivo " + expectedRelativePath);
            return;
        }
        // Chunk 0 restarts assembly and fixes the total count that every later chunk must repeat.
        if (chunk.chunkIndex() == 0) {
            expectedChunkIndex = 0;
            expectedTotalChunks = chunk.totalChunks();
            currentBuffer = new ByteArrayOutputStream();
        }
        // Indices must arrive strictly in sequence. For example, with a total of 3, if chunk 2
        // arrives right after chunk 0, expectedChunkIndex is still 1 and the file is retried. A
        // null buffer means chunk 0 has not arrived since the last request.
        if (currentBuffer == null || chunk.totalChunks() != expectedTotalChunks
                || chunk.chunkIndex() != expectedChunkIndex) {
            retryOrFail("Los fragmentos llegaron incompletos o desordenados.");
            return;
        }
        try {
            currentBuffer.write(chunk.data());
        } catch (IOException exception) {
            retryOrFail("No se pudo ensamblar el archivo.");
            return;
        }
        // Cumulative across files and attempts. It is reset only in begin.
        receivedBytes += chunk.data().length;
        if (currentBuffer.size() > MAX_FILE_BYTES) {
            retryOrFail("El archivo recibido supera 16 MiB.");
            return;
        }
        expectedChunkIndex++;
        SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.RECEIVING,
                "Recibiendo fragmentos...", expectedRelativePath, completedFiles, pendingFiles.size(), receivedBytes);
        // More chunks are still due, so control returns and waits for the next one.
        if (expectedChunkIndex < expectedTotalChunks) {
            return;
        }

        byte[] fileBytes = currentBuffer.toByteArray();
        // A path with no expected hash is treated like a mismatch.
        String expectedHash = expectedHashes.get(expectedRelativePath);
        if (expectedHash == null || !sha256(fileBytes).equalsIgnoreCase(expectedHash)) {
            retryOrFail("El hash SHA-256 del archivo no coincide.");
            return;
        }
        if (!installFile(expectedRelativePath, fileBytes)) {
            retryOrFail("No se pudo instalar el archivo recibido.");
            return;
        }
        completedFiles++;
        currentFileIndex++;
        // The next file gets its own retry allowance.
        retryCount = 0;
        currentBuffer = null;
        if (currentFileIndex >= pendingFiles.size()) {
            finish();
        } else {
            requestCurrentFile();
        }
    }

    /**
     * Starts a fresh attempt for the file at currentFileIndex. It resets the chunk counters, so
     * assembly must begin again from chunk 0.
     */
    private static void requestCurrentFile() {
        if (currentFileIndex >= pendingFiles.size()) {
            finish();
            return;
        }
        String relativePath = pendingFiles.get(currentFileIndex);
        // A random UUID without its dashes gives a 32-character hexadecimal transfer id.
        currentTransferId = UUID.randomUUID().toString().replace("-", "");
        expectedChunkIndex = 0;
        expectedTotalChunks = 0;
        currentBuffer = null;
        SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.REQUESTING_FILE,
                retryCount == 0
                        ? "Solicitando archivo..."
                        : "Reintentando archivo (" + retryCount + "/" + MAX_RETRIES_PER_FILE + ")...",
                relativePath, completedFiles, pendingFiles.size(), receivedBytes);
        // Sent through the NeoForge packet distributor. The server's reply chunks come back
        // through acceptChunk.
        PacketDistributor.sendToServer(
                new ProfileFileRequestPayload(currentTransferId, profileName, relativePath));
    }

    /**
     * Drops the partial buffer and asks for the same file again. With a limit of 2, retryCount
     * goes from 0 to 1 to 2, and the third failure ends the run through fail.
     */
    private static void retryOrFail(String reason) {
        currentBuffer = null;
        if (retryCount < MAX_RETRIES_PER_FILE) {
            retryCount++;
            DynamoCore.LOGGER.warn("{} Reintento {} para {}.", reason, retryCount, pendingFiles.get(currentFileIndex));
            requestCurrentFile();
        } else {
            fail(reason + " Se agotaron los reintentos.");
        }
    }

    /**
     * Writes one verified file into the profile directory. Returns false instead of throwing, so
     * acceptChunk can retry.
     */
    private static boolean installFile(String relativePath, byte[] content) {
        Path profileDirectory = ProfileManager.getProfileDirectory(profileName).toAbsolutePath().normalize();
        Path target = profileDirectory.resolve(relativePath).normalize();
        // Resolving and normalizing must keep the path inside the profile directory. A path such
        // as ../x.toml is rejected.
        if (!target.startsWith(profileDirectory)) {
            return false;
        }
        try {
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // An existing file is first copied to the backups folder, under profile name,
            // timestamp and the same relative path. Files replaced within the same second share
            // one timestamp folder.
            if (Files.exists(target)) {
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
                Path backupRoot = ProfileManager.getProfilesDirectory().resolve(".sync-backups").resolve(profileName)
                        .resolve(timestamp).toAbsolutePath().normalize();
                Path backup = backupRoot.resolve(relativePath).normalize();
                if (!backup.startsWith(backupRoot)) {
                    return false;
                }
                Path backupParent = backup.getParent();
                if (backupParent != null) {
                    Files.createDirectories(backupParent);
                }
                Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // The content goes to a sibling file first and is then moved over the target, so the
            // target is replaced only after the full write has succeeded.
            Path temporary = target.resolveSibling(target.getFileName() + ".dynamo-download");
            Files.write(temporary, content);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo instalar el archivo incremental {}.", target, exception);
            return false;
        }
    }

    /**
     * Applying configurations and keybinds depends on activation succeeding. The profile-match
     * refresh runs either way.
     */
    private static void finish() {
        SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.APPLYING,
                "Aplicando configuraciones actualizadas...", "", completedFiles, pendingFiles.size(), receivedBytes);
        boolean profileActive = ProfileManager.setActiveProfile(profileName);
        if (profileActive) {
            ConfigProfileService.applyActiveProfile();
            KeybindManager.applyConfiguredKeybinds();
        }
        SynchronizationState.refreshProfileMatch();
        if (!profileActive) {
            fail("Los archivos se descargaron, pero el perfil no pudo activarse.");
            return;
        }
        SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.COMPLETED,
                "Archivos diferentes actualizados correctamente.", "", completedFiles, pendingFiles.size(), receivedBytes);
        // After a successful run, a fresh manifest is requested from the server.
        NetworkBootstrap.requestManifestNow();
    }

    /**
     * Reports the file at currentFileIndex, or an empty path once the index has passed the end. It
     * does not clear any state.
     */
    private static void fail(String message) {
        SynchronizationState.setIncrementalState(SynchronizationState.IncrementalStatus.FAILED, message,
                currentFileIndex < pendingFiles.size() ? pendingFiles.get(currentFileIndex) : "",
                completedFiles, pendingFiles.size(), receivedBytes);
    }

    /**
     * Returns lowercase hexadecimal, 64 characters long. Callers compare it without regard to
     * case.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no está disponible.", exception);
        }
    }
}
