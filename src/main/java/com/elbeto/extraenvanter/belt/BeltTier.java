package com.elbeto.extraenvanter.belt;

import net.minecraft.world.item.ItemStack;

/**
 * Belt tiers. Each tier fixes how many storage modules and upgrade slots a belt has.
 */
public enum BeltTier {
    NONE(0, 0),
    LEATHER(1, 0),
    COPPER(2, 0),
    IRON(3, 0),
    GOLD(4, 0),
    DIAMOND(5, 1),
    NETHERITE(6, 2);

    private final int moduleCount;
    private final int upgradeSlotCount;

    BeltTier(int moduleCount, int upgradeSlotCount) {
        this.moduleCount = moduleCount;
        this.upgradeSlotCount = upgradeSlotCount;
    }

    /**
     * Number of storage modules of nine slots each.
     */
    public int moduleCount() {
        return moduleCount;
    }

    /**
     * Number of upgrade slots. Only diamond and netherite belts have any.
     */
    public int upgradeSlotCount() {
        return upgradeSlotCount;
    }

    /**
     * Returns the tier of a belt stack, or NONE for any other stack, including EMPTY. Never null.
     */
    public static BeltTier resolve(ItemStack stack) {
        if (stack.getItem() instanceof TieredBeltItem belt) {
            return belt.getBeltTier();
        }
        return NONE;
    }
}
