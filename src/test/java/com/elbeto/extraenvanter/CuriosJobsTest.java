/*
 * Checks one belt job with Curios reported as loaded: a belt shift-clicked from the hotbar leaves
 * the hotbar without displacing the worn leggings. The storage command then reports it as the
 * equipped belt, and module slot 46 starts accepting items.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Curios present, named as the launch setting does; each test class runs in its own JVM (mod/pom.xml). */
class CuriosJobsTest extends GameTestSupport {
    static {
        // Set in a static initializer so the property is in place before any test starts the game
        // through game().
        System.setProperty("standin.mods", "curios");
    }

    @Test
    void curiosGivesABeltSlotThatShiftClickFillsAndThatCountsAsEquipped() {
        ServerPlayer player = freshPlayer();
        player.setItemSlot(EquipmentSlot.LEGS, stack("iron_leggings", 1));
        player.inventoryMenu.getSlot(36).set(stack("expandedinventory:belt_iron", 1));
        player.inventoryMenu.clicked(36, 0, ClickType.QUICK_MOVE, player);
        assertTrue(player.inventoryMenu.getSlot(36).getItem().isEmpty());
        assertEquals(Items.IRON_LEGGINGS, player.getItemBySlot(EquipmentSlot.LEGS).getItem());
        game().tick();
        assertTrue(game().runCommand("extraenvanter storage").contains("kemer tier: IRON"));
        assertTrue(player.inventoryMenu.getSlot(46).mayPlace(stack("stone", 1)));
    }
}
