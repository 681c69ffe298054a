/*
 * Stores a lowercased search text and narrows an array of key mappings to those whose getName
 * value contains it, ignoring case.
 */
package com.galvoto.core.client.gui.page.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;

public final class ControlFilter {

    private String filter = "";

    public void setFilter(String text) {
        // Null becomes empty, and the text is lowercased once here so apply only lowercases the
        // mapping names.
        this.filter = (text == null) ? "" : text.toLowerCase(Locale.ROOT);
    }

    public String getFilter() {
        return filter;
    }

    /**
     * A blank filter, including one made only of spaces, returns the same array unchanged;
     * otherwise a new array keeps the matches in their original order.
     */
    public KeyMapping[] apply(KeyMapping[] mappings) {
        if (filter.isBlank()) {
            return mappings;
        }

        List<KeyMapping> result = new ArrayList<>();

        for (KeyMapping mapping : mappings) {
            String name = mapping.getName().toLowerCase(Locale.ROOT);

            if (name.contains(filter)) {
                result.add(mapping);
            }
        }

        return result.toArray(KeyMapping[]::new);
    }
}
