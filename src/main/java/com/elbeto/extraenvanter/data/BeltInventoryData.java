/*
 * Holds the state stored inside a belt item: extra-inventory contents, upgrade stacks, module
 * layout and a module-inventory toggle, all under one root compound in the stack's custom-data
 * component. readFrom decodes that compound and sizes the inventory from the belt tier and the
 * upgrades. The constructor hooks the inventory and the upgrade container, so each of their
 * mutations rewrites the whole compound, runs the handle's persist callback and then the extra
 * listener. When persistence is off, or the toggle is changed, nothing reaches the stack until
 * save is called.
 */
package com.elbeto.extraenvanter.data;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.inventory.ExpandedInventoryContainer;
import com.elbeto.extraenvanter.logic.CapacityMath;
import com.elbeto.extraenvanter.serialization.ItemStackIntCountCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class BeltInventoryData {
    /**
     * Written into every saved compound next to the data.
     */
    private static final int SCHEMA_VERSION = 2;
    private static final String ROOT_KEY = "ExtraEnvanter";

    private final BeltEquipmentResolver.Handle handle;
    private final BeltTier tier;
    private final ExpandedInventoryContainer inventory;
    private final List<ItemStack> upgradeStacks;
    private final UpgradeStacksContainer upgradeStacksContainer;
    private final LayoutData layout;
    private boolean moduleInventoryEnabled;
    /**
     * When false, container mutations stay in memory only and the caller must call save itself.
     */
    private final boolean persistMutations;
    private final Runnable mutationListener;

    private BeltInventoryData(
            BeltEquipmentResolver.Handle handle,
            BeltTier tier,
            ExpandedInventoryContainer inventory,
            List<ItemStack> upgradeStacks,
            LayoutData layout,
            boolean moduleInventoryEnabled,
            boolean persistMutations,
            Runnable mutationListener
    ) {
        this.handle = handle;
        this.tier = tier;
        this.inventory = inventory;
        this.upgradeStacks = upgradeStacks;
        this.upgradeStacksContainer = new UpgradeStacksContainer(upgradeStacks);
        this.layout = layout;
        this.moduleInventoryEnabled = moduleInventoryEnabled;
        this.persistMutations = persistMutations;
        // A null listener becomes a no-op, so saveAfterMutation can call run without a check.
        this.mutationListener = mutationListener == null ? () -> {
        } : mutationListener;
        inventory.setChangeListener(this::saveAfterMutation);
        upgradeStacksContainer.setChangeListener(this::saveAfterMutation);
    }

    /**
     * Default form: every mutation is persisted and no extra callback runs.
     */
    public static BeltInventoryData readFrom(BeltEquipmentResolver.Handle handle) {
        return readFrom(handle, true, () -> {
        });
    }

    public static BeltInventoryData readFrom(BeltEquipmentResolver.Handle handle, boolean persistMutations, Runnable mutationListener) {
        ItemStack beltStack = handle.stack();
        BeltTier tier = BeltTier.resolve(beltStack);
        // A belt with no custom data or no root key reads as an empty compound. It loads with no
        // upgrades, an empty inventory sized for the base tier, the loaded default layout and the
        // toggle on. Tag type 10 in the next call selects compound entries of the upgrade list.
        CompoundTag root = beltStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag()
                .getCompound(ROOT_KEY);
        List<ItemStack> upgradeStacks = loadUpgradeStacks(root.getList("Upgrades", 10), handle.registries());
        // The inventory capacity is the effective module count times SLOTS_PER_MODULE, fixed for
        // this object's lifetime even if upgrades change later.
        int moduleCount = CapacityMath.effectiveModuleCount(tier, upgradeStacks);
        ExpandedInventoryContainer inventory = ExpandedInventoryContainer.load(
                root.getCompound("Inventory"),
                moduleCount * ExpandedInventoryContainer.SLOTS_PER_MODULE,
                handle.registries()
        );
        LayoutData layout = LayoutData.load(root.getCompound("Layout"));
        // A missing key counts as enabled, so data saved before the flag existed keeps the module
        // inventory on.
        boolean moduleInventoryEnabled = !root.contains("ModuleInventoryEnabled") || root.getBoolean("ModuleInventoryEnabled");
        return new BeltInventoryData(handle, tier, inventory, upgradeStacks, layout, moduleInventoryEnabled, persistMutations, mutationListener);
    }

    private void saveAfterMutation() {
        if (!persistMutations) {
            return;
        }
        save();
        mutationListener.run();
    }

    public void save() {
        // A fresh compound replaces the whole root entry on each save, while other keys in the
        // custom-data component are left as they are.
        CompoundTag root = new CompoundTag();
        root.put("Inventory", inventory.save());
        root.put("Upgrades", saveUpgradeStacks());
        root.put("Layout", layout.save());
        root.putBoolean("ModuleInventoryEnabled", moduleInventoryEnabled);
        root.putInt("SchemaVersion", SCHEMA_VERSION);
        CustomData.update(DataComponents.CUSTOM_DATA, handle.stack(), tag -> tag.put(ROOT_KEY, root));
        handle.persist().run();
    }

    private ListTag saveUpgradeStacks() {
        ListTag list = new ListTag();
        for (ItemStack stack : upgradeStacks) {
            list.add(ItemStackIntCountCodec.save(stack, handle.registries()));
        }
        return list;
    }

    private static List<ItemStack> loadUpgradeStacks(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            stacks.add(ItemStackIntCountCodec.load(list.getCompound(i), registries));
        }
        return stacks;
    }

    public ItemStack beltStack() {
        return handle.stack();
    }

    public BeltTier tier() {
        return tier;
    }

    public ExpandedInventoryContainer inventory() {
        return inventory;
    }

    public List<ItemStack> upgradeStacks() {
        return upgradeStacks;
    }

    public UpgradeStacksContainer upgradeStacksContainer() {
        return upgradeStacksContainer;
    }

    public LayoutData layout() {
        return layout;
    }

    public boolean isModuleInventoryEnabled() {
        return moduleInventoryEnabled;
    }

    public void setModuleInventoryEnabled(boolean enabled) {
        this.moduleInventoryEnabled = enabled;
    }

    /**
     * Recomputed from the current upgrade list on each call, so after upgrades change it can
     * differ from the module count the inventory was sized with at load.
     */
    public int effectiveModuleCount() {
        return CapacityMath.effectiveModuleCount(tier, upgradeStacks);
    }

    public int effectiveStackLimit() {
        return CapacityMath.effectiveStackLimit(upgradeStacks);
    }

    /**
     * Stacks that resolve to no upgrade kind are skipped; any single crafting upgrade is enough.
     */
    public boolean hasCraftingUpgrade() {
        for (ItemStack stack : upgradeStacks) {
            UpgradeKind kind = UpgradeKind.resolve(stack);
            if (kind != null && kind.isCraftingUpgrade()) {
                return true;
            }
        }
        return false;
    }
}
