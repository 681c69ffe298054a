// Stand-in of the game for running Dynamo Core here: posted when the client joins a world or server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Carries no player or connection, unlike the game's event.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
