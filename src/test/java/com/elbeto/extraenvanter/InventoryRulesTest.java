/*
 * Tests the pieces the inventory jobs rest on, called directly: the magnet that tops up module
 * stacks, the reconciler that trims belt storage to its capacity, the belt-backed container view,
 * the menu lookup's hold on players, the module container's save, load and resize, and the slot
 * rules per tier, upgrade and switch. Drops are measured with groundCount before and after a step.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.inventory.ExpandedInventoryContainer;
import com.elbeto.extraenvanter.inventory.ModuleInventoryMagnet;
import com.elbeto.extraenvanter.logic.CapacityReconciler;
import com.elbeto.extraenvanter.registry.ModItems;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

/** The rules the inventory jobs rest on: the magnet, capacity reconciling, the belt views and the slot classes. */
class InventoryRulesTest extends GameTestSupport {
    /**
     * Sums the counts of live item entities of one item in the player's level; callers compare
     * totals, since drops from earlier tests remain.
     */
    private static long groundCount(ServerPlayer player, net.minecraft.world.item.Item item) {
        return player.level().getEntities().stream()
                .filter(entity -> entity instanceof ItemEntity drop && !entity.isRemoved() && drop.getItem().getItem() == item)
                .mapToLong(entity -> ((ItemEntity) entity).getItem().getCount()).sum();
    }

    @Test
    void magnetTopsUpOnlySameStacksBelowTheLimit() {
        ServerPlayer player = freshPlayer();
        ItemStack pickup = stack("stone", 10);
        // No belt: nothing is absorbed.
        assertEquals(0, ModuleInventoryMagnet.absorbMatchingPickupStacks(player, pickup));

        game().runCommand("extraenvanter equip iron");
        InventoryMenu menu = player.inventoryMenu;
        // Iron belt: 100 stone already past 64, dirt marked with custom data, and one leggings.
        menu.getSlot(46).set(stack("stone", 100));
        ItemStack named = stack("dirt", 60);
        CompoundTag tag = new CompoundTag();
        tag.putInt("mark", 1);
        named.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        menu.getSlot(47).set(named);
        menu.getSlot(48).set(stack("iron_leggings", 1));
        // Refused: stone as 46 is past the limit, plain dirt as its data differs from the marked
        // stack, leggings as one is their maximum.
        assertEquals(0, ModuleInventoryMagnet.absorbMatchingPickupStacks(player, pickup));
        assertEquals(0, ModuleInventoryMagnet.absorbMatchingContainerStack(player, stack("dirt", 4)));
        assertEquals(0, ModuleInventoryMagnet.absorbMatchingContainerStack(player, stack("iron_leggings", 1)));
        // A copy of the marked dirt matches: 64 - 60 = 4 absorbed, 6 left in the offered stack,
        // and the pickup stack never changed.
        ItemStack sameDirt = named.copyWithCount(10);
        assertEquals(4, ModuleInventoryMagnet.absorbMatchingContainerStack(player, sameDirt));
        assertEquals(6, sameDirt.getCount());
        assertEquals(64, menu.getSlot(47).getItem().getCount());
        assertEquals(10, pickup.getCount());
        // The magnet does not start stacks in empty module slots.
        assertTrue(menu.getSlot(49).getItem().isEmpty());
    }

    @Test
    void reconcilerPutsOverflowIntoStorageThenTheInventoryThenTheGround() {
        ServerPlayer player = freshPlayer();
        // Inventory items 0 to 33 filled, leaving 34 and 35 free.
        for (int slot = 0; slot < 34; slot++) player.getInventory().setItem(slot, stack("oak_log", 64));
        ItemStack belt = stack("expandedinventory:belt_iron", 1);
        BeltInventoryData data = BeltInventoryData.readFrom(BeltEquipmentResolver.Handle.liveReference(belt));
        ExpandedInventoryContainer storage = data.inventory();
        // Storage grown to 36 and an upgrade stored, past what an iron belt holds; stone in 0 and
        // 27, dirt in 28 and 35.
        storage.resize(36);
        for (int slot = 1; slot < 27; slot++) storage.setItem(slot, stack("cobblestone", 64));
        storage.setItem(0, stack("stone", 10));
        storage.setItem(27, stack("stone", 5));
        storage.setItem(28, stack("dirt", 64));
        storage.setItem(35, stack("dirt", 64));
        data.upgradeStacksContainer().resize(1);
        data.upgradeStacksContainer().setItem(0, stack("expandedinventory:crafting_upgrade", 1));
        long dirtOnGround = groundCount(player, Items.DIRT);

        // Storage trims to 27, upgrades to 0. Overflow merges into storage first (5 + 10 = 15 in
        // slot 0), then fills free inventory slots 34 and 35, and the last dirt stack is dropped.
        CapacityReconciler.Result result = CapacityReconciler.reconcile(player, data);
        assertEquals(27, storage.getContainerSize());
        assertEquals(0, data.upgradeStacks().size());
        assertEquals(15, storage.getItem(0).getCount());
        assertEquals(Items.DIRT, player.getInventory().getItem(35).getItem());
        assertTrue(player.getInventory().getItem(34).getItem() == ModItems.CRAFTING_UPGRADE.get());
        assertEquals(2, result.movedToVanilla().size());
        assertEquals(1, result.dropped().size());
        assertEquals(dirtOnGround + 64, groundCount(player, Items.DIRT));
        // A second pass finds nothing to move.
        assertTrue(CapacityReconciler.reconcile(player, data).isEmpty());
    }

