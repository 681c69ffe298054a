/*
 * Produces Spanish display names for key bindings. getTranslatedName first resolves the binding's
 * name through the game's language system. If the whole name matches an EXACT entry, ignoring
 * case, that text is returned. Otherwise the text is rewritten by replacing PHRASES entries and
 * then WORDS entries wherever they stand as whole words. All three tables are filled once in the
 * static initializer and walked in insertion order, so the order of the put calls decides which
 * entry wins when entries overlap; words with no entry stay in English, and word order is kept as
 * in the source.
 */
package com.galvoto.core.client.gui.page.controls;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

public final class ControlTranslator {
    /**
     * Whole-name translations, used only when the visible name equals a key ignoring case. They
     * cover names whose word-by-word result reads badly: "Inspect Key" would otherwise come out as
     * "Inspect Tecla", since "Inspect" has no WORDS entry.
     */
    private static final Map<String, String> EXACT = new LinkedHashMap<>();
    /**
     * Multi-word fragments replaced inside longer names before WORDS runs. A longer phrase must
     * come before any shorter one it contains. "Minimap Server Settings" is listed ahead of
     * "Server Settings"; in the other order that name would become "Minimap Configuración del
     * servidor", and the longer entry could no longer match.
     */
    private static final Map<String, String> PHRASES = new LinkedHashMap<>();
    /**
     * Single-word fallbacks, applied last. Matches need word boundaries, so "Map" leaves "Minimap"
     * alone and the later "Minimap" entry turns it into "Minimapa".
     */
    private static final Map<String, String> WORDS = new LinkedHashMap<>();

