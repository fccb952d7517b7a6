/*
 * Gives each player Inventory one extra ItemStack, reachable through
 * InventoryFallbackBeltAccessor, and persists it inside the inventory's own NBT list: save appends
 * it as one more entry, and load picks it back out by its slot byte.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.inventory.InventoryFallbackBeltAccessor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
abstract public class InventoryFallbackBeltMixin implements InventoryFallbackBeltAccessor {
    @Shadow
    @Final
    public Player player;

    /**
     * Starts empty, so a fresh inventory holds no belt.
     */
    @Unique
    private ItemStack extraenvanter$fallbackBelt = ItemStack.EMPTY;

    @Override
    public ItemStack extraenvanter$getFallbackBelt() {
        return extraenvanter$fallbackBelt;
    }

    @Override
    public void extraenvanter$setFallbackBelt(ItemStack stack) {
        extraenvanter$fallbackBelt = stack;
    }

    // The fallback belt is stored in the inventory list under slot 200, outside the vanilla slot range
    @Inject(method = "save(Lnet/minecraft/nbt/ListTag;)Lnet/minecraft/nbt/ListTag;", at = @At("RETURN"))
    private void extraenvanter$saveFallbackBelt(ListTag tag, CallbackInfoReturnable<ListTag> cir) {
        // An empty belt writes no entry, so saved lists without a belt look like vanilla ones.
        if (extraenvanter$fallbackBelt.isEmpty())
            return;
        CompoundTag entry = (CompoundTag) extraenvanter$fallbackBelt.saveOptional(player.registryAccess());
        // The byte -56 read as unsigned is 200, which is what the load check compares against
        // after masking with 255.
        entry.putByte("Slot", (byte) -56);
        cir.getReturnValue().add(entry);
    }

    @Inject(method = "load(Lnet/minecraft/nbt/ListTag;)V", at = @At("TAIL"))
    private void extraenvanter$loadFallbackBelt(ListTag tag, CallbackInfo ci) {
        // Cleared first so a belt from an earlier load does not survive a list that has no such
        // entry; if several entries carry slot 200, the last one wins.
        extraenvanter$fallbackBelt = ItemStack.EMPTY;
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompound(i);
            if ((entry.getByte("Slot") & 255) == 200)
                extraenvanter$fallbackBelt = ItemStack.parseOptional(player.registryAccess(), entry);
        }
    }
}
