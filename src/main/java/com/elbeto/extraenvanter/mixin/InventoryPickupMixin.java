/*
 * Lets a server player's item pickup first top up matching stacks held in module inventories, then
 * hands any remainder to vanilla add. The moved count is reported to ItemPickupContext together
 * with whether the pickup as a whole succeeded.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.inventory.ModuleInventoryMagnet;
import com.elbeto.extraenvanter.logic.ItemPickupContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
public abstract class InventoryPickupMixin {

    @Shadow
    public Player player;

    /**
     * Holds the count absorbed at the head of the current add call and is read by the return hook;
     * it is reset at every head so a skipped call leaves 0.
     */
    @Unique
    private int extraenvanter$movedDuringPickup;

    @Inject(method = "add(Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$fillMatchingModuleStacks(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        extraenvanter$movedDuringPickup = 0;
        if (!(player instanceof ServerPlayer serverPlayer) || !ItemPickupContext.matches(player))
            return;

        extraenvanter$movedDuringPickup = ModuleInventoryMagnet.absorbMatchingPickupStacks(serverPlayer, stack);
        // If nothing is left, the call ends here returning true; a cancelled call skips the return
        // hook, so the count is recorded and cleared at once.
        if (stack.isEmpty() && extraenvanter$movedDuringPickup > 0) {
            ItemPickupContext.recordInventoryAdd(extraenvanter$movedDuringPickup, true);
            extraenvanter$movedDuringPickup = 0;
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "add(Lnet/minecraft/world/item/ItemStack;)Z", at = @At("RETURN"))
    private void extraenvanter$recordVanillaResult(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (extraenvanter$movedDuringPickup <= 0 || !ItemPickupContext.matches(player))
            return;

        // When part was absorbed and the rest passed to vanilla, the moved count is recorded with
        // vanilla's own result.
        ItemPickupContext.recordInventoryAdd(extraenvanter$movedDuringPickup, cir.getReturnValueZ());
        extraenvanter$movedDuringPickup = 0;
    }
}
