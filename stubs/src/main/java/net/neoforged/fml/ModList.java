// Stand-in of the game for running Dynamo Core here: the mods the start found.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private List<IModInfo> mods = List.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public void setMods(List<IModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    public boolean isLoaded(String modId) {
        return mods.stream().anyMatch(mod -> mod.getModId().equals(modId));
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