    @Test
    void beltViewDropsWithoutABeltAndIgnoresIndicesOutsideItsRange() {
        ServerPlayer player = freshPlayer();
        // Belt-less view: what it is given is dropped, and it reports no modules, a limit of 64
        // and the switch off.
        BeltBackedContainer view = new BeltBackedContainer(player);
        long stoneOnGround = groundCount(player, Items.STONE);
        view.setItem(0, stack("stone", 7));
        assertEquals(stoneOnGround + 7, groundCount(player, Items.STONE));
        assertTrue(view.getItem(0).isEmpty());
        assertEquals(0, view.effectiveModuleCount());
        assertEquals(64, view.effectiveStackLimit());
        assertFalse(view.isModuleInventoryEnabled());

        game().runCommand("extraenvanter equip diamond");
        game().tick();
        // With a diamond belt index 54 holds the crafting upgrade and 55 stays empty; 56 and -1
        // are ignored, the ground count staying at +7, and items fit at 44 but not 45.
        view.setItem(54, stack("expandedinventory:crafting_upgrade", 1));
        assertTrue(view.hasCraftingUpgrade());
        assertTrue(view.getItem(55).isEmpty());
        view.setItem(56, stack("stone", 3));
        view.setItem(-1, stack("stone", 3));
        assertEquals(stoneOnGround + 7, groundCount(player, Items.STONE));
        assertTrue(view.getItem(56).isEmpty());
        view.setItem(44, stack("dirt", 2));
        view.setItem(45, stack("dirt", 2));
        assertEquals(2, view.getItem(44).getCount());
        assertTrue(view.getItem(45).isEmpty());
        view.clearContent();
        assertTrue(view.isEmpty());
    }

    @Test
    void aPlayerWhoLeftIsNotKeptByTheMenuLookup() throws InterruptedException {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip iron");
        assertTrue(BeltBackedContainer.forMenu(player.inventoryMenu).isPresent());
        // Only a weak reference remains after relog; System.gc is a request, so up to 50 tries 10
        // ms apart give it time.
        WeakReference<ServerPlayer> left = new WeakReference<>(player);
        player = null;
        game().relog();
        for (int i = 0; i < 50 && left.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(left.get());
    }

    @Test
    void moduleContainerSavesCountsAndLoadSkipsSlotsPastCapacity() {
        // Starts the game so the registries and items exist.
        game();
        AtomicInteger changes = new AtomicInteger();
        ExpandedInventoryContainer wide = new ExpandedInventoryContainer(36, RegistryAccess.EMPTY);
        wide.setItem(2, stack("stone", 200));
        wide.setItem(30, stack("dirt", 1));
        CompoundTag saved = wide.save();
        // Only non-empty slots are saved: 2 entries in a list of compound tags (NBT type 10).
        assertEquals(2, saved.getList("Slots", 10).size());

        // Loading with capacity 27 drops slot 30 and keeps the count of 200 past 64.
        ExpandedInventoryContainer loaded = ExpandedInventoryContainer.load(saved, 27, RegistryAccess.EMPTY);
        loaded.setChangeListener(changes::incrementAndGet);
        assertEquals(27, loaded.getContainerSize());
        assertEquals(200, loaded.getItem(2).getCount());
        assertTrue(loaded.getItem(30).isEmpty());
        // Removing from an empty slot fires no change, nor does resizing to the current size; only
        // the first resize to 3 counts.
        loaded.removeItemNoUpdate(5);
        loaded.removeItem(5, 1);
        assertEquals(0, changes.get());
        loaded.resize(3);
        loaded.resize(3);
        assertEquals(1, changes.get());
        // Growing to 9 keeps slot 2, which lay below the shrink point.
        loaded.resize(9);
        assertEquals(200, loaded.getItem(2).getCount());
        assertEquals(9, loaded.getContainerSize());
    }

    @Test
    void slotClassesFollowTheBeltTierUpgradesAndSwitch() {
        ServerPlayer player = freshPlayer();
        InventoryMenu menu = player.inventoryMenu;
        // No belt: grid slot 103 is inactive yet still gives up items, and module slot 46 refuses
        // stone.
        assertFalse(menu.getSlot(103).isActive());
        assertTrue(menu.getSlot(103).mayPickup(player));
        assertFalse(menu.getSlot(46).mayPlace(stack("stone", 1)));

        game().runCommand("extraenvanter equip iron");
        // Iron opens 46 to 72, 27 module slots.
        assertTrue(menu.getSlot(72).isActive());
        assertFalse(menu.getSlot(73).isActive());
        assertFalse(menu.getSlot(73).mayPlace(stack("stone", 1)));
        // Module slots refuse belts and upgrades and keep each item's own maximum, 1 for leggings;
        // fallback slot 102 takes one belt.
        assertFalse(menu.getSlot(46).mayPlace(stack("expandedinventory:belt_gold", 1)));
        assertFalse(menu.getSlot(46).mayPlace(stack("expandedinventory:crafting_upgrade", 1)));
        assertEquals(1, menu.getSlot(46).getMaxStackSize(stack("iron_leggings", 1)));
        assertTrue(menu.getSlot(102).mayPlace(stack("expandedinventory:belt_gold", 1)));
        assertEquals(1, menu.getSlot(102).getMaxStackSize());

        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade stack2");
        game().runCommand("extraenvanter upgrade crafting");
        assertTrue(menu.getSlot(103).isActive());
        assertTrue(menu.getSlot(0).isActive());
        menu.getSlot(46).set(stack("stone", 200));
        // With 200 stone one take is capped at 64, leaving 136.
        assertEquals(64, menu.getSlot(46).safeTake(200, 200, player).getCount());
        assertEquals(136, menu.getSlot(46).getItem().getCount());

        // Switched off, slot 46 is neither shown nor picked from.
        BeltBackedContainer.forMenu(menu).orElseThrow().setModuleInventoryEnabled(false);
        assertFalse(menu.getSlot(46).isActive());
        assertFalse(menu.getSlot(46).mayPickup(player));
    }
}
