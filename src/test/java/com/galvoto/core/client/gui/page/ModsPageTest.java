package com.galvoto.core.client.gui.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.config.TomlConfiguration;
import com.galvoto.core.config.profile.ProfileManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModsPageTest {
    @TempDir
    static Path gameDir;

    private static String value(Path file, String key) {
        TomlConfiguration configuration = new TomlConfiguration(file);
        configuration.load();
        return configuration.get(key);
    }

    @Test
    void theUniversalEditorChangesAConfigFileAndSavesItToTheProfile() throws Exception {
        Path file = gameDir.resolve("config/demo.toml");
        Files.createDirectories(file.getParent());
        // One option of each kind the editor handles: number, boolean, string and a key name.
        Files.writeString(file, "[a]\ncount = 5\nenabled = true\nname = \"hola\"\ntecla = \"key.keyboard.g\"\n");
        TestGame.worldWithMenu(gameDir);
        // The Mods sidebar entry, then two page clicks that lead to the editor for demo.toml.
        TestGame.click(200, 229, 0);
        TestGame.click(450, 170, 0);
        TestGame.click(400, 240, 0);
        assertTrue(TestGame.shownText().contains("demo.toml"));

        // Rows: a.count at 243, a.enabled at 270, a.name at 297, a.tecla at 324.
        TestGame.click(500, 275, 0);
        // Clicking the boolean row toggled it, and the file was written at once.
        assertEquals("false", value(file, "a.enabled"));
        // The buttons at the right of a number row step it: x 800 adds one and x 730 subtracts
        // one.
        TestGame.click(800, 250, 0);
        assertEquals("6", value(file, "a.count"));
        TestGame.click(730, 250, 0);
        assertEquals("5", value(file, "a.count"));

        // A click on the option's name edits the number instead of stepping it.
        TestGame.click(500, 250, 0);
        assertEquals("5", value(file, "a.count"));
        // Key 261 empties the field before typing, and 257 commits; only committing writes the
        // file.
        TestGame.key(261);
        TestGame.type("42");
        TestGame.key(257);
        assertEquals("42", value(file, "a.count"));

        TestGame.click(500, 302, 0);
        TestGame.key(261);
        TestGame.type("mundo");
        TestGame.key(257);
        assertEquals("mundo", value(file, "a.name"));
        // The top buttons at x 520 and 600 undo and redo the last change.
        TestGame.click(520, 180, 0);
        assertEquals("hola", value(file, "a.name"));
        TestGame.click(600, 180, 0);
        assertEquals("mundo", value(file, "a.name"));

        // While a key is being captured, the right mouse button is taken as the new binding.
        TestGame.click(500, 329, 0);
        TestGame.click(500, 329, 1);
        assertEquals("key.mouse.right", value(file, "a.tecla"));

        // The top button at x 700 copies the edited file unchanged into the active profile's mods
        // folder.
        TestGame.click(700, 180, 0);
        Path saved = ProfileManager.getActiveProfileDirectory().resolve("mods/demo.toml");
        assertEquals(Files.readString(file), Files.readString(saved));

        // The status line (the game's line height is 9) ends above the search field, whose text
        // is drawn 7 below the field's top.
        Map<String, Integer> drawnY = TestGame.shownTextY();
        assertTrue(drawnY.get("Correcto: guardado en perfil.") + 9 <= drawnY.get("Buscar opciones...") - 7);
    }
}
