/*
 * Runs the /extraenvanter commands as the player and checks both their replies and the belt state
 * they leave behind. The tests cover equip for each tier, how upgrade slots fill, the permission
 * level each subcommand needs, clear-upgrades and the storage report. Belt contents are read back
 * from the belt found equipped on the player, so each check sees what the command saved.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J2-J5: the /extraenvanter commands, run as the player. */
class CommandsTest extends GameTestSupport {
    /**
     * orElseThrow fails when no belt is worn, so callers use this only after an equip.
     */
    private static BeltInventoryData belt(ServerPlayer player) {
        return BeltInventoryData.readFrom(BeltEquipmentResolver.findEquippedBelt(player).orElseThrow());
    }

    @Test
    void equipPutsEachTierInTheLegsSlotAndGivesBackTheLeggings() {
        ServerPlayer player = freshPlayer();
        // Each equip puts the new tier in the legs slot and hands back whatever was there.
        player.setItemSlot(EquipmentSlot.LEGS, stack("iron_leggings", 1));
        for (BeltTier tier : new BeltTier[] {BeltTier.LEATHER, BeltTier.COPPER, BeltTier.IRON, BeltTier.GOLD, BeltTier.DIAMOND, BeltTier.NETHERITE}) {
            String name = tier.name().toLowerCase();
            assertEquals("Extra Envanter: " + name + " kemer takildi.\n", game().runCommand("extraenvanter equip " + name));
            assertEquals(tier, BeltTier.resolve(player.getItemBySlot(EquipmentSlot.LEGS)));
        }
        // The first equip moved the iron leggings to inventory slot 0, and the five belts replaced
        // after it also land in the inventory.
        assertEquals(Items.IRON_LEGGINGS, player.getInventory().getItem(0).getItem());
        assertEquals(5, player.getInventory().items.stream().filter(stack -> BeltTier.resolve(stack) != BeltTier.NONE).count());
    }

    @Test
    void upgradeFillsFreeSlotsAndRefusesASecondStackUpgrade() {
        ServerPlayer player = freshPlayer();
        // Without a belt, the refusal names the diamond equip command; a gold belt has belts but
        // no upgrade slot.
        assertTrue(game().runCommand("extraenvanter upgrade stack1").contains("once /extraenvanter equip diamond"));
        game().runCommand("extraenvanter equip gold");
        assertTrue(game().runCommand("extraenvanter upgrade stack1").contains("upgrade slotu yok"));
        game().runCommand("extraenvanter equip netherite");
        // The netherite belt's two slots fill in order: stack II, then crafting. A second stack
        // upgrade is refused even while a slot is free.
        assertTrue(game().runCommand("extraenvanter upgrade stack2").contains("takildi: stack_upgrade_ii"));
        assertTrue(game().runCommand("extraenvanter upgrade stack1").contains("stack upgrade zaten takili"));
        assertTrue(game().runCommand("extraenvanter upgrade crafting").contains("takildi: crafting_upgrade"));
        assertEquals(UpgradeKind.STACK_UPGRADE_II, UpgradeKind.resolve(belt(player).upgradeStacks().get(0)));
        assertEquals(UpgradeKind.CRAFTING_UPGRADE, UpgradeKind.resolve(belt(player).upgradeStacks().get(1)));
    }

    @Test
    void equipAndUpgradeNeedTheGiveLevelButStorageDoesNot() {
        ServerPlayer player = freshPlayer();
        // At permission level 0, equip and upgrade come back as unknown commands while storage
        // still answers. The finally block restores level 4 for the tests that follow.
        game().setPermissionLevel(0);
        try {
            assertTrue(game().runCommand("extraenvanter equip netherite").startsWith("Unknown or incomplete command"));
            assertTrue(player.getItemBySlot(EquipmentSlot.LEGS).isEmpty());
            assertTrue(game().runCommand("extraenvanter upgrade stack1").startsWith("Unknown or incomplete command"));
            assertEquals("Extra Envanter storage: giyili kemer yok.\n", game().runCommand("extraenvanter storage"));
        } finally {
            game().setPermissionLevel(4);
        }
    }

    @Test
    void clearUpgradesEmptiesTheUpgradeSlots() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip diamond");
        game().runCommand("extraenvanter upgrade stack1");
        assertTrue(game().runCommand("extraenvanter clear-upgrades").contains("temizlendi"));
        // Every upgrade slot must be empty afterwards, not only the one the stack upgrade used.
        assertTrue(belt(player).upgradeStacks().stream().allMatch(stack -> stack.isEmpty()));
    }

    @Test
    void storageReportsSlotsModulesLimitAndTier() {
        freshPlayer();
        assertEquals("Extra Envanter storage: giyili kemer yok.\n", game().runCommand("extraenvanter storage"));
        game().runCommand("extraenvanter equip diamond");
        // Five diamond modules of nine slots give 45 slots. The limit stays at the base 64 until
        // stack II raises it to 256.
        assertEquals("Extra Envanter storage: 45 slot (5 modul), stack limiti: 64, kemer tier: DIAMOND\n",
                game().runCommand("extraenvanter storage"));
        game().runCommand("extraenvanter upgrade stack2");
        assertTrue(game().runCommand("extraenvanter storage").contains("stack limiti: 256"));
    }
}
