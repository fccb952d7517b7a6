/*
 * Fits a belt's stored data to its tier and effective capacity. Upgrade slots are resized to the
 * tier's upgrade slot count, and storage is resized to SLOTS_PER_MODULE slots per effective
 * module. Stacks cut off by either resize are merged back into the trimmed storage first, then
 * given to the player's inventory, and any rest is dropped at the player. A Result lists copies of
 * what reached the inventory and what was dropped; merges back into storage are not listed.
 */
package com.elbeto.extraenvanter.logic;

import com.elbeto.extraenvanter.ExtraEnvanterMod;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.inventory.ExpandedInventoryContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Kemer verisini efektif kapasiteye uydurur. Kuculen yukseltme ve depo
 * slotlarindaki esyalar once kalan depoya, sonra oyuncunun envanterine
 * yerlestirilir; sigmayanlar oyuncunun yanina birakilir.
 */
public final class CapacityReconciler {
    private CapacityReconciler() {
    }

    /**
     * Report of one reconcile call, holding one record per stack that reached the vanilla
     * inventory and per stack dropped, each with the moved count.
     */
    public static final class Result {
        /**
         * Shared instance for the no-overflow case; its lists come from List.of and cannot be
         * modified.
         */
        public static final Result EMPTY = new Result(List.of(), List.of());

        private final List<ItemStack> movedToVanilla;
        private final List<ItemStack> dropped;

        private Result(List<ItemStack> movedToVanilla, List<ItemStack> dropped) {
            this.movedToVanilla = movedToVanilla;
            this.dropped = dropped;
        }

        public List<ItemStack> movedToVanilla() {
            return movedToVanilla;
        }

        public List<ItemStack> dropped() {
            return dropped;
        }

        public boolean isEmpty() {
            return movedToVanilla.isEmpty() && dropped.isEmpty();
        }
    }

    /**
     * Yukseltme slotlarini kademeye, depoyu ({@code effectiveModuleCount() x 9})
     * slot sayisina uydurur ve tasan esyalari yeniden yerlestirir.
     */
    public static Result reconcile(ServerPlayer player, BeltInventoryData data) {
        List<ItemStack> overflow = new ArrayList<>();

        // Upgrade slots are trimmed first and storage second, so overflow is only ever merged into
        // storage after its resize, never into slots that are about to be removed.
        overflow.addAll(syncUpgradeSlotsToBeltTier(data));
        overflow.addAll(resizeStorageToEffectiveCount(data));

        if (overflow.isEmpty()) {
            return Result.EMPTY;
        }

        List<ItemStack> movedToVanilla = new ArrayList<>();
        List<ItemStack> dropped = new ArrayList<>();
        // Read after both resizes, so the limit comes from the data as trimmed.
        int stackLimit = data.effectiveStackLimit();
        ExpandedInventoryContainer storage = data.inventory();

        for (ItemStack stack : overflow) {
            evacuateOne(storage, stack, stackLimit, player, movedToVanilla, dropped);
        }

        // Marked changed once after all merges; the early EMPTY return skips this.
        storage.setChanged();
        return new Result(movedToVanilla, dropped);
    }

    /**
     * Yukseltme slot sayisini {@code data.tier().upgradeSlotCount()} degerine
     * getirir; kuculurken atilan slotlardaki bos olmayan esyalari dondurur.
     */
    private static List<ItemStack> syncUpgradeSlotsToBeltTier(BeltInventoryData data) {
        List<ItemStack> stacks = data.upgradeStacks();
        int desiredSize = data.tier().upgradeSlotCount();

        if (stacks.size() == desiredSize) {
            return List.of();
        }

        if (stacks.size() < desiredSize) {
            data.upgradeStacksContainer().resize(desiredSize);
            return List.of();
        }

        List<ItemStack> evacuated = new ArrayList<>();
        // Indexes from desiredSize upward are cut off; for example 5 slots trimmed to 3 check
        // indexes 3 and 4, and the non-empty stacks are gathered before resize is called.
        for (int i = desiredSize; i < stacks.size(); i++) {
            ItemStack leftover = stacks.get(i);
            if (!leftover.isEmpty()) {
                evacuated.add(leftover);
            }
        }

        data.upgradeStacksContainer().resize(desiredSize);
        return evacuated;
    }

    /**
     * Depoyu {@code data.effectiveModuleCount() x 9} slota getirir; kuculurken
     * atilan slotlardaki esyalarin kopyalarini dondurur.
     */
    private static List<ItemStack> resizeStorageToEffectiveCount(BeltInventoryData data) {
        ExpandedInventoryContainer storage = data.inventory();
        int targetSlots = data.effectiveModuleCount() * ExpandedInventoryContainer.SLOTS_PER_MODULE;
        int currentSize = storage.getContainerSize();

        // Equal sizes also pass through resize; only a shrink evacuates anything.
        if (targetSlots >= currentSize) {
            storage.resize(targetSlots);
            return List.of();
        }

        List<ItemStack> evacuated = new ArrayList<>();
        // Example: 4 effective modules give 36 target slots, so from 54 current slots indexes 36
        // to 53 are scanned and non-empty stacks copied before the resize.
        for (int i = targetSlots; i < currentSize; i++) {
            ItemStack leftover = storage.getItem(i);
            if (!leftover.isEmpty()) {
                evacuated.add(leftover.copy());
            }
        }

        storage.resize(targetSlots);
        return evacuated;
    }

