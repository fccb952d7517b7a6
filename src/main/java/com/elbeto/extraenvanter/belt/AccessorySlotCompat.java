package com.elbeto.extraenvanter.belt;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Hooks into an accessory-slot mod, installed by the platform start-up class. Until then no
 * accessory belt is found and none is equipped.
 */
public final class AccessorySlotCompat {
    private static Function<Player, Optional<BeltEquipmentResolver.Handle>> finder = player -> Optional.empty();
    private static BiFunction<Player, ItemStack, ItemStack> equipper = (player, stack) -> stack;

    private AccessorySlotCompat() {
    }

    /**
     * Installs the lookup of a belt worn in an accessory slot and the equipping of a belt into
     * one, which returns the part of the stack it did not take.
     */
    public static void install(
            Function<Player, Optional<BeltEquipmentResolver.Handle>> finder,
            BiFunction<Player, ItemStack, ItemStack> equipper
    ) {
        AccessorySlotCompat.finder = finder;
        AccessorySlotCompat.equipper = equipper;
    }

    /**
     * Returns the belt the player wears in an accessory slot, if any.
     */
    public static Optional<BeltEquipmentResolver.Handle> findAccessoryBelt(Player player) {
        return finder.apply(player);
    }

    /**
     * Puts the belt into a free accessory slot and returns the remainder. An empty remainder means
     * the whole stack was equipped; the stack itself comes back when nothing was.
     */
    public static ItemStack tryEquipBelt(Player player, ItemStack stack) {
        return equipper.apply(player, stack);
    }
}
