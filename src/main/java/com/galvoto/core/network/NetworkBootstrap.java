/*
 * Registers every payload of the profile synchronization protocol and holds the handlers for both
 * sides. The client and server exchange hellos, and the client then either applies an existing
 * local copy of the required profile or downloads it as a bundle. Either way it then requests a
 * manifest, compares it locally, and hands any differences to the incremental sync service, which
 * requests files that the server streams back in chunks. Server handlers answer only when the
 * context player is a ServerPlayer and re-check ServerSynchronizationConfig on every request.
 * Client handlers record progress in SynchronizationState.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.payload.ClientHelloPayload;
import com.galvoto.core.network.payload.ProfileBundlePayload;
import com.galvoto.core.network.payload.ProfileFileChunkPayload;
import com.galvoto.core.network.payload.ProfileFileRequestPayload;
import com.galvoto.core.network.payload.ProfileManifestPayload;
import com.galvoto.core.network.payload.ProfileManifestRequestPayload;
import com.galvoto.core.network.payload.ProfileRequestPayload;
import com.galvoto.core.network.payload.ServerHelloPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Punto único de registro de los payloads de red.
 */
public final class NetworkBootstrap {
    /**
     * NETWORK_VERSION is the version string given to the payload registrar. MOD_VERSION is what
     * the server compares against the version a client reports in its hello.
     */
    public static final String NETWORK_VERSION = "4";
    public static final String MOD_VERSION = "1.0.0";

    private NetworkBootstrap() {
    }

    /**
     * The server config is loaded first so that the required profile in the log line, and in later
     * handlers, comes from the loaded config.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        ServerSynchronizationConfig.load();
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC, NetworkBootstrap::handleClientHello);
        registrar.playToClient(ServerHelloPayload.TYPE, ServerHelloPayload.STREAM_CODEC, NetworkBootstrap::handleServerHello);
        registrar.playToServer(ProfileRequestPayload.TYPE, ProfileRequestPayload.STREAM_CODEC, NetworkBootstrap::handleProfileRequest);
        registrar.playToClient(ProfileBundlePayload.TYPE, ProfileBundlePayload.STREAM_CODEC, NetworkBootstrap::handleProfileBundle);
        registrar.playToServer(ProfileManifestRequestPayload.TYPE, ProfileManifestRequestPayload.STREAM_CODEC, NetworkBootstrap::handleManifestRequest);
        registrar.playToClient(ProfileManifestPayload.TYPE, ProfileManifestPayload.STREAM_CODEC, NetworkBootstrap::handleManifest);
        registrar.playToServer(ProfileFileRequestPayload.TYPE, ProfileFileRequestPayload.STREAM_CODEC, NetworkBootstrap::handleFileRequest);
        registrar.playToClient(ProfileFileChunkPayload.TYPE, ProfileFileChunkPayload.STREAM_CODEC, NetworkBootstrap::handleFileChunk);
        DynamoCore.LOGGER.info(
                "Red Dynamo Core registrada. Perfil requerido: {}",
                ServerSynchronizationConfig.getRequiredProfile()
        );
    }

    /**
     * Checks are ordered: a disabled server wins over a version mismatch, which wins over a
     * profile check. For example, a matching version with a different active profile yields the
     * "requires profile" message. Each branch only picks a message. The reply is always sent, and
     * nothing else is done to the player.
     */
    private static void handleClientHello(ClientHelloPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        String requiredProfile = ServerSynchronizationConfig.getRequiredProfile();
        boolean synchronizationEnabled = ServerSynchronizationConfig.isSynchronizationEnabled();
        boolean versionMatches = MOD_VERSION.equals(payload.version());
        String message;

        if (!synchronizationEnabled) {
            message = "La sincronización está desactivada en este servidor.";
        } else if (!versionMatches) {
            message = "La versión del cliente no coincide con la del servidor.";
        } else if (requiredProfile.equals(payload.activeProfile())) {
            message = "Versión y perfil coinciden.";
        } else {
            message = "El servidor requiere el perfil " + requiredProfile + '.';
        }

        PacketDistributor.sendToPlayer(
                player,
                new ServerHelloPayload(MOD_VERSION, requiredProfile, synchronizationEnabled, message)
        );
    }

