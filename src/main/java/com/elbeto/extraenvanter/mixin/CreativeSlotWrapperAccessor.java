/*
 * Gives read access, through a generated Mixin accessor, to the slot held in the target field of
 * the creative screen's SlotWrapper.
 */
package com.elbeto.extraenvanter.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen$SlotWrapper")
public
interface CreativeSlotWrapperAccessor {
    @Accessor("target")
    Slot extraenvanter$getTarget();
}
