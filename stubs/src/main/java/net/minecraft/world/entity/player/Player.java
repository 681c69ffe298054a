// Stand-in of the game for running Dynamo Core here: a player, known by name.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Player {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