    /**
     * receiveServerHello must run before isVersionMatching, because the version comparison reads
     * the state that this call stores.
     */
    private static void handleServerHello(ServerHelloPayload payload, IPayloadContext context) {
        SynchronizationState.receiveServerHello(
                payload.serverVersion(),
                payload.requiredProfile(),
                payload.synchronizationEnabled(),
                payload.message()
        );

        if (!payload.synchronizationEnabled()) {
            SynchronizationState.setAutomaticApplyResult(false, "La sincronización automática está desactivada.");
            return;
        }

        if (!SynchronizationState.isVersionMatching()) {
            SynchronizationState.setAutomaticApplyResult(false, "No se sincronizó porque las versiones no coinciden.");
            return;
        }

        String requiredProfile = payload.requiredProfile();
        // When the required profile is already on disk, it is applied locally and no bundle is
        // downloaded. A manifest request then checks its files against the server.
        if (ProfileManager.profileExists(requiredProfile)) {
            RequiredProfileSynchronizer.Result result = RequiredProfileSynchronizer.applyRequiredProfile(requiredProfile);
            // Activating a profile that has no stored files still counts as success, so the
            // manifest comparison runs and can fetch the files.
            boolean success = result == RequiredProfileSynchronizer.Result.APPLIED
                    || result == RequiredProfileSynchronizer.Result.ACTIVATED_WITHOUT_FILES;
            SynchronizationState.setAutomaticApplyResult(success, success
                    ? "Perfil requerido aplicado automáticamente."
                    : "No se pudo aplicar el perfil requerido.");
            if (success) {
                requestManifest(requiredProfile);
            }
            return;
        }

        // If the profile is not on disk, the state moves to REQUESTING with zero files before the
        // full bundle is requested.
        SynchronizationState.setDownloadState(
                SynchronizationState.DownloadStatus.REQUESTING,
                "Solicitando el perfil al servidor...",
                0
        );
        PacketDistributor.sendToServer(new ProfileRequestPayload(requiredProfile));
    }

    /**
     * Both refusals answer with an unsuccessful bundle that has empty data and zero files, and
     * that echoes the requested name so the client can report it.
     */
    private static void handleProfileRequest(ProfileRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        String requiredProfile = ServerSynchronizationConfig.getRequiredProfile();
        if (!ServerSynchronizationConfig.isSynchronizationEnabled()) {
            PacketDistributor.sendToPlayer(player, new ProfileBundlePayload(
                    payload.profileName(),
                    false,
                    "La sincronización está desactivada.",
                    new byte[0],
                    "",
                    0
            ));
            return;
        }

        // Only the configured required profile is ever bundled, whatever name the client asks for.
        if (!requiredProfile.equals(payload.profileName())) {
            PacketDistributor.sendToPlayer(player, new ProfileBundlePayload(
                    payload.profileName(),
                    false,
                    "El perfil solicitado no es el requerido por el servidor.",
                    new byte[0],
                    "",
                    0
            ));
            return;
        }

        ProfileBundlePayload bundle = ServerProfileBundleService.createBundle(requiredProfile);
        PacketDistributor.sendToPlayer(player, bundle);
    }

    /**
     * The INSTALLING state shows the payload's own file count before installation starts. The
     * installer's count then replaces it together with the final status.
     */
    private static void handleProfileBundle(ProfileBundlePayload payload, IPayloadContext context) {
        SynchronizationState.setDownloadState(
                SynchronizationState.DownloadStatus.INSTALLING,
                "Instalando el perfil descargado...",
                payload.fileCount()
        );

        ClientProfileInstaller.InstallResult result = ClientProfileInstaller.install(payload);
        SynchronizationState.setDownloadState(
                result.successful()
                        ? SynchronizationState.DownloadStatus.COMPLETED
                        : SynchronizationState.DownloadStatus.FAILED,
                result.message(),
                result.fileCount()
        );
        SynchronizationState.setAutomaticApplyResult(result.successful(), result.message());
        if (result.successful()) {
            // After a successful install, a manifest check follows, using the bundle's profile
            // name.
            requestManifest(payload.profileName());
        }
    }

    /**
     * Public entry point for a manual re-check. It refuses unless a server was detected with
     * synchronization on and a real required profile, where blank or the literal "Ninguno" does
     * not count.
     */
    public static void requestManifestNow() {
        String requiredProfile = SynchronizationState.getRequiredProfile();
        if (!SynchronizationState.isServerDetected()
                || !SynchronizationState.isSynchronizationEnabled()
                || requiredProfile == null
                || requiredProfile.isBlank()
                || "Ninguno".equals(requiredProfile)) {
            SynchronizationState.setManifestState(
                    SynchronizationState.ManifestStatus.FAILED,
                    "No hay un servidor o perfil disponible para sincronizar.",
                    0,
                    0,
                    0,
                    0
            );
            return;
        }
        // Incremental progress left over from an earlier run is reset to IDLE before the new
        // manifest request.
        SynchronizationState.setIncrementalState(
                SynchronizationState.IncrementalStatus.IDLE,
                "Esperando comparación del manifiesto.",
                "",
                0,
                0,
                0L
        );
        requestManifest(requiredProfile);
    }

