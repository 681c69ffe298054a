// Stand-in of the game for running Dynamo Core here: a saved world's data.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
