// Stand-in of the game for running Dynamo Core here: where a payload came from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    /** On the server the sending ServerPlayer; on the client the local player. */
    Player player();
}