    /**
     * Sets the REQUESTING status before sending, so the status is set before the server's manifest
     * reply is handled.
     */
    private static void requestManifest(String requiredProfile) {
        SynchronizationState.setManifestState(
                SynchronizationState.ManifestStatus.REQUESTING,
                "Solicitando manifiesto del servidor...",
                0,
                0,
                0,
                0
        );
        PacketDistributor.sendToServer(new ProfileManifestRequestPayload(requiredProfile));
    }

    /**
     * Applies the same disabled and wrong-profile refusals as handleProfileRequest, but replies
     * with an empty manifest JSON string.
     */
    private static void handleManifestRequest(ProfileManifestRequestPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        String requiredProfile = ServerSynchronizationConfig.getRequiredProfile();
        if (!ServerSynchronizationConfig.isSynchronizationEnabled()) {
            PacketDistributor.sendToPlayer(player, new ProfileManifestPayload(
                    payload.profileName(),
                    false,
                    "La sincronización está desactivada.",
                    ""
            ));
            return;
        }
        if (!requiredProfile.equals(payload.profileName())) {
            PacketDistributor.sendToPlayer(player, new ProfileManifestPayload(
                    payload.profileName(),
                    false,
                    "El perfil solicitado no es el requerido.",
                    ""
            ));
            return;
        }
        PacketDistributor.sendToPlayer(player, ServerProfileManifestService.createManifest(requiredProfile));
    }

    /**
     * Runs on the client when the manifest arrives. It marks COMPARING, runs the comparison
     * synchronously, then publishes either FAILED with the comparator's message or the counts and
     * path lists.
     */
    private static void handleManifest(ProfileManifestPayload payload, IPayloadContext context) {
        SynchronizationState.setManifestState(
                SynchronizationState.ManifestStatus.COMPARING,
                "Comparando archivos locales...",
                0,
                0,
                0,
                0
        );
        ClientProfileManifestComparator.ComparisonResult result = ClientProfileManifestComparator.compare(payload);
        if (!result.successful()) {
            SynchronizationState.setManifestState(
                    SynchronizationState.ManifestStatus.FAILED,
                    result.message(),
                    0,
                    0,
                    0,
                    0
            );
            return;
        }

        // The four counts are the server entry total and the sizes of the matching, missing and
        // modified lists. Extra files appear only in the difference lists.
        SynchronizationState.setManifestState(
                result.isUpToDate()
                        ? SynchronizationState.ManifestStatus.UP_TO_DATE
                        : SynchronizationState.ManifestStatus.DIFFERENCES_FOUND,
                result.isUpToDate()
                        ? "Todos los archivos coinciden con el servidor."
                        : "Se encontraron archivos faltantes o modificados.",
                result.serverFileCount(),
                result.matchingFiles().size(),
                result.missingFiles().size(),
                result.modifiedFiles().size()
        );
        SynchronizationState.setManifestDifferences(
                result.missingFiles(),
                result.modifiedFiles(),
                result.extraFiles()
        );
        // When nothing is missing or modified, the incremental state is set to COMPLETED directly
        // and no file requests are made.
        if (result.isUpToDate()) {
            SynchronizationState.setIncrementalState(
                    SynchronizationState.IncrementalStatus.COMPLETED,
                    "El perfil ya está completamente actualizado.",
                    "",
                    0,
                    0,
                    0L
            );
            return;
        }
        // Otherwise the full result, including the expected hashes, goes to the incremental
        // service, which drives the file requests.
        ClientIncrementalSyncService.begin(result);
    }

    /**
     * A file request from a non-server-player context is ignored.
     */
    private static void handleFileRequest(ProfileFileRequestPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            ServerIncrementalFileService.sendRequestedFile(player, payload);
        }
    }

    private static void handleFileChunk(ProfileFileChunkPayload payload, IPayloadContext context) {
        ClientIncrementalSyncService.acceptChunk(payload);
    }
}
