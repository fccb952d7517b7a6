// Stand-in of Architectury's DeferredRegister for the stand-in game: entries reach the registry on register().
package dev.architectury.registry.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * register() puts each entry straight into the built-in registry, calling its supplier then,
 * whereas Architectury hands entries to the loader's registry events.
 */
public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<Registry<T>> key;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(String modId, ResourceKey<Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modId, name);
        entries.put(id, supplier);
        Registry<T> registry = BuiltInRegistries.byKey(key);
        return new RegistrySupplier<>() {
            @Override public ResourceLocation getId() { return id; }
            @Override public boolean isPresent() { return registry.containsKey(id); }

            @Override
            @SuppressWarnings("unchecked")
            public R get() {
                if (!isPresent()) throw new NullPointerException("Registry object not present: " + id);
                return (R) registry.get(id);
            }
        };
    }

    public void register() {
        if (registered) throw new IllegalStateException("Cannot register a deferred register twice");
        registered = true;
        Registry<T> registry = BuiltInRegistries.byKey(key);
        entries.forEach((id, supplier) -> registry.register(id, supplier.get()));
    }
}
