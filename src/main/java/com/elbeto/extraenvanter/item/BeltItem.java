/*
 * Defines a belt item that carries a fixed BeltTier, returned unchanged by getBeltTier, and is
 * worn in the legs equipment slot through Equipable.
 */
package com.elbeto.extraenvanter.item;

import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.TieredBeltItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;

/**
 * Kemer esyasi: bir {@link BeltTier} kademesi tasir ve bacak slotuna giyilebilir.
 */
public class BeltItem extends Item implements TieredBeltItem, Equipable {
    /**
     * Set once in the constructor and never reassigned.
     */
    private final BeltTier tier;

    public BeltItem(BeltTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    public BeltTier getBeltTier() {
        return tier;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        // Legs is the leg armour slot, so a worn belt shares it with leggings.
        return EquipmentSlot.LEGS;
    }
}
