// Stand-in of the game for running Dynamo Core here: an unknown or incomplete command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
