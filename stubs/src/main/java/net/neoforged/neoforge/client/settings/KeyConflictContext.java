// Stand-in of the game for running Dynamo Core here: the usual key mapping contexts.
package net.neoforged.neoforge.client.settings;

/**
 * The game also has GUI.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL,
    IN_GAME
}
