// Stand-in of the game for running Dynamo Core here: the game folder and its config folder.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path path;

    /** Sets the game folder; config is {@code <gameDir>/config}, created if missing. */
    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.path = GAMEDIR.path.resolve("config");
        try {
            Files.createDirectories(CONFIGDIR.path);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public Path get() {
        return path;
    }
}
