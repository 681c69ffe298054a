// Stand-in of the game for running Dynamo Core here: which program is running.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
