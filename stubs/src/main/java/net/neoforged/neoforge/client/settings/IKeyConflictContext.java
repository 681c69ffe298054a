// Stand-in of the game for running Dynamo Core here: when a key mapping is active.
package net.neoforged.neoforge.client.settings;

/**
 * Lacks isActive and conflicts, which the game declares.
 */
public interface IKeyConflictContext {
}