    static {
        EXACT.put("Inspect Key", "Tecla de inspección");

        EXACT.put("List Players' Alternative", "Lista alternativa de jugadores");
        EXACT.put("Toggle All WP Sets Render", "Mostrar/ocultar todos los conjuntos de waypoints");
        EXACT.put("Minimap Server Settings", "Configuración del minimapa del servidor");

        EXACT.put("Quick Waypoint", "Waypoint rápido");
        EXACT.put("Create Waypoint", "Crear waypoint");
        EXACT.put("Open Settings", "Abrir configuración");
        EXACT.put("Open Minimap Settings", "Abrir configuración del minimapa");
        EXACT.put("Open World Map", "Abrir mapa del mundo");
        EXACT.put("Toggle Minimap", "Mostrar/ocultar minimapa");
        EXACT.put("Toggle Waypoints", "Mostrar/ocultar waypoints");
        EXACT.put("Toggle Players", "Mostrar/ocultar jugadores");
        EXACT.put("Toggle Mobs", "Mostrar/ocultar criaturas");
        EXACT.put("Zoom In", "Acercar");
        EXACT.put("Zoom Out", "Alejar");
        EXACT.put("Next Waypoint", "Siguiente waypoint");
        EXACT.put("Previous Waypoint", "Waypoint anterior");
        EXACT.put("Open Inventory", "Abrir inventario");
        EXACT.put("Sort Inventory", "Ordenar inventario");

        EXACT.put("Server Settings", "Configuración del servidor");
        EXACT.put("Client Settings", "Configuración del cliente");
        EXACT.put("World Settings", "Configuración del mundo");
        EXACT.put("Toggle Fullscreen", "Alternar pantalla completa");
        EXACT.put("Reload", "Recargar");
        EXACT.put("Reset", "Restablecer");

        PHRASES.put("Minimap Server Settings", "Configuración del minimapa del servidor");
        PHRASES.put("Minimap Settings", "Configuración del minimapa");
        PHRASES.put("Server Settings", "Configuración del servidor");
        PHRASES.put("Client Settings", "Configuración del cliente");
        PHRASES.put("World Settings", "Configuración del mundo");
        PHRASES.put("Video Settings", "Configuración de video");
        PHRASES.put("Key Bindings", "Asignación de teclas");
        PHRASES.put("Key Bind", "Asignación de tecla");
        PHRASES.put("World Map", "Mapa del mundo");
        PHRASES.put("Full Screen", "Pantalla completa");
        PHRASES.put("Fullscreen", "Pantalla completa");
        PHRASES.put("Zoom In", "Acercar");
        PHRASES.put("Zoom Out", "Alejar");
        PHRASES.put("Move Forward", "Mover hacia adelante");
        PHRASES.put("Move Backward", "Mover hacia atrás");
        PHRASES.put("Move Left", "Mover a la izquierda");
        PHRASES.put("Move Right", "Mover a la derecha");
        PHRASES.put("Next Page", "Página siguiente");
        PHRASES.put("Previous Page", "Página anterior");
        PHRASES.put("Next Mode", "Modo siguiente");
        PHRASES.put("Previous Mode", "Modo anterior");
        PHRASES.put("Quick Waypoint", "Waypoint rápido");
        PHRASES.put("Create Waypoint", "Crear waypoint");
        PHRASES.put("Delete Waypoint", "Eliminar waypoint");
        PHRASES.put("Edit Waypoint", "Editar waypoint");
        PHRASES.put("Show Waypoints", "Mostrar waypoints");
        PHRASES.put("Hide Waypoints", "Ocultar waypoints");
        PHRASES.put("Open Menu", "Abrir menú");
        PHRASES.put("Close Menu", "Cerrar menú");
        PHRASES.put("Open Map", "Abrir mapa");
        PHRASES.put("Open Inventory", "Abrir inventario");
        PHRASES.put("Sort Inventory", "Ordenar inventario");
        PHRASES.put("Toggle Render", "Mostrar/ocultar");
        PHRASES.put("Toggle Display", "Mostrar/ocultar");
        PHRASES.put("Toggle Overlay", "Mostrar/ocultar superposición");

        WORDS.put("Open", "Abrir");
        WORDS.put("Close", "Cerrar");
        WORDS.put("Enable", "Activar");
        WORDS.put("Disable", "Desactivar");
        WORDS.put("Enabled", "Activado");
        WORDS.put("Disabled", "Desactivado");
        WORDS.put("Show", "Mostrar");
        WORDS.put("Hide", "Ocultar");
        // Here "Toggle" becomes "Alternar", while the EXACT and PHRASES entries use
        // "Mostrar/ocultar". So "Toggle Minimap" gets the exact text, but an unlisted "Toggle
        // Grid" yields "Alternar Cuadrícula".
        WORDS.put("Toggle", "Alternar");
        WORDS.put("Next", "Siguiente");
        WORDS.put("Previous", "Anterior");
        WORDS.put("Forward", "Adelante");
        WORDS.put("Backward", "Atrás");
        WORDS.put("Left", "Izquierda");
        WORDS.put("Right", "Derecha");
        WORDS.put("Up", "Arriba");
        WORDS.put("Down", "Abajo");
        WORDS.put("Settings", "Configuración");
        WORDS.put("Setting", "Configuración");
        WORDS.put("Configuration", "Configuración");
        WORDS.put("Config", "Configuración");
        WORDS.put("Server", "Servidor");
        WORDS.put("Client", "Cliente");
        WORDS.put("World", "Mundo");
        WORDS.put("Map", "Mapa");
        WORDS.put("Minimap", "Minimapa");
        WORDS.put("Waypoint", "Waypoint");
        WORDS.put("Waypoints", "Waypoints");
        WORDS.put("Player", "Jugador");
        WORDS.put("Players", "Jugadores");
        WORDS.put("Entity", "Entidad");
        WORDS.put("Entities", "Entidades");
        WORDS.put("Mob", "Criatura");
        WORDS.put("Mobs", "Criaturas");
        WORDS.put("Inventory", "Inventario");
        WORDS.put("Item", "Objeto");
        WORDS.put("Items", "Objetos");
        WORDS.put("Block", "Bloque");
        WORDS.put("Blocks", "Bloques");
        WORDS.put("Chunk", "Chunk");
        WORDS.put("Chunks", "Chunks");
        WORDS.put("Dimension", "Dimensión");
        WORDS.put("Dimensions", "Dimensiones");
        WORDS.put("Coordinates", "Coordenadas");
        WORDS.put("Position", "Posición");
        WORDS.put("Camera", "Cámara");
        WORDS.put("Render", "Mostrar");
        WORDS.put("Rendering", "Visualización");
        WORDS.put("Display", "Mostrar");
        WORDS.put("Overlay", "Superposición");
        WORDS.put("Grid", "Cuadrícula");
        WORDS.put("Marker", "Marcador");
        WORDS.put("Markers", "Marcadores");
        WORDS.put("Menu", "Menú");
        WORDS.put("Page", "Página");
        WORDS.put("Search", "Buscar");
        WORDS.put("Sort", "Ordenar");
        WORDS.put("Filter", "Filtro");
        WORDS.put("Save", "Guardar");
        WORDS.put("Load", "Cargar");
        WORDS.put("Reload", "Recargar");
        WORDS.put("Reset", "Restablecer");
        WORDS.put("Default", "Predeterminado");
        WORDS.put("Add", "Agregar");
        WORDS.put("Remove", "Eliminar");
        WORDS.put("Delete", "Eliminar");
        WORDS.put("Edit", "Editar");
        WORDS.put("Select", "Seleccionar");
        WORDS.put("Selected", "Seleccionado");
        WORDS.put("Mode", "Modo");
        WORDS.put("Alternative", "Alternativo");
        WORDS.put("Quick", "Rápido");
        WORDS.put("Key", "Tecla");
        WORDS.put("Keys", "Teclas");
        WORDS.put("List", "Lista");
        WORDS.put("All", "Todos");
        WORDS.put("Chat", "Chat");
        WORDS.put("Attack", "Atacar");
        WORDS.put("Use", "Usar");
        WORDS.put("Jump", "Saltar");
        WORDS.put("Sprint", "Correr");
        WORDS.put("Sneak", "Agacharse");
        WORDS.put("Drop", "Soltar");
        WORDS.put("Pick", "Recoger");
        WORDS.put("Swap", "Intercambiar");
        WORDS.put("Cycle", "Cambiar");
        WORDS.put("Increase", "Aumentar");
        WORDS.put("Decrease", "Disminuir");
        WORDS.put("Zoom", "Zoom");
        WORDS.put("Center", "Centrar");
        WORDS.put("Cave", "Cueva");
        WORDS.put("Night", "Noche");
        WORDS.put("Day", "Día");
        WORDS.put("Info", "Información");
        WORDS.put("Information", "Información");
    }

