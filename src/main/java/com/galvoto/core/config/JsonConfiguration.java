/*
 * Keeps a JSON file as one in-memory object tree and reads and writes it through dotted keys,
 * where 'a.b.c' walks nested objects a and b down to member c. load() replaces the tree from disk,
 * falling back to an empty object when the file is missing, unreadable or not an object. save()
 * pretty-prints the current tree back to the file. get and contains walk the path through
 * findElement, and remove does a similar walk. The setters instead create missing levels as they
 * go down. keys() flattens the tree back into dotted keys, listing only leaves.
 */
package com.galvoto.core.config;

import com.galvoto.core.DynamoCore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lector y escritor de archivos JSON.
 */
public final class JsonConfiguration implements Configuration {

    /**
     * Pretty printing gives indented, multi-line output on save. get also uses this instance, so
     * object and array values come back as indented JSON text.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private final Path filePath;

    /**
     * Replaced wholesale by load(); every read and write goes through this object.
     */
    private JsonObject root = new JsonObject();

    public JsonConfiguration(Path filePath) {
        this.filePath = filePath;
    }

    @Override
    public void load() {
        // Reset first, so a missing or failing file never leaves the previous contents in place.
        root = new JsonObject();

        if (Files.notExists(filePath)) {
            DynamoCore.LOGGER.info(
                    "El archivo JSON todavía no existe: {}",
                    filePath.toAbsolutePath()
            );

            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(
                filePath,
                StandardCharsets.UTF_8
        )) {
            // An empty file parses to JSON null, which the next branch treats as an empty object.
            // Malformed input throws into the catch below, which also resets the tree.
            JsonElement element = JsonParser.parseReader(reader);

            if (element.isJsonNull()) {
                root = new JsonObject();
            } else if (element.isJsonObject()) {
                root = element.getAsJsonObject();
            } else {
                // A top-level array or primitive is rejected. It is logged and replaced by an
                // empty object, and the success log below is skipped.
                DynamoCore.LOGGER.error(
                        "El archivo JSON debe contener un objeto principal: {}",
                        filePath.toAbsolutePath()
                );

                root = new JsonObject();
                return;
            }

            DynamoCore.LOGGER.info(
                    "Configuración JSON cargada: {}",
                    filePath.toAbsolutePath()
            );
        } catch (Exception exception) {
            root = new JsonObject();

            DynamoCore.LOGGER.error(
                    "No se pudo leer la configuración JSON: {}",
                    filePath.toAbsolutePath(),
                    exception
            );
        }
    }

