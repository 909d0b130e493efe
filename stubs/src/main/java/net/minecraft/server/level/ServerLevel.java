// Stand-in for Minecraft.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final ResourceKey<Level> dimension;
    private final LevelData.RespawnData respawn;

    public ServerLevel(ResourceKey<Level> dimension, LevelData.RespawnData respawn) {
        this.dimension = dimension;
        this.respawn = respawn;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawn;
    }
}
