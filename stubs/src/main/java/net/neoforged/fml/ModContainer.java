// Stand-in of the game for running Dynamo Core here: a loaded mod, with its mod event bus.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IEventBus eventBus;

    /**
     * modInfo is ignored; the game keeps it for getModId.
     */
    public ModContainer(IModInfo modInfo, IEventBus eventBus) {
        this.eventBus = eventBus;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
