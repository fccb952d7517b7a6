package com.elbeto.extraenvanter.belt.neoforge;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.belt.TieredBeltItem;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * NeoForge side of {@link com.elbeto.extraenvanter.belt.AccessorySlotCompat}: the Curios "belt"
 * slot. This class is loaded at mod construction even without Curios, so every Curios type is
 * kept in {@link CuriosBeltSlot}, which is reached only while Curios is loaded.
 */
public final class AccessorySlotCompatImpl {
    private AccessorySlotCompatImpl() {
    }

    /**
     * Returns the first belt in the player's Curios "belt" slots; empty without Curios.
     */
    public static Optional<BeltEquipmentResolver.Handle> findAccessoryBelt(Player player) {
        if (!ModList.get().isLoaded("curios")) {
            return Optional.empty();
        }
        return CuriosBeltSlot.findBelt(player);
    }

    /**
     * Puts one item of the stack into the first empty Curios "belt" slot and returns the
     * remainder. Without Curios or a free slot the stack comes back unchanged.
     */
    public static ItemStack tryEquipBelt(Player player, ItemStack stack) {
        if (!ModList.get().isLoaded("curios")) {
            return stack;
        }
        return CuriosBeltSlot.equip(player, stack);
    }

    /**
     * Holds every use of the Curios API.
     */
    private static final class CuriosBeltSlot {
        private static final String SLOT_TYPE = "belt";

        private CuriosBeltSlot() {
        }

        /**
         * The handle's stack is the one in the Curios slot; persist sets it back into that slot,
         * so Curios sees the change.
         */
        static Optional<BeltEquipmentResolver.Handle> findBelt(Player player) {
            Optional<IDynamicStackHandler> found = beltStacks(player);
            if (found.isEmpty()) {
                return Optional.empty();
            }
            IDynamicStackHandler stacks = found.get();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack stack = stacks.getStackInSlot(slot);
                if (stack.getItem() instanceof TieredBeltItem) {
                    int beltSlot = slot;
                    return Optional.of(new BeltEquipmentResolver.Handle(
                            stack,
                            player.registryAccess(),
                            () -> stacks.setStackInSlot(beltSlot, stack)));
                }
            }
            return Optional.empty();
        }

        static ItemStack equip(Player player, ItemStack stack) {
            Optional<IDynamicStackHandler> found = beltStacks(player);
            if (found.isEmpty()) {
                return stack;
            }
            IDynamicStackHandler stacks = found.get();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                if (stacks.getStackInSlot(slot).isEmpty()) {
                    // split takes one item off the given stack, which is then the remainder.
                    stacks.setStackInSlot(slot, stack.split(1));
                    return stack;
                }
            }
            return stack;
        }

        private static Optional<IDynamicStackHandler> beltStacks(Player player) {
            return CuriosApi.getCuriosInventory(player)
                    .flatMap(inventory -> inventory.getStacksHandler(SLOT_TYPE))
                    .map(handler -> handler.getStacks());
        }
    }
}
