// Stand-in of Minecraft's DataComponentPatch for the stand-in game: the components a stack sets over its item's (none here).
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentPatch(Map<DataComponentType<?>, Object> set) {
}
