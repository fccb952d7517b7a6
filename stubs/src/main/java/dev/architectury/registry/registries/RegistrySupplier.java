// Stand-in of Architectury's RegistrySupplier for the stand-in game.
package dev.architectury.registry.registries;

public interface RegistrySupplier<T> extends DeferredSupplier<T> {
}
