// Stand-in of the game for running Dynamo Core here: a loaded mod's id and name.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
