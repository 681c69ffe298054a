/*
 * Checks that the Synchronization page's button fails with a message before any server hello. Once
 * the hello round trip has run, the same button moves the manifest status to REQUESTING and then
 * to UP_TO_DATE over later ticks.
 */
package com.galvoto.core.client.gui.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvoto.core.TestGame;
import com.galvoto.core.client.gui.screen.DynamoMainScreen;
import com.galvoto.core.network.NetworkBootstrap;
import com.galvoto.core.network.SynchronizationState;
import com.galvoto.core.network.payload.ClientHelloPayload;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SynchronizationPageTest {
    @TempDir
    static Path gameDir;

    @Test
    void theButtonAsksForTheManifestOnlyAfterTheServerHello() throws Exception {
        Main client = TestGame.world(gameDir);
        // The window is opened directly rather than through F8.
        Minecraft.getInstance().setScreen(new DynamoMainScreen());
        // Fourth sidebar entry: 167 + 31 * 3 = 260.
        TestGame.click(200, 260, 0);

        TestGame.click(300, 455, 0);
        assertEquals(SynchronizationState.ManifestStatus.FAILED, SynchronizationState.getManifestStatus());
        assertEquals("No hay un servidor o perfil disponible para sincronizar.", SynchronizationState.getManifestMessage());

        // The hello carries this mod's version and the default profile; three ticks let the
        // exchange finish before isServerDetected is read.
        PacketDistributor.sendToServer(new ClientHelloPayload(NetworkBootstrap.MOD_VERSION, "default"), new CustomPacketPayload[0]);
        TestGame.ticks(client, 3);
        assertEquals(true, SynchronizationState.isServerDetected());
        TestGame.click(300, 455, 0);
        assertEquals(SynchronizationState.ManifestStatus.REQUESTING, SynchronizationState.getManifestStatus());
        // The status is REQUESTING right after the click and only reaches UP_TO_DATE once ticks
        // run.
        TestGame.ticks(client, 2);
        assertEquals(SynchronizationState.ManifestStatus.UP_TO_DATE, SynchronizationState.getManifestStatus());
    }
}
