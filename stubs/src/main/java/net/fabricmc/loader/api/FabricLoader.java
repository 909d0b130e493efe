// Stand-in for Fabric Loader.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.Launcher;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // Relative to the working directory here; Fabric resolves it under the game directory.
        return Path.of("config");
    }

    public boolean isModLoaded(String id) {
        return Launcher.MODS.contains(id);
    }
}
