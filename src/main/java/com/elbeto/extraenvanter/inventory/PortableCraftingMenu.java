package com.elbeto.extraenvanter.inventory;

import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

/**
 * Implemented by menus that can carry a portable crafting grid and belt slots.
 */
public interface PortableCraftingMenu {

    /**
     * Installs the portable crafting slots into this menu.
     *
     * @param player      Player used to query the belt
     * @param slotFactory Adds a slot to the menu
     */
    void extraenvanter$installPortableCrafting(Player player, Consumer<Slot> slotFactory);

    /** @return whether portable crafting slots have been installed. */
    boolean extraenvanter$hasPortableCrafting();

    /**
     * Adds belt storage slots to this menu.
     */
    void extraenvanter$installBeltSlots(Player player, Consumer<Slot> slotFactory);

    boolean extraenvanter$hasBeltSlots();
}
