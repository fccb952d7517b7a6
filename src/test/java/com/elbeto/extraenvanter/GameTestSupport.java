package com.elbeto.extraenvanter;

import com.elbeto.extraenvanter.inventory.InventoryFallbackBeltAccessor;

import dev.architectury.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import standin.game.Console;
import standin.game.Game;

/** Starts the stand-in game once (the mod loaded, mixins applied) and gives each test a fresh player. */
public abstract class GameTestSupport {
    protected static Game game() {
        try {
            // Each test class (its own JVM) starts without the personal settings an earlier one saved.
            if (Game.current() == null) Files.deleteIfExists(Platform.getConfigFolder().resolve("expandedinventory-personal.json"));
            return Game.start();
        } catch (ReflectiveOperationException | IOException e) {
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
        // Opening and closing the inventory resets the drawer and edit mode, as it does for a person.
        game.open("inventory");
        Minecraft.getInstance().screen.onClose();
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
