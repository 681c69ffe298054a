/*
 * Keeps the process-wide list of adapters for supported mods. initialize empties the list and then
 * registers the Jade adapter, and only adapters that report themselves installed are kept. Lookups
 * scan the list by id.
 */
package com.galvoto.core.integration;

import com.galvoto.core.integration.adapters.JadeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.ModList;

public final class ModRegistry {

    private static final List<DynamoModAdapter> ADAPTERS = new ArrayList<>();

    private ModRegistry() {}

    public static void initialize() {
        ADAPTERS.clear();
        register(new JadeAdapter());
    }

    public static void register(DynamoModAdapter adapter) {
        if (adapter == null) {
            return;
        }

        // Uninstalled mods are dropped here, so getAdapter later returns null for them.
        if (!adapter.isInstalled()) {
            return;
        }

        ADAPTERS.add(adapter);
    }

    public static List<DynamoModAdapter> getAdapters() {
        return Collections.unmodifiableList(ADAPTERS);
    }

    public static boolean isLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    /**
     * The first registered adapter whose id is exactly equal wins.
     */
    public static DynamoModAdapter getAdapter(String modId) {
        for (DynamoModAdapter adapter : ADAPTERS) {
            if (adapter.getId().equals(modId)) {
                return adapter;
            }
        }

        return null;
    }
}
