/*
 * Each server player's post-tick check sends a correction packet for any belt module slot whose
 * stack count exceeds 127. It runs only while the player's open menu belongs to a belt-backed
 * container. It scans the slots when the container reports a change or on every 20th player tick.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;

import dev.architectury.event.events.common.TickEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** modül yuvalarinda sinirin ustundeki miktarlari istemciye düzeltme paketiyle bildirir. */
public final class ModuleCountCorrectionSync {

    /**
     * Counts at or below this value are not reported; a count of 128 or more triggers a packet.
     */
    private static final int VANILLA_MAX_SAFE_COUNT = 127;

    private ModuleCountCorrectionSync() {
    }

    public static void register() {
        // The listener runs after each player tick, and the ServerPlayer check skips client-side
        // players.
        TickEvent.PLAYER_POST.register(player -> {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            final AbstractContainerMenu menu = serverPlayer.containerMenu;
            BeltBackedContainer.forMenu(menu).ifPresent(container -> {
                // Read in its own statement, so the change flag is consumed on every tick, even
                // when the periodic check alone would trigger the scan.
                final boolean changedThisTick = container.consumeNeedsCountCheck();
                // Example: tickCount 40 gives 40 % 20 == 0 and forces a scan. At tickCount 41, the
                // scan runs only if the change flag was set.
                final boolean periodicResync = serverPlayer.tickCount % 20 == 0;
                if (!changedThisTick && !periodicResync) {
                    return;
                }
                for (final Slot slot : menu.slots) {
                    if (!(slot instanceof BeltModuleSlot)) {
                        continue;
                    }
                    final ItemStack stack = slot.getItem();
                    if (stack.getCount() > VANILLA_MAX_SAFE_COUNT) {
                        // One packet is sent per oversized slot, carrying the menu's container id,
                        // the slot index and the full count. A slot that stays above the limit is
                        // sent again on every periodic scan.
                        CorrectModuleSlotCountPacket.send(
                                serverPlayer,
                                menu.containerId,
                                slot.index,
                                stack.getCount()
                        );
                    }
                }
            });
        });
    }
}
