/*
 * Checks the belt rules beneath the commands without any screen. It covers which items resolve to
 * a tier or an upgrade, the module and upgrade-slot counts per tier, the stack limit that upgrades
 * give, and how the int count codec saves and loads. It also checks that belt data stored on the
 * belt item reads back after a save. Each test calls game() before it looks up any stack by name.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.logic.CapacityMath;
import com.elbeto.extraenvanter.serialization.ItemStackIntCountCodec;

import java.util.List;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules the commands rest on: tiers and upgrades, capacity, the count codec and the belt's saved data. */
class BeltRulesTest extends GameTestSupport {
    @Test
    void tiersAndUpgradesResolveFromTheirItemsOnly() {
        game();
        assertEquals(BeltTier.GOLD, BeltTier.resolve(stack("expandedinventory:belt_gold", 1)));
        assertEquals(BeltTier.NONE, BeltTier.resolve(stack("stone", 1)));
        assertEquals(BeltTier.NONE, BeltTier.resolve(ItemStack.EMPTY));
        assertEquals(UpgradeKind.STACK_UPGRADE_II, UpgradeKind.resolve(stack("expandedinventory:stack_upgrade_ii", 1)));
        assertNull(UpgradeKind.resolve(stack("expandedinventory:belt_gold", 1)));
        // The expected lists follow values() order. Module counts run from 0 to 6, and only the
        // last two tiers have upgrade slots, one and two.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6), List.of(BeltTier.values()).stream().map(BeltTier::moduleCount).toList());
        assertEquals(List.of(0, 0, 0, 0, 0, 1, 2), List.of(BeltTier.values()).stream().map(BeltTier::upgradeSlotCount).toList());
    }

    @Test
    void capacityTakesTheHighestStackUpgradeAndIgnoresOthers() {
        game();
        ItemStack stackOne = stack("expandedinventory:stack_upgrade_i", 1);
        ItemStack crafting = stack("expandedinventory:crafting_upgrade", 1);
        // With no upgrades, or only ones that are not stack upgrades, the limit stays at 64.
        assertEquals(64, CapacityMath.effectiveStackLimit(List.of()));
        assertEquals(64, CapacityMath.effectiveStackLimit(List.of(crafting, ItemStack.EMPTY)));
        assertEquals(256, CapacityMath.effectiveStackLimit(List.of(stackOne, stack("expandedinventory:stack_upgrade_ii", 1))));
        // A crafting upgrade leaves the netherite belt's six modules unchanged.
        assertEquals(6, CapacityMath.effectiveModuleCount(BeltTier.NETHERITE, List.of(crafting)));
    }

    @Test
    void countCodecKeepsCountsAboveTheVanillaLimit() {
        game();
        // 200 is above the vanilla cap of 64, so the save has to keep it as an int under "count".
        ItemStack big = new ItemStack(Items.COBBLESTONE, 200);
        CompoundTag saved = ItemStackIntCountCodec.save(big);
        assertEquals(200, saved.getInt("count"));
        ItemStack loaded = ItemStackIntCountCodec.load(saved);
        assertTrue(ItemStack.matches(big, loaded));
        assertTrue(ItemStackIntCountCodec.save(ItemStack.EMPTY).isEmpty());
        assertTrue(ItemStackIntCountCodec.load(new CompoundTag()).isEmpty());
        // A tag that holds a byte "Count" instead of the int "count" still loads with that count,
        // here 7.
        CompoundTag legacy = ItemStackIntCountCodec.save(new ItemStack(Items.STONE, 1));
        legacy.remove("count");
        legacy.put("Count", ByteTag.valueOf((byte) 7));
        assertEquals(7, ItemStackIntCountCodec.load(legacy).getCount());
        // A stored count of zero loads as an empty stack, not as a zero-sized stack of
        // cobblestone.
        saved.putInt("count", 0);
        assertTrue(ItemStackIntCountCodec.load(saved).isEmpty());
    }

    @Test
    void beltDataSavesOnTheBeltStackAndReadsBack() {
        game();
        ItemStack belt = stack("expandedinventory:belt_netherite", 1);
        // liveReference wraps the belt stack itself, so save() writes onto that stack and the
        // second readFrom sees the changes.
        BeltInventoryData data = BeltInventoryData.readFrom(BeltEquipmentResolver.Handle.liveReference(belt));
        // Six modules of nine slots each give the netherite belt 54 slots.
        assertEquals(54, data.inventory().getContainerSize());
        // The upgrade container is sized to two slots before slot 1 is filled, leaving slot 0
        // empty.
        data.upgradeStacksContainer().resize(2);
        data.upgradeStacksContainer().setItem(1, stack("expandedinventory:stack_upgrade_i", 1));
        // 120 diamonds is above the vanilla stack cap, so this also exercises the int count on
        // save.
        data.inventory().setItem(3, new ItemStack(Items.DIAMOND, 120));
        data.setModuleInventoryEnabled(false);
        data.save();

        BeltInventoryData read = BeltInventoryData.readFrom(BeltEquipmentResolver.Handle.liveReference(belt));
        assertEquals(120, read.inventory().getItem(3).getCount());
        assertSame(Items.DIAMOND, read.inventory().getItem(3).getItem());
        assertTrue(read.upgradeStacks().get(0).isEmpty());
        // Only slot 1 holds an upgrade, stack I, and it alone lifts the limit to 128.
        assertEquals(128, read.effectiveStackLimit());
        assertFalse(read.isModuleInventoryEnabled());
    }
}
