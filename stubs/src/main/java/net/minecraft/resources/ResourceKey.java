// Stand-in for Minecraft.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) {
        // Keys compare by value here, where Minecraft interns each key.
        return new ResourceKey<>(registry.identifier(), id);
    }
}
