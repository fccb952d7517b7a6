package com.elbeto.extraenvanter.inventory;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.logic.CapacityMath;
import com.elbeto.extraenvanter.logic.CapacityReconciler;
import com.elbeto.extraenvanter.net.SyncBeltDataPacket;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * {@link Container} view over the module inventory and upgrade stacks of the player's equipped
 * belt. Slots {@code 0..MODULE_SLOT_COUNT-1} map to the module inventory, the slots from
 * {@link #UPGRADE_SLOT_OFFSET} on map to the upgrade stacks.
 *
 * <p>Without an equipped belt, {@link #getItem} and the remove methods return
 * {@link ItemStack#EMPTY} and {@link #setItem} drops a non-empty stack at the player. Slot
 * indices outside {@link #SIZE} are ignored.</p>
 */
public final class BeltBackedContainer implements Container {

    /** Number of module slots in the virtual index space. */
    public static final int MODULE_SLOT_COUNT = 54;

    /** Maximum number of upgrade slots. */
    public static final int MAX_UPGRADE_SLOTS = 2;

    /**
     * Index offset that maps upgrade slots into the virtual module inventory index space. A slot
     * index of {@code MODULE_SLOT_COUNT + i} maps to upgrade slot {@code i}.
     */
    public static final int UPGRADE_SLOT_OFFSET = MODULE_SLOT_COUNT;

    /** Total number of slots in the virtual index space. */
    public static final int SIZE = MODULE_SLOT_COUNT + MAX_UPGRADE_SLOTS;

    private final Player player;

    /** Belt data read from {@link #cachedBeltStack}. */
    private BeltInventoryData cachedData;

    /** The exact belt stack backing {@link #cachedData}; used to detect equipment swaps. */
    private ItemStack cachedBeltStack = ItemStack.EMPTY;

    /** Per-tick cache of the resolved belt handle to avoid running the equipment lookup repeatedly. */
    private Optional<BeltEquipmentResolver.Handle> cachedHandle = Optional.empty();

    /** The game-tick number the {@link #cachedHandle} was resolved on. */
    private long lastResolvedTick = Long.MIN_VALUE;

    /** Game tick of the last {@link #refreshForExternalMenu} refresh. */
    private long lastExternalMenuRefreshTick = Long.MIN_VALUE;

    /**
     * Legs-slot stack seen at the last resolveHandle call. It is compared by identity, so only a
     * different stack object counts as an equipment change.
     */
    private ItemStack lastKnownLegsStack = ItemStack.EMPTY;

    /**
     * Set by a server-side {@link #setChanged} so {@link #consumeNeedsCountCheck} reports that
     * the counts may have changed.
     */
    private boolean needsCountCheck;

    public BeltBackedContainer(Player player) {
        this(player, "vanilla");
    }

    /**
     * Creates a view for a specific layout scope; a {@code null} or empty scope means
     * {@code "vanilla"}.
     */
    public BeltBackedContainer(Player player, String layoutScope) {
        this.player = player;
        this.layoutScope = layoutScope == null || layoutScope.isEmpty() ? "vanilla" : layoutScope;
    }

    /**
     * Never null or empty. It is applied to the layout on every layout() call.
     */
    private final String layoutScope;

    /**
     * Weak keys let an entry go once its menu is no longer reachable elsewhere. A hit is kept for
     * the menu's whole life; the view is held weakly, since it holds the player and the player its
     * inventory menu, and the menu's slots keep it alive anyway.
     */
    private static final java.util.Map<net.minecraft.world.inventory.AbstractContainerMenu, java.lang.ref.WeakReference<BeltBackedContainer>> FOR_MENU_CACHE = new java.util.WeakHashMap<>();
    /**
     * Maps a menu with no belt slot to its slot count at the time of the miss.
     */
    private static final java.util.Map<net.minecraft.world.inventory.AbstractContainerMenu, Integer> FOR_MENU_MISS_CACHE = new java.util.WeakHashMap<>();

    /**
     * Resolves the equipped belt at most once per game tick, and again within the same tick when
     * the stack in the legs slot has changed.
     */
    private Optional<BeltEquipmentResolver.Handle> resolveHandle() {
        long currentTick = this.player.level().getGameTime();
        ItemStack currentLegsStack = this.player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.LEGS);
        // Identity, not equality: a new stack object in the legs slot forces a second lookup in
        // the same tick, while a count change on the same object does not.
        boolean legsChangedMidTick = currentTick == this.lastResolvedTick
            && currentLegsStack != this.lastKnownLegsStack;
        if (currentTick != this.lastResolvedTick || legsChangedMidTick) {
            this.cachedHandle = BeltEquipmentResolver.findEquippedBelt(this.player);
            this.lastResolvedTick = currentTick;
        }
        // Recorded even without a new lookup, so the next call compares against the stack seen
        // now.
        this.lastKnownLegsStack = currentLegsStack;
        return this.cachedHandle;
    }

    private BeltInventoryData resolve() {
        Optional<BeltEquipmentResolver.Handle> handle = resolveHandle();
        if (handle.isEmpty()) {
            this.cachedData = null;
            this.cachedBeltStack = ItemStack.EMPTY;
            return null;
        }

        ItemStack stack = handle.get().stack();
        // A different belt stack object triggers a fresh read. The same object changed in place
        // keeps the cached data.
        if (this.cachedData == null || stack != this.cachedBeltStack) {
            this.cachedData = BeltInventoryData.readFrom(
                handle.get(),
                this.player instanceof net.minecraft.server.level.ServerPlayer,
                this::syncAuthoritativeState
            );
            this.cachedBeltStack = stack;
            // Capacity is reconciled only for a server player and only after a fresh read, not on
            // every access. A message is sent only when something was moved or dropped.
            if (this.player instanceof net.minecraft.server.level.ServerPlayer sp) {
                CapacityReconciler.Result result = CapacityReconciler.reconcile(sp, this.cachedData);
                if (!result.isEmpty()) {
                    sp.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "message.expandedinventory.redistribution",
                        result.movedToVanilla().size(),
                        result.dropped().size()
                    ));
                }
            }
        }
        return this.cachedData;
    }

    /**
     * @return The number of usable modules of the equipped belt, or 0 if no belt is equipped.
     */
    public int effectiveModuleCount() {
        BeltInventoryData data = resolve();
        return data == null ? 0 : data.effectiveModuleCount();
    }

    /**
     * @return The effective maximum stack size for module slots, or 64 when no belt is equipped.
     */
    public int effectiveStackLimit() {
        BeltInventoryData data = resolve();
        // 64 applies only when no belt is equipped.
        return data == null ? CapacityMath.BASE_STACK_LIMIT : data.effectiveStackLimit();
    }

    /**
     * @return The upgrade slot count of the equipped belt's tier; zero without a belt.
     */
    public int upgradeSlotCount() {
        BeltInventoryData data = resolve();
        return data == null ? 0 : data.tier().upgradeSlotCount();
    }

    /**
     * Whether any installed upgrade outside the excluded upgrade index is a stack upgrade.
     */
    public boolean hasStackUpgradeExcluding(int excludedUpgradeIndex) {
        BeltInventoryData data = resolve();
        if (data == null) {
            return false;
        }
        for (int i = 0; i < data.upgradeStacks().size(); i++) {
            // Skipping one index answers the question as if that upgrade were not installed. Pass
            // a negative index to check all of them.
            if (i == excludedUpgradeIndex) {
                continue;
            }
            UpgradeKind kind = UpgradeKind.resolve(data.upgradeStacks().get(i));
            if (kind != null && kind.isStackUpgrade()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The current active belt tier or {@link BeltTier#NONE} if nothing is equipped.
     */
    public BeltTier beltTier() {
        BeltInventoryData data = resolve();
        return data == null ? BeltTier.NONE : data.tier();
    }

    /**
     * @return A copy of the equipped belt stack, or {@link net.minecraft.world.item.ItemStack#EMPTY}.
     */
    public ItemStack equippedBeltCopy() {
        // Uses only the handle, so no belt data is read and no reconcile runs.
        return resolveHandle()
            .map(handle -> handle.stack().copy())
            .orElse(ItemStack.EMPTY);
    }

    public boolean hasCraftingUpgrade() {
        BeltInventoryData data = resolve();
        return data != null && data.hasCraftingUpgrade();
    }

    /**
     * Whether a belt is currently equipped.
     */
    public boolean hasEquippedBelt() {
        return resolve() != null;
    }

    public boolean isModuleInventoryEnabled() {
        BeltInventoryData data = resolve();
        return data != null && data.isModuleInventoryEnabled();
    }

    public void setModuleInventoryEnabled(boolean enabled) {
        BeltInventoryData data = resolve();
        if (data != null) {
            data.setModuleInventoryEnabled(enabled);
        }
    }

    /**
     * Saves the belt data through {@link BeltInventoryData#save} and syncs it to the client.
     * Does nothing for client-side players.
     */
    public void persistState() {
        // Prefers the already cached data, so the instance that was edited is saved without
        // resolving again first.
        BeltInventoryData data = this.cachedData != null ? this.cachedData : resolve();
        if (data != null && this.player instanceof net.minecraft.server.level.ServerPlayer) {
            data.save();
            syncAuthoritativeState();
        }
    }

    public Optional<LayoutData> layout() {
        BeltInventoryData data = resolve();
        if (data == null) return Optional.empty();
        LayoutData layout = data.layout();
        // The scope is set again on every call, so the returned layout always uses this view's
        // scope.
        layout.setActiveScope(this.layoutScope);
        return Optional.of(layout);
    }

    /**
     * Saves and syncs the belt layout. Unlike {@link #setChanged}, this does not request a count
     * check.
     */
    public void persistLayout() {
        BeltInventoryData data = this.cachedData != null ? this.cachedData : resolve();
        if (data != null && this.player instanceof net.minecraft.server.level.ServerPlayer) {
            data.save();
            syncAuthoritativeState();
        }
    }

    public boolean consumeNeedsCountCheck() {
        // Reading clears the flag, so only the first caller after a setChanged sees true.
        boolean result = this.needsCountCheck;
        this.needsCountCheck = false;
        return result;
    }

    /** Forces a fresh read from the equipped belt stack on the next access. */
    public void refreshFromEquippedBelt() {
        this.cachedData = null;
        this.cachedBeltStack = ItemStack.EMPTY;
        this.cachedHandle = Optional.empty();
        // MIN_VALUE cannot match a game time, so the next resolveHandle looks up the belt even
        // within this tick.
        this.lastResolvedTick = Long.MIN_VALUE;
        this.lastKnownLegsStack = ItemStack.EMPTY;
    }

    /**
     * Refreshes the belt at most once per game tick and reports whether the refresh was
     * performed.
     */
    public boolean refreshForExternalMenu() {
        long currentTick = this.player.level().getGameTime();
        // Later calls in the same tick return false and leave the caches untouched.
        if (currentTick == this.lastExternalMenuRefreshTick) {
            return false;
        }
        this.lastExternalMenuRefreshTick = currentTick;
        refreshFromEquippedBelt();
        return true;
    }

    /**
     * Finds the view behind the menu's first BeltModuleSlot. Hits are cached; misses are cached
     * until the menu's slot count changes.
     */
    public static Optional<BeltBackedContainer> forMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        java.lang.ref.WeakReference<BeltBackedContainer> cachedRef = FOR_MENU_CACHE.get(menu);
        BeltBackedContainer cached = cachedRef == null ? null : cachedRef.get();
        if (cached != null) return Optional.of(cached);
        // A miss is remembered with the menu's slot count, so the menu is only rescanned
        // once its slot count changes.
        Integer lastMissSlots = FOR_MENU_MISS_CACHE.get(menu);
        if (lastMissSlots != null && lastMissSlots == menu.slots.size()) return Optional.empty();

        Optional<BeltBackedContainer> scanned = scanForContainer(menu);
        if (scanned.isPresent()) {
            FOR_MENU_CACHE.put(menu, new java.lang.ref.WeakReference<>(scanned.get()));
            // A hit replaces any earlier miss for the same menu.
            FOR_MENU_MISS_CACHE.remove(menu);
        } else {
            FOR_MENU_MISS_CACHE.put(menu, menu.slots.size());
        }
        return scanned;
    }

    private static Optional<BeltBackedContainer> scanForContainer(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            if (slot instanceof BeltModuleSlot bms) return Optional.of(bms.container());
        }
        return Optional.empty();
    }

    /**
     * Drops the cached belt views of the player's open menu and inventory menu, so they re-read
     * the live belt, and broadcasts the changes of both menus.
     */
    public static void refreshPlayerMenus(net.minecraft.server.level.ServerPlayer player) {
        // The identity set means that when containerMenu is the inventory menu, it is refreshed
        // and broadcast only once. Null menus are skipped.
        java.util.Set<net.minecraft.world.inventory.AbstractContainerMenu> menus = uniqueMenus(
            player.containerMenu,
            player.inventoryMenu
        );
        refreshMenus(menus);
        for (net.minecraft.world.inventory.AbstractContainerMenu menu : menus) {
            menu.broadcastChanges();
        }
    }

    /** Drops the cached belt views of the given menus. */
    public static void refreshMenus(net.minecraft.world.inventory.AbstractContainerMenu... menus) {
        refreshMenus(uniqueMenus(menus));
    }

    private static java.util.Set<net.minecraft.world.inventory.AbstractContainerMenu> uniqueMenus(
        net.minecraft.world.inventory.AbstractContainerMenu... candidates
    ) {
        java.util.Set<net.minecraft.world.inventory.AbstractContainerMenu> menus =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (net.minecraft.world.inventory.AbstractContainerMenu menu : candidates) {
            if (menu != null) {
                menus.add(menu);
            }
        }
        return menus;
    }

    private static void refreshMenus(
        Iterable<net.minecraft.world.inventory.AbstractContainerMenu> menus
    ) {
        for (net.minecraft.world.inventory.AbstractContainerMenu menu : menus) {
            // Menus without a BeltModuleSlot are skipped.
            forMenu(menu).ifPresent(BeltBackedContainer::refreshFromEquippedBelt);
        }
    }

    /**
     * Whether a virtual index names an upgrade stack rather than a module inventory slot.
     */
    private static boolean isUpgradeSlot(int slot) {
        // Callers check the range 0..SIZE-1 first. Negative indices are not handled here.
        return slot >= UPGRADE_SLOT_OFFSET;
    }

    /** Selects the physical container behind a unified virtual inventory index. */
    private static Container targetContainer(BeltInventoryData data, int slot) {
        return isUpgradeSlot(slot)
            ? data.upgradeStacksContainer()
            : data.inventory();
    }

    /** Translates a unified virtual index into the selected backing container's local index. */
    private static int localIndex(int slot) {
        // Example: index 55 is upgrade slot 1, and index 53 stays module slot 53.
        return isUpgradeSlot(slot) ? slot - UPGRADE_SLOT_OFFSET : slot;
    }

    @Override
    public int getContainerSize() {
        // Always 56, whether or not a belt is equipped. effectiveModuleCount and upgradeSlotCount
        // tell the usable part.
        return SIZE;
    }

    @Override
    public boolean isEmpty() {
        BeltInventoryData data = resolve();
        return data == null || (data.inventory().isEmpty() && data.upgradeStacksContainer().isEmpty());
    }

    @Override
    public ItemStack getItem(int slot) {
        BeltInventoryData data = resolve();
        if (data == null || slot < 0 || slot >= SIZE) return ItemStack.EMPTY;
        return targetContainer(data, slot).getItem(localIndex(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        BeltInventoryData data = resolve();
        if (data == null || slot < 0 || slot >= SIZE) return ItemStack.EMPTY;
        return targetContainer(data, slot).removeItem(localIndex(slot), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        BeltInventoryData data = resolve();
        if (data == null || slot < 0 || slot >= SIZE) return ItemStack.EMPTY;
        return targetContainer(data, slot).removeItemNoUpdate(localIndex(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        BeltInventoryData data = resolve();
        if (data == null) {
            if (!stack.isEmpty()) {
                // Without a belt there is nowhere to store the stack, so it is dropped at the
                // player instead of being discarded.
                this.player.drop(stack, false);
            }
            return;
        }
        // With a belt, an out-of-range index discards the stack without dropping it.
        if (slot < 0 || slot >= SIZE) return;
        targetContainer(data, slot).setItem(localIndex(slot), stack);
    }

    @Override
    public void setChanged() {
        BeltInventoryData data = resolve();
        // Does nothing client-side. Server-side it saves, syncs, and flags a count check for
        // consumeNeedsCountCheck.
        if (data != null && this.player instanceof net.minecraft.server.level.ServerPlayer) {
            data.save();
            syncAuthoritativeState();
            if (this.player instanceof net.minecraft.server.level.ServerPlayer) {
                this.needsCountCheck = true;
            }
        }
    }

    private void syncAuthoritativeState() {
        if (this.player instanceof net.minecraft.server.level.ServerPlayer sp) {
            SyncBeltDataPacket.send(sp);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true, whether or not a belt is equipped.
        return true;
    }

    @Override
    public void clearContent() {
        // Clears both the module inventory and the upgrade stacks of the equipped belt.
        BeltInventoryData data = resolve();
        if (data == null) return;
        data.inventory().clearContent();
        data.upgradeStacksContainer().clearContent();
    }
}
