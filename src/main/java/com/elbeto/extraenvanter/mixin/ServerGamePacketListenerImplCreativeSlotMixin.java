package com.elbeto.extraenvanter.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(ServerGamePacketListenerImpl.class)
abstract public class ServerGamePacketListenerImplCreativeSlotMixin {

    @Shadow
    public ServerPlayer player;

    /**
     * Vanilla rejects creative slot indices above 45. Raising the limit to the last menu index
     * lets the added slots take creative writes; with 108 slots the bound becomes 107. It never
     * drops below 45, and the null checks keep the vanilla bound.
     */
    @ModifyConstant(method = "handleSetCreativeModeSlot", constant = @Constant(intValue = 45))
    private int extraenvanter$widenCreativeSlotUpperBound(int vanillaUpperBound) {
        if (player == null || player.inventoryMenu == null)
            return vanillaUpperBound;
        int ourUpperBound = player.inventoryMenu.slots.size() - 1;
        return Math.max(vanillaUpperBound, ourUpperBound);
    }
}
