// Stand-in of the game for running Dynamo Core here: who runs a command; the host prints replies.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<String> output;

    public CommandSourceStack(Consumer<String> output) {
        this.output = output;
    }

    /**
     * broadcastToAdmins is ignored here, unlike the game.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        output.accept(message.getString());
    }
}