    private static void evacuateOne(ExpandedInventoryContainer storage, ItemStack source, int stackLimit,
                                    ServerPlayer player, List<ItemStack> movedToVanillaOut, List<ItemStack> droppedOut) {
        int originalCount = source.getCount();
        // Works on a copy so source keeps its count for the records and the accounting below.
        ItemStack remaining = source.copy();
        remaining = mergeIntoContainer(storage, remaining, stackLimit);

        // Example: 40 items, one matching storage stack at 50, item max 64 and no empty slot: 14
        // merge into the belt and 26 remain.
        int movedToBelt = originalCount - remaining.getCount();

        int movedToVanilla = 0;
        boolean addedFully = true;
        if (!remaining.isEmpty()) {
            int beforeVanilla = remaining.getCount();
            // Inventory.add shrinks remaining by what it placed and returns false when some is
            // left, so the count difference is the amount moved.
            addedFully = player.getInventory().add(remaining);
            movedToVanilla = beforeVanilla - remaining.getCount();
            if (movedToVanilla > 0) {
                ItemStack movedRecord = source.copy();
                movedRecord.setCount(movedToVanilla);
                movedToVanillaOut.add(movedRecord);
            }
        }

        int dropped = 0;
        // Continuing the example, if the inventory takes 20 of the 26, the other 6 are dropped,
        // giving 14 + 20 + 6 = 40 accounted.
        if (!addedFully && !remaining.isEmpty()) {
            dropped = remaining.getCount();
            player.drop(remaining, false);
            droppedOut.add(remaining.copy());
        }

        // Her esya depoya, envantere ya da yere gitmis olmali.
        int accounted = movedToBelt + movedToVanilla + dropped;
        // A positive gap is made up by dropping the missing amount; a negative gap, meaning more
        // was placed than existed, is only logged and nothing is taken back.
        if (accounted != originalCount) {
            int missingCount = originalCount - accounted;
            if (missingCount > 0) {
                // Hesapta eksik kalan miktar kaybolmasin diye yere birakilir.
                ExtraEnvanterMod.LOGGER.error("CapacityReconciler invariant ihlali (EKSIK hesaplama): item={}, once={}, hesaba-katilan={}, oyuncu={} - {} adet kurtarma icin yere birakiliyor",
                        source.getItem(), originalCount, accounted, player.getUUID(), missingCount);
                ItemStack recovered = source.copy();
                recovered.setCount(missingCount);
                player.drop(recovered, false);
                droppedOut.add(recovered.copy());
            } else {
                ExtraEnvanterMod.LOGGER.error("CapacityReconciler invariant ihlali (FAZLA hesaplama - olasi DUPLIKASYON): item={}, once={}, hesaba-katilan={}, oyuncu={}",
                        source.getItem(), originalCount, accounted, player.getUUID());
            }
        }
    }

    /**
     * Yigini once ayni esyayi tasiyan slotlara, sonra bos slotlara yerlestirir;
     * sigmayan kalani dondurur.
     */
    private static ItemStack mergeIntoContainer(ExpandedInventoryContainer storage, ItemStack stack, int stackLimit) {
        // The given stack is shrunk in place and returned as the remainder, so callers must pass a
        // stack they own.
        ItemStack remaining = stack;
        int size = storage.getContainerSize();

        // First pass only tops up non-empty slots holding the same item and components, before any
        // empty slot is used.
        for (int i = 0; i < size && !remaining.isEmpty(); i++) {
            ItemStack existing = storage.getItem(i);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remaining)) {
                continue;
            }
            // The cap is the lower of the belt limit and the item's max stack size; a limit of 128
            // on an item stacking to 16 still allows 16. A slot already above the cap gives a
            // negative toMove and is skipped.
            int allowed = Math.min(stackLimit, existing.getMaxStackSize());
            int toMove = Math.min(allowed - existing.getCount(), remaining.getCount());
            if (toMove > 0) {
                existing.grow(toMove);
                remaining.shrink(toMove);
            }
        }

        // Second pass fills empty slots one cap at a time; 100 items with a cap of 64 put 64 in
        // one empty slot and 36 in the next.
        for (int i = 0; i < size && !remaining.isEmpty(); i++) {
            ItemStack existing = storage.getItem(i);
            if (!existing.isEmpty()) {
                continue;
            }
            int allowed = Math.min(stackLimit, remaining.getMaxStackSize());
            int toMove = Math.min(allowed, remaining.getCount());
            ItemStack placed = remaining.copy();
            placed.setCount(toMove);
            storage.setItem(i, placed);
            remaining.shrink(toMove);
        }

        return remaining;
    }
}
