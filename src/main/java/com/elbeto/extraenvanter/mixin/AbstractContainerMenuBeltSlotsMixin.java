/*
 * Adds belt slots, and for most menus a private 3x3 crafting grid, to any menu that contains the
 * player's inventory. The addSlot return hook waits until the 36 player inventory slots are in
 * place. It then appends the belt module and upgrade slots and, outside crafting tables, the
 * portable result and grid slots, so these always come after the inventory. The grid, result and
 * owner fields set during installation are then read by three hooks. The slotsChanged hook
 * recomputes the result on the server, the clicked hook handles shift-click crafting, and the
 * removed hook hands grid items back. The player's InventoryMenu and menus from the Sophisticated
 * Core/Backpacks packages are left untouched.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.inventory.PortableCraftingMenu;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeResultSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import java.util.function.Consumer;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Oyuncu envanteri içeren menülere belt slotları ve (opsiyonel) portatif crafting ekler. */
@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuBeltSlotsMixin implements PortableCraftingMenu {
    /**
     * Size of the main player inventory (27 storage plus 9 hotbar). Installation waits for this
     * many Inventory-backed slots, and shift-click crafting sends results into the 36 slots just
     * before the first belt slot.
     */
    private static final int PLAYER_INVENTORY_SLOT_COUNT = 36;

    /**
     * The target menu's own slot list. It is scanned to count inventory slots and to find where
     * the belt slots start.
     */
    @Shadow @Final
    public NonNullList<Slot> slots;

    @Shadow
    protected abstract Slot addSlot(Slot slot);

    @Shadow
    protected abstract void clearContainer(Player player, Container container);

    @Shadow
    protected abstract boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection);

    /**
     * True only while this mixin is adding its own slots. The addSlot calls it makes would
     * otherwise re-enter the return hook.
     */
    @Unique
    private boolean extraenvanter$insertingBeltSlots;

    @Inject(
            method = "addSlot(Lnet/minecraft/world/inventory/Slot;)Lnet/minecraft/world/inventory/Slot;",
            at = @At("RETURN")
    )
    // Önce envanteri ekle, sonra belt slotları
    private void extraenvanter$addBeltSlotsAfterPlayerInventory(Slot sourceSlot, CallbackInfoReturnable<Slot> cir) {
        // Exits when the hook is re-entered from its own insertion, for the player's
        // InventoryMenu, and for Sophisticated menus.
        if (extraenvanter$insertingBeltSlots || (Object) this instanceof InventoryMenu || extraenvanter$isSophisticatedMenu()) return;
        // Only an Inventory-backed slot can complete the player inventory. The bound Inventory is
        // also the way to reach the player.
        if (!(sourceSlot.container instanceof Inventory inventory)) return; // sadece gerçek oyuncu envanteri eklendiğinde

        // The hook runs at RETURN, so the slot just added is already counted. For example, a chest
        // menu adds 27 chest slots and then 36 inventory slots. The count reaches 36 on the last
        // of them, and installation happens right there.
        int playerInventorySlots = 0;
        boolean hasBeltSlots = false;
        // Counting stops at the first BeltModuleSlot. That marks the menu as already extended, so
        // belts are never installed twice.
        for (Slot slot : this.slots) {
            if (slot instanceof BeltModuleSlot) {
                hasBeltSlots = true;
                break;
            }
            if (slot.container instanceof Inventory) playerInventorySlots++;
        }

        // Oyuncu envanteri (36 slot) tamamsa ve daha önce belt eklenmediyse
        if (hasBeltSlots || playerInventorySlots < PLAYER_INVENTORY_SLOT_COUNT) return;

        extraenvanter$insertingBeltSlots = true;
        // The owning player is read from the Inventory through the InventoryAccessor mixin.
        Player player = ((InventoryAccessor) inventory).extraenvanter$getPlayer();
        try { // Bayrak, eklenen slotlar için bu kancanın tekrar çalışmasını engeller
            extraenvanter$installBeltSlots(player, this::addSlot);          // belt slotları inventory'nin hemen ardı
            if (!((Object) this instanceof CraftingMenu)) { // Crafting menüsü için portatif crafting yok
                // The portable crafting result and grid slots are added after the belt and upgrade
                // slots, so their indices lie past the belt start.
                extraenvanter$installPortableCrafting(player, this::addSlot);
            }
        } finally {
            // The flag is reset in finally. If installation throws, later slot additions on this
            // menu can still trigger the hook.
            extraenvanter$insertingBeltSlots = false;
        }
    }

    @Override
    public void extraenvanter$installBeltSlots(Player player, Consumer<Slot> slotAdder) {
        // A new BeltBackedContainer is built per call, scoped by this menu's class name. Module
        // slots use container indices from 0, and upgrade slots use UPGRADE_SLOT_OFFSET plus their
        // upgrade index. Every slot is created at x and y 0.
        BeltBackedContainer container = new BeltBackedContainer(player, extraenvanter$layoutScope());
        for (int i = 0; i < BeltBackedContainer.MODULE_SLOT_COUNT; i++) slotAdder.accept(new BeltModuleSlot(container, i, 0, 0));
        for (int i = 0; i < BeltBackedContainer.MAX_UPGRADE_SLOTS; i++) slotAdder.accept(new UpgradeSlot(container, BeltBackedContainer.UPGRADE_SLOT_OFFSET + i, i, 0, 0));
    }

    // Her menü sınıfının kendi layout kapsamı olsun.
    @Unique
    private String extraenvanter$layoutScope() {
        // Uses the runtime class name, so a chest menu and a furnace menu get separate scopes,
        // while two menus of the same class share one.
        return this.getClass().getName();
    }

    @Override
    public boolean extraenvanter$hasBeltSlots() { return BeltBackedContainer.forMenu((AbstractContainerMenu) (Object) this).isPresent(); }

    @Override
    public void extraenvanter$installPortableCrafting(Player player, Consumer<Slot> slotAdder) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        // The crafting slots are given this menu if it carries belt slots, and otherwise the
        // player's inventoryMenu.
        AbstractContainerMenu beltMenu = BeltBackedContainer.forMenu(menu).isPresent() ? menu : player.inventoryMenu; // belt slot bul (kendisi veya inventoryMenu)
        // Kendi bağımsız grid + sonuç
        extraenvanter$craftContainer = new TransientCraftingContainer(menu, 3, 3);
        // The result container holds the single crafted stack. The owner is kept so the
        // slotsChanged hook knows which level and player to craft for.
        extraenvanter$craftResult = new ResultContainer();
        extraenvanter$craftOwner = player;
        // There is one result slot, at result index 0, over the new grid.
        slotAdder.accept(new CraftingUpgradeResultSlot(player, extraenvanter$craftContainer, extraenvanter$craftResult, 0, 0, 0, beltMenu));
        // Nine grid slots cover grid indices 0 to 8 of the 3x3 container.
        for (int i = 0; i < 9; i++) slotAdder.accept(new CraftingUpgradeSlot(extraenvanter$craftContainer, i, 0, 0, beltMenu));
    }

    @Override
    public boolean extraenvanter$hasPortableCrafting() { return extraenvanter$craftContainer != null; }

    /**
     * These fields stay null in menus that never got portable crafting. The crafting hooks check
     * the grid against null to skip such menus.
     */
    @Unique private TransientCraftingContainer extraenvanter$craftContainer;
    @Unique private ResultContainer extraenvanter$craftResult;
    @Unique private Player extraenvanter$craftOwner;

    // Grid değişince sonucu hesapla.
    @Inject(method = "slotsChanged(Lnet/minecraft/world/Container;)V", at = @At("HEAD"))
    private void extraenvanter$recomputeCraftingResult(Container container, CallbackInfo ci) {
        // The grid passes itself to this menu's slotsChanged when its contents change. Any other
        // container falls through to vanilla handling, because this injection does not cancel.
        if (extraenvanter$craftContainer == null || container != extraenvanter$craftContainer) return;
        // Only the server side computes the crafted result. A client-side menu, or one with no
        // owner, skips this.
        if (extraenvanter$craftOwner == null || extraenvanter$craftOwner.level().isClientSide) return;
        // Reuses CraftingMenu's static result logic for this non-crafting menu. It passes a null
        // last recipe.
        CraftingMenuInvoker.extraenvanter$slotChangedCraftingGrid((AbstractContainerMenu) (Object) this, extraenvanter$craftOwner.level(), extraenvanter$craftOwner, extraenvanter$craftContainer, extraenvanter$craftResult, null);
    }

    // Shift-click on the portable result crafts into the player's 36 inventory slots, which sit
    // right before the belt slots. The host menu's own quick move knows nothing of the result
    // slot and would move the result without using up the ingredients.
    @Inject(method = "clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$quickMoveCraftingResult(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        // Only a quick move on a valid index that holds a portable result slot is taken over.
        // Every other click goes to vanilla.
        if (clickType != ClickType.QUICK_MOVE || slotId < 0 || slotId >= this.slots.size()
                || !(this.slots.get(slotId) instanceof CraftingUpgradeResultSlot result)) return;
        // beltStart becomes the index of the first BeltModuleSlot, or the slot count if there is
        // none.
        int beltStart = 0;
        while (beltStart < this.slots.size() && !(this.slots.get(beltStart) instanceof BeltModuleSlot)) beltStart++;
        // Example: a chest menu has 27 chest slots and 36 inventory slots, so beltStart is 63 and
        // results go into indices 27 to 62. With no belt, or fewer than 36 slots before it,
        // vanilla handles the click.
        if (beltStart < PLAYER_INVENTORY_SLOT_COUNT || beltStart == this.slots.size()) return;
        // Cancelling stops the host menu's quickMoveStack from also handling the result slot.
        ci.cancel();
        ItemStack crafted = result.getItem();
        Item item = crafted.getItem();
        // Like the crafting table: one craft per pass, while the grid still makes the same item.
        while (!crafted.isEmpty() && crafted.getItem() == item
                && moveItemStackTo(crafted, beltStart - PLAYER_INVENTORY_SLOT_COUNT, beltStart, true)) {
            result.onTake(player, crafted);
            crafted = result.getItem();
        }
    }

    // Menü kapanınca grid'deki eşyayı oyuncuya geri ver.
    @Inject(method = "removed(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"))
    private void extraenvanter$returnCraftingItems(Player player, CallbackInfo ci) {
        // Without a portable grid there is nothing to return. Otherwise clearContainer hands the
        // grid contents back to the player when the menu closes.
        if (extraenvanter$craftContainer == null) return;
        clearContainer(player, extraenvanter$craftContainer);
    }

    // Sophisticated Core/Backpacks menülerine belt slotu ekleme.
    @Unique private boolean extraenvanter$isSophisticatedMenu() {
        // Walks the class and every superclass, so subclasses of Sophisticated menus are also
        // matched.
        for (Class<?> c = this.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("net.p3pp3rf1y.sophisticatedcore.")
                    || name.startsWith("net.p3pp3rf1y.sophisticatedbackpacks.")) return true;
        }
        return false;
    }

}