    private ControlTranslator() {
    }

    /**
     * Returns an empty component for a null binding. Every other path returns a literal, so the
     * text is fixed when this is called rather than looked up again on render.
     */
    public static Component getTranslatedName(KeyMapping keyMapping) {
        if (keyMapping == null) {
            return Component.empty();
        }

        // getString on a translatable component yields the localized text, or the raw translation
        // key when the current language has no entry for it.
        Component minecraftTranslation = Component.translatable(keyMapping.getName());

        String visibleName = minecraftTranslation.getString();
        // Falls back to the raw name, so the lookups below always get non-blank input when the key
        // itself is not blank.
        if (visibleName == null || visibleName.isBlank()) {
            visibleName = keyMapping.getName();
        }

        String exact = findIgnoreCase(EXACT, visibleName);
        if (exact != null) {
            return Component.literal(exact);
        }

        // Phrases run before single words, so "Zoom In" becomes "Acercar" rather than being
        // handled word by word. WORDS then scans the already rewritten text, but it only changes
        // Spanish output where that output contains a WORDS key as a whole word.
        String translated = translateMap(visibleName, PHRASES);
        translated = translateMap(translated, WORDS);

        // Collapses runs of whitespace, including any carried over from the visible name, into
        // single spaces and trims both ends.
        translated = translated.replaceAll("\\s+", " ").trim();

        return Component.literal(translated);
    }

    /**
     * Linear scan that returns the value of the first entry, in insertion order, whose key equals
     * the text ignoring case. A null result tells the caller to fall through to phrase and word
     * replacement.
     */
    private static String findIgnoreCase(Map<String, String> map, String text) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(text)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Applies every entry in turn to the output of the previous one, so later entries see the
     * replacements made by earlier ones.
     */
    private static String translateMap(String text, Map<String, String> translations) {
        String result = text;

        for (Map.Entry<String, String> entry : translations.entrySet()) {
            result = replaceExpressionIgnoreCase(result, entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Replaces each whole-word, case-insensitive occurrence of target with replacement and copies
     * all other text unchanged. A null or empty source or target returns source as is. Example:
     * for source "Open Minimap" and target "Map", the match at index 9 is preceded by 'i', so it
     * is rejected and the string comes back unchanged.
     */
    private static String replaceExpressionIgnoreCase(String source, String target, String replacement) {
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
            return source;
        }

        // Each char is lowered on its own, independent of the user's locale, so the lowered copy
        // keeps the original's length (the Turkish dotted capital I would otherwise become two
        // chars) and indices found in it can be reused on the original.
        String lowerSource = lowerCaseEachChar(source);
        String lowerTarget = lowerCaseEachChar(target);

        StringBuilder result = new StringBuilder();

        int currentIndex = 0;

        while (currentIndex < source.length()) {
            int foundIndex = lowerSource.indexOf(lowerTarget, currentIndex);

            if (foundIndex < 0) {
                result.append(source.substring(currentIndex));
                break;
            }

            // The end index uses target.length() because the match was located with lowerTarget,
            // whose length is the same.
            int endIndex = foundIndex + target.length();

            // A match counts only if the characters on both sides are not word characters; the
            // ends of the string count as boundaries. Spaces and apostrophes are boundaries, so
            // "Players" in "List Players' Alternative" matches.
            boolean validStart = foundIndex == 0 || !isWordCharacter(source.charAt(foundIndex - 1));
            boolean validEnd = endIndex >= source.length() || !isWordCharacter(source.charAt(endIndex));

            if (validStart && validEnd) {
                result.append(source, currentIndex, foundIndex);
                result.append(replacement);
                // Resuming after the match means the inserted replacement is never rescanned for
                // this target.
                currentIndex = endIndex;
            } else {
                // A rejected match copies only one character past its start, so a valid occurrence
                // that begins inside it can still be found by the next search.
                result.append(source, currentIndex, foundIndex + 1);
                currentIndex = foundIndex + 1;
            }
        }

        return result.toString();
    }

    private static String lowerCaseEachChar(String text) {
        char[] characters = text.toCharArray();
        for (int index = 0; index < characters.length; index++) {
            characters[index] = Character.toLowerCase(characters[index]);
        }

        return new String(characters);
    }

    /**
     * Underscore counts as part of a word, so "Key_Map" contains no match for either "Key" or
     * "Map".
     */
    private static boolean isWordCharacter(char character) {
        return Character.isLetterOrDigit(character) || character == '_';
    }
}
