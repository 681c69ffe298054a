/*
 * Checks how ControlTranslator turns an English control name into Spanish text, by whole phrase or
 * word by word, and that null gives empty text.
 */
package com.galvoto.core.client.gui.page.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

class ControlTranslatorTest {
    private static String translate(String name) {
        return ControlTranslator.getTranslatedName(new KeyMapping(name, 65, "key.categories.misc")).getString();
    }

    @Test
    void exactPhraseAndWordTranslations() {
        assertEquals("Tecla de inspección", translate("inspect key"));
        assertEquals("Alternar Mapa del mundo", translate("Toggle World Map"));
        assertEquals("Alternar Minimapa", translate("Toggle   Minimap "));
        // minimap inside the longer token minimapmarker_x is left as it is, and the padded name
        // above comes out with single spaces.
        assertEquals("Mostrar minimapmarker_x", translate("Show minimapmarker_x"));
        assertEquals("", ControlTranslator.getTranslatedName(null).getString());
    }

    @Test
    void dottedCapitalIKeepsMatchesAligned() {
        // Java lowercases İ to two characters, so these cases check that words after one or
        // several İ are still matched and replaced in the right place.
        assertEquals("İ Mapa", translate("İ Map"));
        assertEquals("İİİ Arriba", translate("İİİ Up"));
    }
}
