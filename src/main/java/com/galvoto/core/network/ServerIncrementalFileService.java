/*
 * Server side of incremental sync. It answers one client file request by streaming the named file
 * of the required profile as a sequence of chunk payloads. Every request is checked for enabled
 * sync, the authorized profile name, the transfer id format, the path form and containment in the
 * profile directory. Any refusal or read error is reported to the client as a single chunk with
 * index -1 and no data.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.payload.ProfileFileChunkPayload;
import com.galvoto.core.network.payload.ProfileFileRequestPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Envía únicamente un archivo explícitamente solicitado por el cliente.
 * Se valida el perfil autorizado y que la ruta permanezca dentro del perfil.
 */
public final class ServerIncrementalFileService {
    /**
     * 16 MiB, which is 16,777,216 bytes. The check happens before the file is read into memory.
     */
    private static final int MAX_FILE_BYTES = 16 * 1024 * 1024;
    // Tamaño de cada fragmento enviado al cliente.
    private static final int CHUNK_SIZE = ProfileFileChunkPayload.MAX_CHUNK_BYTES;

    private ServerIncrementalFileService() {
    }

    public static void sendRequestedFile(ServerPlayer player,
                                         ProfileFileRequestPayload request) {
        if (player == null || request == null) {
            return;
        }
        String requiredProfile = ServerSynchronizationConfig.getRequiredProfile();
        if (!ServerSynchronizationConfig.isSynchronizationEnabled()) {
            sendFailure(player, request, "Sincronización desactivada.");
            return;
        }
        if (!requiredProfile.equals(request.profileName())) {
            sendFailure(player, request, "Perfil no autorizado.");
            return;
        }
        if (!isValidTransferId(request.transferId()) || !isSafeRelativePath(request.relativePath())) {
            sendFailure(player, request, "Solicitud no válida.");
            return;
        }

        // Containment uses the normalized absolute root, so a relative path that resolves outside
        // the profile directory is refused as if absent.
        Path root = ProfileManager.getProfileDirectory(requiredProfile).toAbsolutePath().normalize();
        Path target = root.resolve(request.relativePath()).normalize();
        if (!target.startsWith(root) || Files.notExists(target) || !Files.isRegularFile(target)) {
            sendFailure(player, request, "El archivo solicitado no existe.");
            return;
        }

        try {
            long size = Files.size(target);
            if (size > MAX_FILE_BYTES) {
                sendFailure(player, request, "El archivo supera 16 MiB.");
                return;
            }
            byte[] bytes = Files.readAllBytes(target);
            // Ceiling division with a minimum of one. A file of 2.5 chunks' worth of bytes gives 3
            // chunks, and an empty file gives (0 + C - 1) / C = 0, raised to 1, so one empty chunk
            // is still sent.
            int totalChunks = Math.max(1, (bytes.length + CHUNK_SIZE - 1)
                    / CHUNK_SIZE);
            for (int index = 0; index < totalChunks; index++) {
                int start = index * CHUNK_SIZE;
                // Only the last chunk can be shorter than CHUNK_SIZE.
                int end = Math.min(bytes.length, start + CHUNK_SIZE);
                byte[] chunkBytes = Arrays.copyOfRange(bytes, start, end);
                // Every chunk repeats the transfer id, profile, path and total count, so the
                // client can match it to its request and detect completion.
                PacketDistributor.sendToPlayer(player, new ProfileFileChunkPayload(
                        request.transferId(),
                        requiredProfile,
                        request.relativePath(),
                        index,
                        totalChunks,
                        chunkBytes
                ));
            }
            DynamoCore.LOGGER.info(
                    "Archivo enviado a {}: {} ({} fragmentos)",
                    player.getName().getString(),
                    request.relativePath(),
                    totalChunks
            );
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo enviar el archivo {}.", target, exception);
            sendFailure(player, request, "No se pudo leer el archivo solicitado.");
        }
    }

    /**
     * The failure marker is index -1 with total 0 and no bytes. It echoes the request's own
     * profile name and transfer id.
     */
    private static void sendFailure(ServerPlayer player,
                                    ProfileFileRequestPayload request,
                                    String message) {
        DynamoCore.LOGGER.warn("Solicitud incremental rechazada para {}: {}", request.relativePath(), message);
        PacketDistributor.sendToPlayer(player, new ProfileFileChunkPayload(
                request.transferId(),
                request.profileName(),
                request.relativePath(),
                -1,
                0,
                new byte[0]
        ));
    }

    private static boolean isValidTransferId(String transferId) {
        // Transfer ids are 1 to 64 letters, digits, underscores or hyphens.
        return transferId != null && transferId.matches("[A-Za-z0-9_-]{1,64}");
    }

    private static boolean isSafeRelativePath(String relativePath) {
        return relativePath != null
                && !relativePath.isBlank()
                && !relativePath.startsWith("/")
                && !relativePath.contains("../")
                && !relativePath.contains("..\\")
                && relativePath.length() <= 512;
    }
}
