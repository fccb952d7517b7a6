// Stand-in of Architectury's DeferredSupplier for the stand-in game.
package dev.architectury.registry.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public interface DeferredSupplier<T> extends Supplier<T> {
    ResourceLocation getId();

    boolean isPresent();
}
