/*
 * Turns a shift-click on a belt in the player inventory into equipping it in a Curios or Trinkets
 * accessory slot. This happens only when one of those mods is loaded, leg armor is worn and no
 * accessory belt is equipped yet; otherwise vanilla quick-move runs unchanged.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.belt.AccessorySlotCompat;
import com.elbeto.extraenvanter.belt.TieredBeltItem;

import dev.architectury.platform.Platform;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryMenu.class)
abstract public class InventoryMenuBeltQuickMoveMixin {

    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$quickEquipBeltToAccessorySlot(Player player, int clickedIndex, CallbackInfoReturnable<ItemStack> cir) {
        if (!Platform.isModLoaded("curios") && !Platform.isModLoaded("trinkets"))
            return;

        // Covers menu indices 9 to 45, which are the main inventory, hotbar and offhand, and
        // leaves out the crafting and armor slots.
        if (clickedIndex < 9 || clickedIndex > 45)
            return;

        InventoryMenu menu = (InventoryMenu) (Object) this;
        Slot slot = menu.slots.get(clickedIndex);
        if (!slot.hasItem() || !(slot.getItem().getItem() instanceof TieredBeltItem))
            return;

        if (player.getItemBySlot(EquipmentSlot.LEGS).isEmpty())
            return;

        if (AccessorySlotCompat.findAccessoryBelt(player).isPresent())
            return;

        // Only the server moves the item; if the accessory slot takes less than the whole copy, it
        // returns without cancelling and vanilla quick-move handles the click.
        if (!player.level().isClientSide()) {
            ItemStack beltToEquip = slot.getItem().copy();
            ItemStack remainder = AccessorySlotCompat.tryEquipBelt(player, beltToEquip);
            if (!remainder.isEmpty())
                return;
            slot.set(ItemStack.EMPTY);
        }

        // Returning EMPTY cancels vanilla's move on both sides.
        cir.setReturnValue(ItemStack.EMPTY);
    }
}
