/*
 * Opens the Dynamo window with F8 in a running test client, clicks each sidebar entry in turn and
 * checks a text from that page, then closes the window with key 256.
 */
package com.galvoto.core.client.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.client.gui.screen.DynamoMainScreen;

import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamoMenuTest {
    @TempDir
    static Path gameDir;

    @Test
    void f8OpensTheWindowItsSidebarSwitchesPagesAndEscapeClosesIt() throws Exception {
        Main client = TestGame.world(gameDir);
        client.runLine("key f8");
        assertNull(TestGame.screen());
        // The key takes effect only on the next tick, hence the null check before it.
        client.tick();
        assertInstanceOf(DynamoMainScreen.class, TestGame.screen());
        assertTrue(TestGame.shownText().contains("Bienvenido a Dynamo Core"));

        String[] pageTexts = {"Controles detectados: 19", "Configuraciones guardadas: 0", "Buscar mods...",
                "Estado de sincronización"};
        for (int index = 0; index < pageTexts.length; index++) {
            // Entries sit 31 virtual units apart starting at 167, so y runs 167, 198, 229, 260;
            // TestGame.click halves both coordinates before passing them to the screen.
            TestGame.click(200, 167 + 31 * index, 0);
            assertTrue(TestGame.shownText().contains(pageTexts[index]), pageTexts[index]);
        }

        TestGame.key(256);
        assertNull(TestGame.screen());
    }
}
