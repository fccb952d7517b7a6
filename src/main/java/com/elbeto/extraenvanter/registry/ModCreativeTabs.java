package com.elbeto.extraenvanter.registry;

import dev.architectury.registry.CreativeTabRegistry;
import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class ModCreativeTabs {

    /**
     * Entries go under the "expandedinventory" namespace, so this tab's id is
     * expandedinventory:extra.
     */
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create("expandedinventory", Registries.CREATIVE_MODE_TAB);

    /**
     * The icon supplier reads BELT_NETHERITE only when the icon is built, not when this field is
     * initialised.
     */
    public static final RegistrySupplier<CreativeModeTab> EXTRA_TAB = CREATIVE_TABS.register("extra",
            () -> CreativeTabRegistry.create(
                    Component.translatable("itemGroup.expandedinventory.extra"),
                    () -> new ItemStack(ModItems.BELT_NETHERITE.get())));

    private ModCreativeTabs() {}

    /**
     * Each stack supplier calls get() only when the tab is filled, so the items in ModItems must
     * be registered by then.
     */
    public static void register() {
        CREATIVE_TABS.register();

        // Stacks show in the tab in the order they are appended here.
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_LEATHER.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_COPPER.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_IRON.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_GOLD.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_DIAMOND.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_NETHERITE.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.POUCH.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.WOVEN_STRAP.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.BELT_BUCKLE.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.MODULE_LINING.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.STACK_UPGRADE_I.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.STACK_UPGRADE_II.get()));
        CreativeTabRegistry.appendStack(EXTRA_TAB, () -> new ItemStack(ModItems.CRAFTING_UPGRADE.get()));
    }
}
