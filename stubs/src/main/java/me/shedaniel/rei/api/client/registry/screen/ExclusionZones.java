// Stand-in of REI's ExclusionZones for the stand-in game: per screen class, the boxes REI's overlay keeps off.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.Collection;
import java.util.function.Function;
import me.shedaniel.math.Rectangle;

public interface ExclusionZones {
    <T> void register(Class<? extends T> screenClass, Function<T, Collection<Rectangle>> provider);
}
