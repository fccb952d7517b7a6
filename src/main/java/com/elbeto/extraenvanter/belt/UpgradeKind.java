package com.elbeto.extraenvanter.belt;

import net.minecraft.world.item.ItemStack;

/**
 * Kinds of belt upgrades: two stack upgrades that raise the per-slot limit of the modules, and the
 * crafting upgrade that adds a crafting grid.
 */
public enum UpgradeKind {
    STACK_UPGRADE_I(128),
    STACK_UPGRADE_II(256),
    /**
     * The base limit of 64; it is never read, because the crafting upgrade is not a stack upgrade.
     */
    CRAFTING_UPGRADE(64);

    private final int stackLimit;

    UpgradeKind(int stackLimit) {
        this.stackLimit = stackLimit;
    }

    /**
     * Returns the kind of an upgrade stack, or null for any other stack, including EMPTY.
     */
    public static UpgradeKind resolve(ItemStack stack) {
        if (stack.getItem() instanceof TieredUpgradeItem upgrade) {
            return upgrade.getUpgradeKind();
        }
        return null;
    }

    public boolean isStackUpgrade() {
        return this == STACK_UPGRADE_I || this == STACK_UPGRADE_II;
    }

    public boolean isCraftingUpgrade() {
        return this == CRAFTING_UPGRADE;
    }

    /**
     * Largest count a module slot may hold while this upgrade is installed.
     */
    public int stackLimit() {
        return stackLimit;
    }
}
