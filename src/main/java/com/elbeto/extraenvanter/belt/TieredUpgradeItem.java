package com.elbeto.extraenvanter.belt;

/**
 * Implemented by items that are belt upgrades of a fixed kind.
 */
public interface TieredUpgradeItem {
    UpgradeKind getUpgradeKind();
}
