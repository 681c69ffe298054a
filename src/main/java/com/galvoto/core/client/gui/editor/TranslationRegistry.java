/*
 * Turns translation keys or labels into Spanish display text through a chain of lookups. It tries
 * the game's own language entries first, then an exact-phrase table, then that table keyed by a
 * readable form of the key, and last a word-by-word table. Both tables are filled in the static
 * initializer and share normalization, so matches ignore case, punctuation and separator style.
 * register also lets callers add exact phrases later.
 */
package com.galvoto.core.client.gui.editor;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * Resolves translation keys without showing technical keys/routes to users.
 */
public final class TranslationRegistry {

    /**
     * Keyed by normalizeKey output, so every lookup must normalize the same way before calling
     * get.
     */
    private static final Map<String, String> EXACT_TRANSLATIONS = new LinkedHashMap<>();
    /**
     * Keyed by single lowercase words; translateWords strips non-alphanumerics from each word
     * before looking it up.
     */
    private static final Map<String, String> WORD_TRANSLATIONS = new LinkedHashMap<>();

    static {
        registerExactTranslations();
        registerWordTranslations();
    }

    private TranslationRegistry() {
    }

    public static String translate(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }

        // Component.translatable falls back to the key itself when no language entry exists, so a
        // differing string means the game has a real translation.
        String minecraftTranslation = Component.translatable(key).getString();
        if (!minecraftTranslation.equals(key)) {
            return minecraftTranslation;
        }

        // A dotted key is reduced to its last segment before matching. For example,
        // "config.showLoadWarnings" becomes "show load warnings", which hits the entry registered
        // as "Show Load Warnings".
        String normalizedKey = normalizeKey(key);
        String exactTranslation = EXACT_TRANSLATIONS.get(normalizedKey);
        if (exactTranslation != null) {
            return exactTranslation;
        }

        String readableText = makeReadable(key);
        String normalizedReadable = normalizeKey(readableText);
        exactTranslation = EXACT_TRANSLATIONS.get(normalizedReadable);
        if (exactTranslation != null) {
            return exactTranslation;
        }

