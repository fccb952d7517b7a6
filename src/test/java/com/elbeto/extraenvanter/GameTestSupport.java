package com.elbeto.extraenvanter;

import com.elbeto.extraenvanter.inventory.InventoryFallbackBeltAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.game.Console;
import standin.game.Game;

/** Starts the stand-in game once (the mod loaded, mixins applied) and gives each test a fresh player. */
public abstract class GameTestSupport {
    protected static Game game() {
        try {
            return Game.start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An empty-handed player: the inventory and fallback belt cleared on the server, then joined again. */
    protected static ServerPlayer freshPlayer() {
        Game game = game();
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.onClose();
        game.serverPlayer().getInventory().clearContent();
        ((InventoryFallbackBeltAccessor) game.serverPlayer().getInventory()).extraenvanter$setFallbackBelt(ItemStack.EMPTY);
        game.relog();
        return game.serverPlayer();
    }

    /** Runs console lines as the player's input and returns what they printed. */
    protected static String play(String... lines) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Console console = new Console(game(), new PrintStream(output, true));
        for (String line : lines) console.execute(line);
        return output.toString();
    }

    protected static ItemStack stack(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        return new ItemStack(item, count);
    }
}