    /**
     * Writes the whole tree and replaces the file. An IOException is logged and not rethrown, so
     * the caller gets no signal that the save failed.
     */
    @Override
    public void save() {
        try {
            Path parent = filePath.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (BufferedWriter writer = Files.newBufferedWriter(
                    filePath,
                    StandardCharsets.UTF_8
            )) {
                GSON.toJson(root, writer);
            }

            DynamoCore.LOGGER.info(
                    "Configuración JSON guardada: {}",
                    filePath.toAbsolutePath()
            );
        } catch (IOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo guardar la configuración JSON: {}",
                    filePath.toAbsolutePath(),
                    exception
            );
        }
    }

    /**
     * Primitives come back as their plain string, so the number 1 gives '1' and true gives 'true'.
     * Objects and arrays come back as JSON text. A missing key or JSON null gives null.
     */
    @Override
    public String get(String key) {
        JsonElement element = findElement(key);

        if (element == null || element.isJsonNull()) {
            return null;
        }

        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            return primitive.getAsString();
        }

        return GSON.toJson(element);
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        // Because JSON null also gives null here, a key holding null yields the default even
        // though contains reports it as present.
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public void set(String key, String value) {
        validateKey(key);

        if (value == null) {
            throw new IllegalArgumentException(
                    "El valor no puede ser null."
            );
        }

        // Strings are stored as JSON strings, so set('a', "1") writes the string "1" rather than
        // the number 1.
        setElement(key, new JsonPrimitive(value));
    }

    public void setBoolean(String key, boolean value) {
        validateKey(key);
        setElement(key, new JsonPrimitive(value));
    }

    public void setNumber(String key, Number value) {
        validateKey(key);

        if (value == null) {
            throw new IllegalArgumentException(
                    "El número no puede ser null."
            );
        }

        setElement(key, new JsonPrimitive(value));
    }

    /**
     * True for any existing member, including one holding JSON null or an object. For example,
     * contains('engine') is true once 'engine.enabled' is set.
     */
    @Override
    public boolean contains(String key) {
        return findElement(key) != null;
    }

    /**
     * Walks to the parent of the last segment without creating anything, and does nothing if any
     * level is missing or not an object. Removing a key that names an object drops its whole
     * subtree.
     */
    @Override
    public void remove(String key) {
        validateKey(key);

        String[] parts = splitKey(key);
        JsonObject parent = root;

        for (int index = 0; index < parts.length - 1; index++) {
            JsonElement element = parent.get(parts[index]);

            if (element == null || !element.isJsonObject()) {
                return;
            }

            parent = element.getAsJsonObject();
        }

        parent.remove(parts[parts.length - 1]);
    }

    /**
     * Only leaves are listed. After setting 'a.b' and 'a.c' the result is 'a.b' and 'a.c', not
     * 'a', and an empty nested object adds no key. LinkedHashSet keeps the tree's member order.
     */
    @Override
    public Set<String> keys() {
        Set<String> result = new LinkedHashSet<>();
        collectKeys(root, "", result);
        return Collections.unmodifiableSet(result);
    }

    @Override
    public boolean isEmpty() {
        // Counts only top-level members, so a root holding one empty object is not empty.
        return root.size() == 0;
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    /**
     * Returns null as soon as a segment is missing or a value along the way is not an object. For
     * example, 'a.b' gives null when a is the string 'x'.
     */
    private JsonElement findElement(String key) {
        validateKey(key);

        JsonElement current = root;
        String[] parts = splitKey(key);

        for (String part : parts) {
            if (!current.isJsonObject()) {
                return null;
            }

            current = current.getAsJsonObject().get(part);

            if (current == null) {
                return null;
            }
        }

        return current;
    }

    /**
     * Intermediate levels that are missing or hold a non-object value are replaced by new empty
     * objects, so setting 'a.b' when a is 5 discards the 5. The last segment overwrites any
     * existing value, including a whole object.
     */
    private void setElement(String key, JsonElement value) {
        String[] parts = splitKey(key);
        JsonObject parent = root;

        for (int index = 0; index < parts.length - 1; index++) {
            String part = parts[index];
            JsonElement element = parent.get(part);

            if (element == null || !element.isJsonObject()) {
                JsonObject child = new JsonObject();
                parent.add(part, child);
                parent = child;
            } else {
                parent = element.getAsJsonObject();
            }
        }

        parent.add(parts[parts.length - 1], value);
    }

    private void collectKeys(
            JsonObject object,
            String prefix,
            Set<String> keys
    ) {
        for (String name : object.keySet()) {
            String fullKey = prefix.isEmpty()
                    ? name
                    : prefix + "." + name;

            JsonElement element = object.get(name);

            if (element != null && element.isJsonObject()) {
                collectKeys(
                        element.getAsJsonObject(),
                        fullKey,
                        keys
                );
            } else {
                keys.add(fullKey);
            }
        }
    }

    /**
     * Splits on literal dots. validateKey has already refused leading, trailing and doubled dots,
     * so no segment is empty.
     */
    private String[] splitKey(String key) {
        return key.split("\\.");
    }

    /**
     * Every method that takes a key reaches this check, either directly or through findElement or
     * get.
     */
    private void validateKey(String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException(
                    "La clave no puede estar vacía."
            );
        }

        // Keys such as '.a' or 'a..b' would produce an empty segment when split, so they are
        // refused.
        if (key.startsWith(".") || key.endsWith(".") || key.contains("..")) {
            throw new IllegalArgumentException(
                    "La clave JSON no es válida: " + key
            );
        }
    }
}
