/*
 * Runs a separate server JVM and a client, each in its own folder, and checks incremental profile
 * sync between them. The server's "equipo" profile has big.bin and opciones.toml at nivel 3, while
 * the client's copy lacks big.bin and has nivel 1. The client ticks until sync completes, and then
 * the installed files, the config copy, the backup and the profile listing are checked. The same
 * connection is then reused to force a hash failure through ClientIncrementalSyncService, and to
 * send bad file requests straight to the server.
 */
package com.galvoto.core.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.payload.ProfileFileChunkPayload;
import com.galvoto.core.network.payload.ProfileFileRequestPayload;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client joins a stand-in dedicated server, in its own process and folder, that requires "equipo". */
class IncrementalSyncTest {
    @TempDir
    static Path root;
    /**
     * Static so stopServer can end the process after the test.
     */
    static Process server;

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * Lays out a profile: profile.toml with its name, mods/opciones.toml with the given text, and
     * big.bin only when content is given; returns the profile folder.
     */
    private static Path writeProfile(Path gameDir, byte[] big, String options) throws Exception {
        Path profile = gameDir.resolve("config/dynamocore/profiles/equipo");
        Files.createDirectories(profile.resolve("mods"));
        Files.writeString(profile.resolve("profile.toml"), "[profile]\nname = \"equipo\"\n");
        Files.writeString(profile.resolve("mods/opciones.toml"), options);
        if (big != null) {
            Files.write(profile.resolve("big.bin"), big);
        }
        return profile;
    }

    private static void tickUntil(Main client, BooleanSupplier done) throws Exception {
        // Up to 400 ticks with 20 ms pauses, about eight seconds plus tick time, stopping as soon
        // as the condition holds; on timeout the failure shows the sync's own message.
        for (int tick = 0; tick < 400 && !done.getAsBoolean(); tick++) {
            client.tick();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean(), SynchronizationState.getIncrementalMessage());
    }

    @Test
    void missingAndModifiedFilesAreFetchedInChunksAndInstalled() throws Exception {
        // Seeded with 7 so every run sends the same bytes.
        byte[] big = new byte[60000];
        new Random(7).nextBytes(big);
        Path serverDir = root.resolve("server");
        writeProfile(serverDir, big, "nivel = 3\n");
        // The server settings name only the required profile.
        Files.writeString(serverDir.resolve("config/dynamocore/server-synchronization.properties"), "requiredProfile=equipo\n");
        Path clientDir = root.resolve("client");
        Path local = writeProfile(clientDir, null, "nivel = 1\n");

        // Port 0 makes the system pick a free port, which is released at once so the server can
        // bind it.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Same java binary and classpath as the test, so the server runs these very classes;
        // headless so no window is opened.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main",
                "--gameDir", serverDir.toString(), "--port", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Waits for the ready line so the client does not connect too early; the loop also ends if
        // the process closes its output.
        while ((line = output.readLine()) != null && !line.startsWith("Stand-in server listening")) {
            continue;
        }
        // Keeps draining the server's output so it cannot block on a full pipe; as a daemon
        // thread, it does not keep the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(ignored -> { }));
        drain.setDaemon(true);
        drain.start();

        Main client = Main.start("--gameDir", clientDir.toString(), "--server", "127.0.0.1:" + port);
        // Both must hold: files fetched, and the manifest reported up to date.
        tickUntil(client, () -> SynchronizationState.getIncrementalStatus() == SynchronizationState.IncrementalStatus.COMPLETED
                && SynchronizationState.getManifestStatus() == SynchronizationState.ManifestStatus.UP_TO_DATE);

        assertArrayEquals(big, Files.readAllBytes(local.resolve("big.bin")));
        assertEquals("nivel = 3\n", Files.readString(local.resolve("mods/opciones.toml")));
        // The file under the profile's mods folder is also installed as config/opciones.toml.
        assertEquals("nivel = 3\n", Files.readString(clientDir.resolve("config/opciones.toml")));
        // The replaced local file, still at nivel 1, is kept somewhere under the profile's backup
        // folder.
        Path backups = ProfileManager.getProfilesDirectory().resolve(".sync-backups/equipo");
        try (Stream<Path> saved = Files.walk(backups)) {
            Path backup = saved.filter(path -> path.endsWith("mods/opciones.toml")).findFirst().orElseThrow();
            assertEquals("nivel = 1\n", Files.readString(backup));
        }
        // Dot-named folders such as .sync-backups are not listed as profiles.
        assertTrue(ProfileManager.listProfiles().stream().noneMatch(name -> name.startsWith(".")));

        // A file whose content never matches the expected hash is asked for three times, then fails.
        ClientIncrementalSyncService.begin(ClientProfileManifestComparator.ComparisonResult.success("equipo", 1,
                List.of(), List.of(), List.of("mods/opciones.toml"), List.of(), Map.of("mods/opciones.toml", "0".repeat(64))));
        tickUntil(client, () -> SynchronizationState.getIncrementalStatus() == SynchronizationState.IncrementalStatus.FAILED);
        assertEquals("El hash SHA-256 del archivo no coincide. Se agotaron los reintentos.", SynchronizationState.getIncrementalMessage());
        // 30 bytes is three tries of the 10-byte "nivel = 3\n".
        assertEquals(30L, SynchronizationState.getIncrementalReceivedBytes());

        // The server answers a request outside the required profile's files with a refusal chunk.
        List<ProfileFileChunkPayload> chunks = new ArrayList<>();
        // Records each chunk the server sends back instead of handling it.
        new PayloadRegistrar(NetworkBootstrap.NETWORK_VERSION).playToClient(ProfileFileChunkPayload.TYPE,
                ProfileFileChunkPayload.STREAM_CODEC, (payload, context) -> chunks.add(payload));
        // Refusal cases: a path climbing out with .., an absolute path, a folder, a transfer id
        // containing a space, and a profile other than the required one.
        List<ProfileFileRequestPayload> refused = List.of(
                new ProfileFileRequestPayload("t1", "equipo", "../../server-synchronization.properties"),
                new ProfileFileRequestPayload("t2", "equipo", "/etc/hostname"),
                new ProfileFileRequestPayload("t3", "equipo", "mods"),
                new ProfileFileRequestPayload("mal id", "equipo", "big.bin"),
                new ProfileFileRequestPayload("t5", "default", "profile.toml"));
        refused.forEach(request -> PacketDistributor.sendToServer(request, new CustomPacketPayload[0]));
        tickUntil(client, () -> chunks.size() == refused.size());
        // A refusal is a chunk with index -1 and no data.
        assertTrue(chunks.stream().allMatch(chunk -> chunk.chunkIndex() == -1 && chunk.data().length == 0));
    }
}
