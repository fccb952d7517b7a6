/*
 * Connects the inventory screens to JEI: every container screen reports its visible module areas
 * as extra GUI areas, the player inventory screen offers its active crafting-grid slots as
 * ghost-ingredient drop targets, and vanilla crafting recipes can be transferred into the
 * InventoryMenu grid. A ghost drop becomes three pickup clicks through the client game mode that
 * move the first matching stack from the hotbar or main storage onto the chosen slot. Recipe
 * transfer splits slots the same way, with active CraftingContainer slots as the grid and player
 * Inventory slots 0 to 35 as the source.
 */
package com.elbeto.extraenvanter.compat.jei;

import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * JEI compatibility: clickable crafting grid + ghost ingredients.
 */
@JeiPlugin
public final class ExpandedInventoryJeiPlugin implements IModPlugin {
    /**
     * Identifier JEI uses to tell this plugin apart; built once and returned by every getPluginUid
     * call.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("expandedinventory", "inventory_gui");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Cast to the wildcard-typed class so the handler covers every container screen.
        @SuppressWarnings("unchecked")
        Class<AbstractContainerScreen<?>> screenClass =
                (Class<AbstractContainerScreen<?>>) (Class<?>) AbstractContainerScreen.class;
        registration.addGuiContainerHandler(screenClass, new IGuiContainerHandler<AbstractContainerScreen<?>>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(AbstractContainerScreen<?> screen) {
                // Module bounds are offset by leftPos and topPos to give absolute rectangles; e.g.
                // bounds (-40, 10, 36, 80) with leftPos 100 and topPos 50 become Rect2i(60, 60,
                // 36, 80). No visible modules means no extra areas.
                int left = ((AbstractContainerScreenAccessor) screen).extraenvanter$getLeftPos();
                int top = ((AbstractContainerScreenAccessor) screen).extraenvanter$getTopPos();
                return ModuleLayoutManager.visibleExtraAreas(screen).stream()
                        .map(bounds -> new Rect2i(
                                left + bounds.x(), top + bounds.y(), bounds.width(), bounds.height()))
                        .toList();
            }
        });
        // Ghost ingredient targets for the crafting grid of the player inventory screen.
        try {
            registration.addGhostIngredientHandler(InventoryScreen.class, new IGhostIngredientHandler<InventoryScreen>() {
                @Override
                public <I> List<Target<I>> getTargetsTyped(
                        InventoryScreen gui, ITypedIngredient<I> ingredient, boolean doStart) {
                    // doStart is ignored, so the same targets are returned whether a drag is
                    // starting or only being checked; onComplete has nothing to release because no
                    // state is kept between calls.
                    return craftingGhostTargets(gui, ingredient);
                }

                @Override
                public void onComplete() {}
            });
        } catch (RuntimeException ignored) {
            // Ghost ingredients are optional; registration failures are ignored.
        }
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        registration.addRecipeTransferHandler(new InventoryCraftingTransferInfo());
    }

    /**
     * Only item ingredients produce targets; any other ingredient type gets an empty list. Each
     * active crafting-container slot becomes a 16x16 target at its screen position, e.g. a slot at
     * (98, 18) on a screen at (100, 50) covers (198, 68) to (214, 84).
     */
    private static <I> List<IGhostIngredientHandler.Target<I>> craftingGhostTargets(
            InventoryScreen gui, ITypedIngredient<I> ingredient) {
        Optional<ItemStack> stackOptional = ingredient.getItemStack();
        if (stackOptional.isEmpty()) {
            return List.of();
        }
        ItemStack stack = stackOptional.get();
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) gui;
        int left = accessor.extraenvanter$getLeftPos();
        int top = accessor.extraenvanter$getTopPos();
        List<IGhostIngredientHandler.Target<I>> targets = new ArrayList<>();
        InventoryMenu menu = gui.getMenu();
        for (Slot slot : menu.slots) {
            if (slot.container instanceof CraftingContainer && slot.isActive()) {
                targets.add(new IGhostIngredientHandler.Target<I>() {
                    @Override
                    public Rect2i getArea() {
                        return new Rect2i(left + slot.x, top + slot.y, 16, 16);
                    }

                    @Override
                    public void accept(I dropped) {
                        // The dropped value is not used; the stack captured when the targets were
                        // built decides what is moved.
                        acceptGhostItem(gui, stack, slot);
                    }
                });
            }
        }
        return targets;
    }

    /**
     * Refuses when there is no player or game mode, or when the cursor already holds an item,
     * because the pickup clicks would then place or swap that item. Matching compares only the
     * item and takes the first hotbar or main-storage slot (container index 0 to 35) in menu
     * order.
     */
    private static void acceptGhostItem(InventoryScreen gui, ItemStack ingredient, Slot targetSlot) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gameMode == null) {
            return;
        }
        AbstractContainerMenu menu = gui.getMenu();
        if (!menu.getCarried().isEmpty()) {
            return;
        }
        int sourceIndex = -1;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot candidate = menu.slots.get(i);
            if (candidate.container instanceof Inventory
                    && candidate.getContainerSlot() >= 0
                    && candidate.getContainerSlot() < 36
                    && !candidate.getItem().isEmpty()
                    && candidate.getItem().getItem() == ingredient.getItem()) {
                sourceIndex = i;
                break;
            }
        }
        if (sourceIndex < 0) {
            return;
        }
        // Clicks use menu indices, so the target's position in menu.slots is looked up; a slot
        // outside this menu ends the move.
        int targetIndex = menu.slots.indexOf(targetSlot);
        if (targetIndex < 0) {
            return;
        }

        int containerId = menu.containerId;
        // Pick up the source, left-click the target to place what fits or swap with a different
        // item there, then click the source to return the rest; e.g. 20 sticks onto an empty slot
        // all move, and the third click meets an empty slot with an empty cursor.
        client.gameMode.handleInventoryMouseClick(containerId, sourceIndex, 0, ClickType.PICKUP, client.player);
        client.gameMode.handleInventoryMouseClick(containerId, targetIndex, 0, ClickType.PICKUP, client.player);
        client.gameMode.handleInventoryMouseClick(containerId, sourceIndex, 0, ClickType.PICKUP, client.player);
    }

    /**
     * Recipe-transfer descriptor for {@link InventoryMenu} + vanilla crafting.
     */
    private static final class InventoryCraftingTransferInfo
            implements IRecipeTransferInfo<InventoryMenu, RecipeHolder<CraftingRecipe>> {
        @Override
        public Class<? extends InventoryMenu> getContainerClass() {
            return InventoryMenu.class;
        }

        @Override
        public Optional<MenuType<InventoryMenu>> getMenuType() {
            return Optional.empty();
        }

        @Override
        public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        /**
         * Any recipe is accepted once the menu has at least one crafting-container slot, active or
         * not; recipe size is not checked here.
         */
        @Override
        public boolean canHandle(InventoryMenu container, RecipeHolder<CraftingRecipe> recipe) {
            for (Slot slot : container.slots) {
                if (slot.container instanceof CraftingContainer) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public List<Slot> getRecipeSlots(InventoryMenu container, RecipeHolder<CraftingRecipe> recipe) {
            List<Slot> slots = new ArrayList<>();
            for (Slot slot : container.slots) {
                if (slot.container instanceof CraftingContainer && slot.isActive()) {
                    slots.add(slot);
                }
            }
            // Sorting by container slot makes the list follow grid order rather than menu order.
            slots.sort(Comparator.comparingInt(Slot::getContainerSlot));
            return slots;
        }

        @Override
        public List<Slot> getInventorySlots(InventoryMenu container, RecipeHolder<CraftingRecipe> recipe) {
            // Only hotbar and main storage (container indices 0 to 35) supply ingredients; armor
            // and offhand slots are never drawn from.
            List<Slot> slots = new ArrayList<>();
            for (Slot slot : container.slots) {
                if (slot.container instanceof Inventory && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < 36) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }
}