        // Word-by-word fallback keeps the source word order. For example, "render_distance" reads
        // as "render distance" and comes out as "Renderizado distancia".
        return translateWords(readableText);
    }

    /**
     * Null or blank inputs are ignored. A phrase with the same normalized form as an existing one
     * overwrites it, so the last registration wins.
     */
    public static void register(String source, String translation) {
        if (source == null || source.isBlank() || translation == null || translation.isBlank()) {
            return;
        }
        EXACT_TRANSLATIONS.put(normalizeKey(source), translation);
    }

    private static void registerExactTranslations() {
        register("Experimental Forge Light Pipeline Enabled", "Canal de iluminación experimental de Forge");
        register("Log Untranslated Configuration Warnings", "Registrar advertencias de configuraciones sin traducir");
        register("Show Load Warnings", "Mostrar advertencias de carga");
        register("Enabled", "Habilitado");
        register("Name", "Nombre");
        register("Version", "Versión");
        register("Profile", "Perfil");
        register("Active Profile", "Perfil activo");
        register("Configuration", "Configuración");
        register("Configurations", "Configuraciones");
        register("Missing Keybinds", "Teclas faltantes");
        register("Detected Keybinds", "Teclas detectadas");
        register("Open Menu", "Abrir menú");
    }

    private static void registerWordTranslations() {
        registerWord("experimental", "experimental");
        registerWord("forge", "Forge");
        registerWord("light", "iluminación");
        registerWord("pipeline", "canal");
        registerWord("enabled", "habilitado");
        registerWord("disabled", "deshabilitado");
        registerWord("show", "mostrar");
        registerWord("hide", "ocultar");
        registerWord("load", "carga");
        registerWord("loading", "carga");
        registerWord("warning", "advertencia");
        registerWord("warnings", "advertencias");
        registerWord("log", "registrar");
        registerWord("untranslated", "sin traducir");
        registerWord("configuration", "configuración");
        registerWord("configurations", "configuraciones");
        registerWord("active", "activo");
        registerWord("profile", "perfil");
        registerWord("profiles", "perfiles");
        registerWord("name", "nombre");
        registerWord("version", "versión");
        registerWord("value", "valor");
        registerWord("values", "valores");
        registerWord("general", "general");
        registerWord("client", "cliente");
        registerWord("server", "servidor");
        registerWord("common", "común");
        registerWord("key", "tecla");
        registerWord("keys", "teclas");
        registerWord("keybind", "tecla asignada");
        registerWord("keybinds", "teclas asignadas");
        registerWord("open", "abrir");
        registerWord("close", "cerrar");
        registerWord("menu", "menú");
        registerWord("default", "predeterminado");
        registerWord("missing", "faltante");
        registerWord("detected", "detectado");
        registerWord("true", "verdadero");
        registerWord("false", "falso");
        registerWord("distance", "distancia");
        registerWord("render", "renderizado");
        registerWord("overlay", "superposición");
        registerWord("background", "fondo");
        registerWord("foreground", "primer plano");
        registerWord("color", "color");
        registerWord("size", "tamaño");
        registerWord("width", "ancho");
        registerWord("height", "alto");
        registerWord("scale", "escala");
        registerWord("minimum", "mínimo");
        registerWord("maximum", "máximo");
        registerWord("min", "mín.");
        registerWord("max", "máx.");
        registerWord("mode", "modo");
        registerWord("type", "tipo");
        registerWord("category", "categoría");
        registerWord("allow", "permitir");
        registerWord("prevent", "impedir");
        registerWord("use", "usar");
        registerWord("save", "guardar");
        registerWord("sync", "sincronizar");
        registerWord("synchronization", "sincronización");
    }

    /**
     * Only lowercases the source and does not run normalizeKey, so an entry is found only as a
     * single plain word.
     */
    private static void registerWord(String source, String translation) {
        WORD_TRANSLATIONS.put(source.toLowerCase(Locale.ROOT), translation);
    }

    private static String translateWords(String source) {
        if (source == null || source.isBlank()) {
            return "";
        }

        // Splitting on whitespace runs means a translated result is rejoined with single spaces.
        String[] words = source.trim().split("\\s+");
        StringBuilder result = new StringBuilder();
        boolean translatedAnything = false;

        for (String word : words) {
            // Punctuation is dropped only for the lookup, yet a matched word is replaced whole.
            // For example, "warnings:" yields "advertencias" without the colon, while unmatched
            // words are kept exactly as written.
            String cleaned = word.replaceAll("[^A-Za-z0-9]", "");
            String translated = WORD_TRANSLATIONS.get(cleaned.toLowerCase(Locale.ROOT));
            if (result.length() > 0) {
                result.append(' ');
            }
            if (translated != null) {
                result.append(translated);
                translatedAnything = true;
            } else {
                result.append(word);
            }
        }

        String translatedText = result.toString().trim();
        // When no word matched, the untouched source is returned instead of the rebuilt string, so
        // its original spacing survives.
        if (translatedAnything && !translatedText.isEmpty()) {
            return capitalize(translatedText);
        }
        return source;
    }

    private static String makeReadable(String key) {
        String simpleName = key;
        int lastDot = simpleName.lastIndexOf('.');
        // The bounds check leaves a key ending in a dot whole, since nothing follows that dot.
        if (lastDot >= 0 && lastDot < simpleName.length() - 1) {
            simpleName = simpleName.substring(lastDot + 1);
        }

        // Underscores and hyphens become spaces, and camelCase splits at each lower-to-upper
        // boundary. For example, "maxRenderDistance" becomes "max Render Distance", while an
        // all-caps run such as "GUIScale" stays joined.
        return simpleName
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Keeps lowercase ASCII letters, digits, spaces and the Spanish accented vowels, ü and ñ. As a
     * result, "Show Load-Warnings!" and "show_load_warnings" both normalize to "show load
     * warnings".
     */
    private static String normalizeKey(String text) {
        return makeReadable(text)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9áéíóúüñ ]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Uppercases only the first character and leaves the rest as given.
     */
    private static String capitalize(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }
}
