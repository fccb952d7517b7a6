/*
 * Starts the game harness and checks the mod's registrations from outside. Every listed item
 * exists in the "expandedinventory" namespace, and the "extra" creative tab shows them in that
 * order. A client-to-server packet is logged under the main channel, and the storage command
 * answers. A new player's inventory menu carries belt, upgrade and alias slots at fixed indices.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.net.ExtraEnvanterNetwork;
import com.elbeto.extraenvanter.net.SetModuleInventoryEnabledPacket;
import com.elbeto.extraenvanter.registry.ModCreativeTabs;
import com.elbeto.extraenvanter.screen.slot.BeltLegsAliasSlot;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J1: the mod loads on the stand-in loader. */
class ModStartTest extends GameTestSupport {
    @Test
    void loadsItemsTabPacketsCommandsAndMixins() {
        game();
        // The tab's display items are compared with this list as a list, so their order matters as
        // well as their presence.
        List<String> items = List.of("belt_leather", "belt_copper", "belt_iron", "belt_gold", "belt_diamond", "belt_netherite",
                "pouch", "woven_strap", "belt_buckle", "module_lining", "stack_upgrade_i", "stack_upgrade_ii", "crafting_upgrade");
        for (String item : items) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("expandedinventory", item)), item);
        }
        assertEquals(ResourceLocation.fromNamespaceAndPath("expandedinventory", "extra"), ModCreativeTabs.EXTRA_TAB.getId());
        assertEquals(items, ModCreativeTabs.EXTRA_TAB.get().getDisplayItems().stream()
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList());

        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetModuleInventoryEnabledPacket(true));
        // Sent packets are logged by id, which must start with the direction and the
        // expandedinventory:main channel.
        assertTrue(game().packets().keySet().stream().anyMatch(id -> id.startsWith("C2S expandedinventory:main/")));
        assertTrue(game().runCommand("extraenvanter storage").contains("Extra Envanter storage"));

        List<Slot> slots = freshPlayer().inventoryMenu.slots;
        // Indices 46 to 99 must be the 54 belt module slots, 100 and 101 upgrade slots, and 102
        // the legs alias. The last five are only counted.
        assertEquals(46 + 54 + 2 + 1 + 5, slots.size());
        assertTrue(slots.subList(46, 100).stream().allMatch(slot -> slot instanceof BeltModuleSlot));
        assertTrue(slots.subList(100, 102).stream().allMatch(slot -> slot instanceof UpgradeSlot));
        assertTrue(slots.get(102) instanceof BeltLegsAliasSlot);
        // A new player's first module slot starts empty.
        assertTrue(slots.get(46).getItem() == ItemStack.EMPTY || slots.get(46).getItem().isEmpty());
    }
}
