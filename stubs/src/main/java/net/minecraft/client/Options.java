// Stand-in of the game for running Dynamo Core here: the game's options; save() writes the key
// mappings to options.txt in the game folder.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public KeyMapping[] keyMappings;

    private final Path optionsFile;

    public Options(Path gameDirectory, KeyMapping[] keyMappings) {
        this.optionsFile = gameDirectory.resolve("options.txt");
        this.keyMappings = keyMappings;
    }

    /**
     * Only key lines are written, and a failure throws, where the game logs it.
     */
    public void save() {
        List<String> lines = new ArrayList<>();
        for (KeyMapping keyMapping : keyMappings) {
            lines.add("key_" + keyMapping.getName() + ":" + keyMapping.getKey().getName());
        }
        try {
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
