package com.elbeto.extraenvanter.registry;

import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.item.BeltItem;
import com.elbeto.extraenvanter.item.UpgradeItem;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

/**
 * Item registry under the "expandedinventory" namespace. Entries exist only after register() has
 * run.
 */
public final class ModItems {

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create("expandedinventory", Registries.ITEM);

    /**
     * Every belt stacks to one and carries its BeltTier, so each tier needs its own registry id.
     */
    public static final RegistrySupplier<Item> BELT_LEATHER = ITEMS.register("belt_leather",
            () -> new BeltItem(BeltTier.LEATHER, new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<Item> BELT_COPPER = ITEMS.register("belt_copper",
            () -> new BeltItem(BeltTier.COPPER, new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<Item> BELT_IRON = ITEMS.register("belt_iron",
            () -> new BeltItem(BeltTier.IRON, new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<Item> BELT_GOLD = ITEMS.register("belt_gold",
            () -> new BeltItem(BeltTier.GOLD, new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<Item> BELT_DIAMOND = ITEMS.register("belt_diamond",
            () -> new BeltItem(BeltTier.DIAMOND, new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<Item> BELT_NETHERITE = ITEMS.register("belt_netherite",
            () -> new BeltItem(BeltTier.NETHERITE, new Item.Properties().stacksTo(1)));

    /**
     * Plain items with default properties, so they stack like ordinary items.
     */
    public static final RegistrySupplier<Item> POUCH = ITEMS.register("pouch", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> WOVEN_STRAP = ITEMS.register("woven_strap", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> BELT_BUCKLE = ITEMS.register("belt_buckle", () -> new Item(new Item.Properties()));
    public static final RegistrySupplier<Item> MODULE_LINING = ITEMS.register("module_lining", () -> new Item(new Item.Properties()));

    /**
     * Upgrades stack to one and carry their UpgradeKind; each kind has its own registry id.
     */
    public static final RegistrySupplier<Item> STACK_UPGRADE_I = ITEMS.register("stack_upgrade_i",
            () -> new UpgradeItem(UpgradeKind.STACK_UPGRADE_I, new Item.Properties().stacksTo(1)));
    public static final RegistrySupplier<Item> STACK_UPGRADE_II = ITEMS.register("stack_upgrade_ii",
            () -> new UpgradeItem(UpgradeKind.STACK_UPGRADE_II, new Item.Properties().stacksTo(1)));

    public static final RegistrySupplier<Item> CRAFTING_UPGRADE = ITEMS.register("crafting_upgrade",
            () -> new UpgradeItem(UpgradeKind.CRAFTING_UPGRADE, new Item.Properties().stacksTo(1)));

    private ModItems() {}

    /**
     * Call this once during mod setup, before anything calls get() on the suppliers above.
     */
    public static void register() {
        ITEMS.register();
    }
}
