// Stand-in of REI's SlotAccessor for the stand-in game: a menu slot a transfer reads or fills.
package me.shedaniel.rei.api.common.transfer.info.stack;

import net.minecraft.world.inventory.Slot;

public interface SlotAccessor {
    Slot getSlot();

    static SlotAccessor fromSlot(Slot slot) {
        return () -> slot;
    }
}
