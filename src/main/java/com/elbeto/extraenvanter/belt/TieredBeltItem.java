package com.elbeto.extraenvanter.belt;

/**
 * Implemented by items that are belts of a fixed tier.
 */
public interface TieredBeltItem {
    BeltTier getBeltTier();
}
