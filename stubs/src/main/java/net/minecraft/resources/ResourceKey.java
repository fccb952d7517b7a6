// Stand-in of Minecraft's registry key for the stand-in game.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public static <T> ResourceKey<T> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Prints no registry name, unlike Minecraft's ResourceKey.
     */
    @Override public String toString() { return "ResourceKey[" + location + "]"; }
}
