/*
 * Defines an item that carries a single UpgradeKind, set in the constructor and returned unchanged
 * by getUpgradeKind for code working with TieredUpgradeItem.
 */
package com.elbeto.extraenvanter.item;

import com.elbeto.extraenvanter.belt.TieredUpgradeItem;
import com.elbeto.extraenvanter.belt.UpgradeKind;

import net.minecraft.world.item.Item;

/**
 * Bir {@link UpgradeKind} tasiyan yukseltme esyasi.
 */
public class UpgradeItem extends Item implements TieredUpgradeItem {
    private final UpgradeKind kind;

    public UpgradeItem(UpgradeKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public UpgradeKind getUpgradeKind() {
        return kind;
    }
}
