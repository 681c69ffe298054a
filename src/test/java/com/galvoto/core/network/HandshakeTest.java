/*
 * Checks the hello exchange against the world's own integrated server. It covers what the server
 * answers for each synchronization setting and what the client then does with that answer.
 * requireOnServer must run before each hello, because the server decides from whatever settings it
 * last loaded. The first test swaps the client's ServerHelloPayload handler for one that only
 * collects answers. It restores the original in finally, so the second test still runs the real
 * client handling. Both tests share one client and its static synchronization state.
 */
package com.galvoto.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.payload.ClientHelloPayload;
import com.galvoto.core.network.payload.ServerHelloPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandshakeTest {
    @TempDir
    static Path gameDir;
    /**
     * Shared by both tests; each tick moves queued packets between client and server.
     */
    static Main client;

    @BeforeAll
    static void startWorld() throws Exception {
        client = TestGame.world(gameDir);
    }

    private static void requireOnServer(boolean enabled, String profile) throws Exception {
        // Writes both keys the server reads, then reloads them at once so the next hello sees the
        // new values.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("dynamocore/server-synchronization.properties"),
                "synchronizationEnabled=" + enabled + "\nrequiredProfile=" + profile + "\n");
        ServerSynchronizationConfig.load();
    }

    /** The hello a client sends to a server on login, here answered by the world's own server. */
    private static void hello() {
        // Sends the mod's own version and the current active profile, so only the server settings
        // decide the answer; three ticks give the answer time to arrive and be handled.
        sendHello(NetworkBootstrap.MOD_VERSION, ProfileManager.getActiveProfileName());
        TestGame.ticks(client, 3);
    }

    @Test
    void theServerAnswersEachHello() throws Exception {
        List<ServerHelloPayload> answers = new ArrayList<>();
        // Keeps the registration already in place so its handler can be put back afterwards.
        PayloadRegistrar.Registration clientSide = PayloadRegistrar.find(ServerHelloPayload.TYPE.id());
        PayloadRegistrar registrar = new PayloadRegistrar(NetworkBootstrap.NETWORK_VERSION);
        // Re-registers the same type with a handler that only records answers, so the client acts
        // on none of them.
        registrar.playToClient(ServerHelloPayload.TYPE, ServerHelloPayload.STREAM_CODEC, (payload, context) -> answers.add(payload));
        try {
            // Expected answers in order: sync off gives "desactivada" whatever is sent; then 0.9.0
            // fails the version check; 1.0.0 with phoke matches; 1.0.0 with default is told phoke
            // is required.
            requireOnServer(false, "phoke");
            sendHello("1.0.0", "phoke");
            requireOnServer(true, "phoke");
            sendHello("0.9.0", "phoke");
            sendHello("1.0.0", "phoke");
            sendHello("1.0.0", "default");
        } finally {
            registrar.playToClient(ServerHelloPayload.TYPE, ServerHelloPayload.STREAM_CODEC,
                    (payload, context) -> clientSide.handler().handle(payload, context));
        }

        assertEquals(List.of("La sincronización está desactivada en este servidor.",
                "La versión del cliente no coincide con la del servidor.",
                "Versión y perfil coinciden.",
                "El servidor requiere el perfil phoke."), answers.stream().map(ServerHelloPayload::message).toList());
        // The disabled answer says so in its flag, and the profile-mismatch answer still names the
        // profile the server wants.
        assertFalse(answers.get(0).synchronizationEnabled());
        assertEquals("phoke", answers.get(3).requiredProfile());
    }

    private static void sendHello(String version, String profile) {
        // No extra payloads go with it; one tick sends it.
        PacketDistributor.sendToServer(new ClientHelloPayload(version, profile), new CustomPacketPayload[0]);
        TestGame.ticks(client, 1);
    }

    @Test
    void theClientAppliesAnExistingRequiredProfileOrAsksForIt() throws Exception {
        // With synchronization off the client keeps its default profile.
        requireOnServer(false, "phoke");
        hello();
        assertEquals("La sincronización automática está desactivada.", SynchronizationState.getAutomaticApplyMessage());
        assertEquals("default", ProfileManager.getActiveProfileName());

        // Enabled and naming phoke, which the test expects the client to have locally: the client
        // switches to it and reports itself fully synchronized.
        requireOnServer(true, "phoke");
        hello();
        assertEquals("phoke", ProfileManager.getActiveProfileName());
        assertTrue(SynchronizationState.isFullySynchronized());
        assertEquals(SynchronizationState.ManifestStatus.UP_TO_DATE, SynchronizationState.getManifestStatus());

        // A profile the server lacks ends in a failed download carrying the server's message, and
        // the client's profile no longer matches.
        requireOnServer(true, "remoto");
        hello();
        assertEquals(SynchronizationState.DownloadStatus.FAILED, SynchronizationState.getDownloadStatus());
        assertEquals("El perfil solicitado no existe en el servidor.", SynchronizationState.getDownloadMessage());
        assertFalse(SynchronizationState.isProfileMatching());
    }
}
