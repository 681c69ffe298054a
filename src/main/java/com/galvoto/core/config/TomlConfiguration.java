/*
 * Reads and writes a flat subset of TOML, keeping every value in one insertion-ordered map under
 * the key "section.key", or just "key" at the root, as a String, Boolean, Long or Double. load
 * clears the map and refills it line by line. It uses removeComment and findEqualsPosition, which
 * track quoting so that '#' and '=' inside strings are kept. save regroups the keys by their last
 * dot through buildSections, then writes the root keys first and one header per section, with
 * formatValue rendering each value. Read and write errors are logged rather than thrown, so after
 * a failed read the map may be empty or only partly filled.
 */
package com.galvoto.core.config;

import com.galvoto.core.DynamoCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class TomlConfiguration implements Configuration {

    private final Path filePath;
    /**
     * Full dotted keys mapped to non-null values; insertion order decides the order of sections
     * and keys written by save.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public TomlConfiguration(Path filePath) {
        this.filePath = filePath;
    }

    @Override
    public void load() {
        // Clearing first means a missing file or a read error leaves no keys from an earlier load.
        values.clear();

        // A missing file is not an error: the map stays empty and nothing is created here; save
        // creates the file later.
        if (Files.notExists(filePath)) {
            DynamoCore.LOGGER.info("El archivo TOML todavía no existe: {}", filePath.toAbsolutePath());
            return;
        }

        String currentSection = "";
        int lineNumber = 0;

        try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            String line;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = removeComment(line).trim();

                if (line.isEmpty()) {
                    continue;
                }

                // A header sets the prefix for every following line; "[]" resets to the root, and
                // "[a.b]" makes "k = 1" land under "a.b.k".
                if (line.startsWith("[") && line.endsWith("]")) {
                    currentSection = line.substring(1, line.length() - 1).trim();
                    if (currentSection.isEmpty()) {
                        DynamoCore.LOGGER.warn("Sección TOML vacía en la línea {} de {}", lineNumber, filePath.toAbsolutePath());
                    }
                    continue;
                }

                // A line with no '=' outside quotes, such as a bare word, is skipped with a
                // warning rather than stopping the load.
                int equalsPosition = findEqualsPosition(line);
                if (equalsPosition < 0) {
                    DynamoCore.LOGGER.warn("Línea TOML ignorada en {}: {}", lineNumber, line);
                    continue;
                }

                // The key is taken as written, so a quoted key keeps its quote marks.
                String key = line.substring(0, equalsPosition).trim();
                String rawValue = line.substring(equalsPosition + 1).trim();

                if (key.isEmpty()) {
                    DynamoCore.LOGGER.warn("Clave TOML vacía en la línea {}", lineNumber);
                    continue;
                }

                // For example, "port = 8080" under "[server]" becomes "server.port" → 8080L; a
                // repeated key overwrites the value but keeps its first position in the map.
                String fullKey = currentSection.isEmpty() ? key : currentSection + "." + key;
                values.put(fullKey, parseValue(rawValue));
            }

            DynamoCore.LOGGER.info("Configuración TOML cargada: {}", filePath.toAbsolutePath());
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo leer la configuración TOML: {}", filePath.toAbsolutePath(), exception);
        }
    }

    @Override
    public void save() {
        try {
            Path parent = filePath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            Map<String, Map<String, Object>> sections = buildSections();

            try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                writer.write("# Configuracion TOML generada por Dynamo Core");
                writer.newLine();
                writer.newLine();

                // Root keys must be written before any header, because in this format every key
                // after a header belongs to that section.
                Map<String, Object> rootValues = sections.get("");
                if (rootValues != null) {
                    writeSectionValues(writer, rootValues);
                }

                for (Map.Entry<String, Map<String, Object>> section : sections.entrySet()) {
                    // buildSections always inserts the root first; it is skipped here because it
                    // was written above.
                    if (section.getKey().isEmpty()) {
                        continue;
                    }

                    writer.newLine();
                    writer.write("[" + section.getKey() + "]");
                    writer.newLine();
                    writeSectionValues(writer, section.getValue());
                }
            }

            DynamoCore.LOGGER.info("Configuración TOML guardada: {}", filePath.toAbsolutePath());
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo guardar la configuración TOML: {}", filePath.toAbsolutePath(), exception);
        }
    }

    @Override
    public String get(String key) {
        Object value = values.get(key);
        // Non-string values are rendered as text, so Boolean true gives "true", Long 8080 gives
        // "8080" and Double 1.0 gives "1.0".
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        // null only means the key is absent, since neither set, setBoolean, setNumber nor
        // parseValue ever store null.
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public void set(String key, String value) {
        validateKey(key);

        if (value == null) {
            throw new IllegalArgumentException("El valor no puede ser null.");
        }

        // Stored as a String, so save writes it quoted; set("a", "5") saves a = "5", which reloads
        // as the String "5", not a number.
        values.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        validateKey(key);
        // Stored as a Boolean, so it is written unquoted and reloads as a Boolean.
        values.put(key, value);
    }

    public void setNumber(String key, Number value) {
        validateKey(key);

        if (value == null) {
            throw new IllegalArgumentException("El número no puede ser null.");
        }

        // Any Number is written with String.valueOf and reloads as a Long or Double, depending on
        // whether the text has '.', 'e' or 'E'.
        values.put(key, value);
    }

    @Override
    public boolean contains(String key) {
        // Unlike remove, this does not validate the key; an invalid key simply reports false.
        return values.containsKey(key);
    }

    @Override
    public void remove(String key) {
        validateKey(key);
        values.remove(key);
    }

    @Override
    public Set<String> keys() {
        // A copy, so the caller sees a fixed snapshot that later changes to the map do not affect.
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    /**
     * Splits each key at its last dot, so "a.b.c" goes to section "a.b" as key "c", and a key
     * without a dot goes to the root; the root entry is inserted first so that it always exists
     * and comes first.
     */
    private Map<String, Map<String, Object>> buildSections() {
        Map<String, Map<String, Object>> sections = new LinkedHashMap<>();
        sections.put("", new LinkedHashMap<>());

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String fullKey = entry.getKey();
            int lastDot = fullKey.lastIndexOf('.');

            String section;
            String simpleKey;

            if (lastDot < 0) {
                section = "";
                simpleKey = fullKey;
            } else {
                section = fullKey.substring(0, lastDot);
                simpleKey = fullKey.substring(lastDot + 1);
            }

            sections.computeIfAbsent(section, ignored -> new LinkedHashMap<>())
                    .put(simpleKey, entry.getValue());
        }

        return sections;
    }

    private void writeSectionValues(BufferedWriter writer, Map<String, Object> sectionValues) throws IOException {
        for (Map.Entry<String, Object> entry : sectionValues.entrySet()) {
            writer.write(entry.getKey());
            writer.write(" = ");
            writer.write(formatValue(entry.getValue()));
            writer.newLine();
        }
    }

    /**
     * Checks run in order: empty gives "", quoted text is unquoted, true or false in any case
     * gives a Boolean, and then a number is tried; for example "1_000" gives 1000L, "3.5" gives
     * 3.5 and "1e3" gives 1000.0, while "abc" or "0x10" fall through as raw text.
     */
    private Object parseValue(String rawValue) {
        if (rawValue.isEmpty()) {
            return "";
        }

        if (isQuoted(rawValue)) {
            return unquote(rawValue);
        }

        if (rawValue.equalsIgnoreCase("true")) {
            return true;
        }

        if (rawValue.equalsIgnoreCase("false")) {
            return false;
        }

        // Underscores are dropped only for parsing; if parsing fails, the original text with its
        // underscores is returned.
        String normalizedNumber = rawValue.replace("_", "");

        try {
            if (normalizedNumber.contains(".") || normalizedNumber.contains("e") || normalizedNumber.contains("E")) {
                return Double.parseDouble(normalizedNumber);
            }

            return Long.parseLong(normalizedNumber);
        } catch (NumberFormatException ignored) {
            return rawValue;
        }
    }

    /**
     * Booleans and numbers are written bare and everything else is quoted; backslashes are escaped
     * first so the backslashes added by the later replacements are not doubled, so a"b becomes
     * "a\"b".
     */
    private String formatValue(Object value) {
        if (value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }

        String text = String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");

        return "\"" + text + "\"";
    }

    /**
     * Cuts the line at the first '#' outside quotes, so name = "a#b" # note becomes name = "a#b".
     * A backslash escapes only inside double quotes, which matches unquote treating single-quoted
     * text literally.
     */
    private String removeComment(String line) {
        boolean insideDoubleQuotes = false;
        boolean insideSingleQuotes = false;
        boolean escaped = false;

        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);

            if (escaped) {
                escaped = false;
                continue;
            }

            if (character == '\\' && insideDoubleQuotes) {
                escaped = true;
                continue;
            }

            if (character == '"' && !insideSingleQuotes) {
                insideDoubleQuotes = !insideDoubleQuotes;
                continue;
            }

            if (character == '\'' && !insideDoubleQuotes) {
                insideSingleQuotes = !insideSingleQuotes;
                continue;
            }

            if (character == '#' && !insideDoubleQuotes && !insideSingleQuotes) {
                return line.substring(0, index);
            }
        }

        return line;
    }

    /**
     * Uses the same quote and escape tracking as removeComment and returns the first unquoted '=',
     * so "k = a=b" splits into key "k" and the raw value "a=b"; -1 means there is none.
     */
    private int findEqualsPosition(String line) {
        boolean insideDoubleQuotes = false;
        boolean insideSingleQuotes = false;
        boolean escaped = false;

        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);

            if (escaped) {
                escaped = false;
                continue;
            }

            if (character == '\\' && insideDoubleQuotes) {
                escaped = true;
                continue;
            }

            if (character == '"' && !insideSingleQuotes) {
                insideDoubleQuotes = !insideDoubleQuotes;
                continue;
            }

            if (character == '\'' && !insideDoubleQuotes) {
                insideSingleQuotes = !insideSingleQuotes;
                continue;
            }

            if (character == '=' && !insideDoubleQuotes && !insideSingleQuotes) {
                return index;
            }
        }

        return -1;
    }

    private boolean isQuoted(String value) {
        // Requires at least two characters so that a lone quote is not read as an empty quoted
        // string; mixed quotes such as 'abc" are not quoted.
        if (value.length() < 2) {
            return false;
        }

        return value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'");
    }

    private String unquote(String value) {
        String content = value.substring(1, value.length() - 1);

        // Single-quoted content is returned without any escape processing.
        if (value.startsWith("'")) {
            return content;
        }

        // Decode escape sequences in a single pass so an escaped backslash is not re-read as part of another escape
        StringBuilder result = new StringBuilder(content.length());
        for (int index = 0; index < content.length(); index++) {
            char character = content.charAt(index);
            // A backslash that ends the content has nothing to escape and is kept as is.
            if (character != '\\' || index + 1 == content.length()) {
                result.append(character);
                continue;
            }
            char next = content.charAt(++index);
            switch (next) {
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case '"', '\\' -> result.append(next);
                // An unknown escape keeps both characters, so \q stays \q.
                default -> result.append('\\').append(next);
            }
        }

        return result.toString();
    }

    /**
     * Rejects null, blank and empty dot segments such as ".a", "a." or "a..b", which buildSections
     * would split into an empty section or key name; load never calls this.
     */
    private void validateKey(String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("La clave TOML no puede estar vacía.");
        }

        if (key.startsWith(".") || key.endsWith(".") || key.contains("..")) {
            throw new IllegalArgumentException("La clave TOML no es válida: " + key);
        }
    }
}
