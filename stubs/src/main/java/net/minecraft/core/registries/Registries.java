// Stand-in for Minecraft.
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registries {
    /**
     * Typed as a key of Object here, where Minecraft types it as a key of the level registry.
     */
    public static final ResourceKey<Object> DIMENSION =
            new ResourceKey<>(Identifier.parse("root"), Identifier.parse("dimension"));
}
