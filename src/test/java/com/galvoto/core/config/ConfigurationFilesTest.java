/*
 * Exercises ConfigurationEngine and its three file formats against a temporary game directory.
 * Values that are written and saved come back unchanged. open picks a class by extension and
 * refuses names that leave the config folder. The TOML and JSON readers cope with quoting,
 * comments, escapes, numbers and odd lines.
 */
package com.galvoto.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationFilesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void setUp() {
        FMLPaths.loadAbsolutePaths(gameDir);
    }

    @Test
    void eachFormatRoundTripsItsValues() {
        TomlConfiguration toml = ConfigurationEngine.openToml("a.toml");
        // The quote pair and the tab have to be escaped on save and restored on load.
        toml.set("title", "Dynamo \"Core\"\tfin");
        toml.setBoolean("render.fast", true);
        // Numbers come back as text: 12 stays 12 and 1.5 stays 1.5, with no trailing .0 on the
        // integer.
        toml.setNumber("render.distance", 12);
        toml.setNumber("render.scale.factor", 1.5);
        toml.save();
        TomlConfiguration tomlBack = ConfigurationEngine.openToml("a.toml");
        tomlBack.load();
        assertEquals("Dynamo \"Core\"\tfin", tomlBack.get("title"));
        assertEquals("true", tomlBack.get("render.fast"));
        assertEquals("12", tomlBack.get("render.distance"));
        assertEquals("1.5", tomlBack.get("render.scale.factor"));

        JsonConfiguration json = ConfigurationEngine.openJson("a.json");
        json.set("client.hud.color", "red");
        json.setNumber("client.hud.size", 3);
        json.save();
        JsonConfiguration jsonBack = ConfigurationEngine.openJson("a.json");
        jsonBack.load();
        assertEquals("red", jsonBack.get("client.hud.color"));
        assertEquals("3", jsonBack.get("client.hud.size"));
        // keys lists the full dotted paths of leaf values, not the intermediate client or
        // client.hud objects.
        assertEquals(Set.of("client.hud.color", "client.hud.size"), jsonBack.keys());

        PropertyConfiguration properties = ConfigurationEngine.openProperties("a.properties");
        // In a properties file the dots stay part of one flat key, and the non-ASCII value
        // survives save and load.
        properties.set("clave.con.puntos", "año");
        properties.save();
        PropertyConfiguration propertiesBack = ConfigurationEngine.openProperties("a.properties");
        propertiesBack.load();
        assertEquals("año", propertiesBack.get("clave.con.puntos"));
    }

    @Test
    void openPicksTheFormatAndRefusesUnknownOrEscapingNames() {
        assertInstanceOf(TomlConfiguration.class, ConfigurationEngine.open("x.TOML"));
        assertInstanceOf(JsonConfiguration.class, ConfigurationEngine.open("sub/x.json"));
        assertInstanceOf(PropertyConfiguration.class, ConfigurationEngine.open("x.properties"));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationEngine.open("x.yaml"));
        // A leading .. and a .. that climbs past the start after a subfolder are both refused, and
        // so are an absolute path and a blank name.
        assertThrows(IllegalArgumentException.class, () -> ConfigurationEngine.open("../x.toml"));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationEngine.open("sub/../../x.toml"));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationEngine.open(gameDir.resolve("x.toml").toString()));
        assertThrows(IllegalArgumentException.class, () -> ConfigurationEngine.open(" "));
    }

    @Test
    void tomlParserHandlesQuotesCommentsEscapesAndTypes() throws Exception {
        Path file = gameDir.resolve("parse.toml");
        Files.writeString(file, String.join("\n",
                "# comentario",
                "plain = \"a # no es comentario\" # comentario",
                "literal = 'C:\\ruta\\n'",
                "escaped = \"linea\\nsiguiente \\\"cita\\\" \\\\n \\q\"",
                "equals = \"x=y\"",
                "big = 1_000",
                "huge = 99999999999999999999",
                "[sec]",
                "flag = FALSE",
                "ratio = 2.5e1",
                "sin_valor",
                "= 3",
                "[[tabla]]",
                "dato = 1"));
        TomlConfiguration toml = new TomlConfiguration(file);
        toml.load();

        // The # inside quotes is kept, and the comment after the closing quote is dropped.
        assertEquals("a # no es comentario", toml.get("plain"));
        assertEquals("C:\\ruta\\n", toml.get("literal"));
        // Double-quoted escapes are decoded, while the unknown \q keeps its backslash; the
        // single-quoted literal above is not decoded at all.
        assertEquals("linea\nsiguiente \"cita\" \\n \\q", toml.get("escaped"));
        assertEquals("x=y", toml.get("equals"));
        // Underscores between digits are removed, and a number too big for a long is returned as
        // written.
        assertEquals("1000", toml.get("big"));
        assertEquals("99999999999999999999", toml.get("huge"));
        assertEquals("false", toml.get("sec.flag"));
        // FALSE reads as false, and 2.5e1 is given back as 25.0.
        assertEquals("25.0", toml.get("sec.ratio"));
        // A line with no = and a line with an empty key are both skipped.
        assertNull(toml.get("sec.sin_valor"));
        // An array-of-tables header is kept as a section named [tabla], brackets included.
        assertEquals("1", toml.get("[tabla].dato"));
        // Nine keys: plain, literal, escaped, equals, big, huge, sec.flag, sec.ratio and
        // [tabla].dato.
        assertEquals(9, toml.keys().size());

        // set refuses an empty path segment, a leading dot and a null value.
        assertThrows(IllegalArgumentException.class, () -> toml.set("a..b", "x"));
        assertThrows(IllegalArgumentException.class, () -> toml.set(".a", "x"));
        assertThrows(IllegalArgumentException.class, () -> toml.set("a", null));
    }

    @Test
    void jsonRefusesBadKeysAndReadsNestedObjectsAsText() throws Exception {
        Path file = gameDir.resolve("nested.json");
        Files.writeString(file, "{\"a\": {\"b\": [1, 2]}, \"c\": null}");
        JsonConfiguration json = new JsonConfiguration(file);
        json.load();

        assertTrue(json.get("a.b").contains("1"));
        assertNull(json.get("c"));
        // A JSON null reads as null from get, yet it still counts as a present key.
        assertTrue(json.contains("c"));
        assertThrows(IllegalArgumentException.class, () -> json.set("a.", "x"));

        Files.writeString(file, "[1, 2]");
        json.load();
        // A top-level array has no keys to read, so loading it leaves the configuration empty.
        assertTrue(json.isEmpty());
    }
}
