// Stand-in of Architectury's Platform for the stand-in game: a NeoForge client with the partner mods the launch setting names.
package dev.architectury.platform;

import dev.architectury.utils.Env;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.ModList;

public final class Platform {
    private Platform() {}

    public static Env getEnvironment() {
        return Env.CLIENT;
    }

    public static boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    /** NeoForge is Forge-like. */
    public static boolean isForge() {
        return true;
    }

    /** The game's config folder: the standin.config setting, else run/config; made when missing, as the game does. */
    public static Path getConfigFolder() {
        Path folder = Path.of(System.getProperty("standin.config", "run/config"));
        try {
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
