// The stand-in game: one integrated server and one client in one JVM, singleplayer-like.
package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.FurnaceScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.p3pp3rf1y.sophisticatedstorage.client.gui.StorageScreen;
import net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageContainerMenu;
import standin.loader.StandinLoader;
import top.theillusivec4.curios.api.CuriosApi;

public final class Game {
    private static Game current;
    private final Level serverLevel = new Level(false);
    private final Level clientLevel = new Level(true);
    private final Minecraft minecraft = new Minecraft();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Deque<Runnable> serverQueue = new ArrayDeque<>();
    private final Deque<Runnable> clientQueue = new ArrayDeque<>();
    private final Map<String, Integer> packets = new LinkedHashMap<>();
    /** What the client holds as far as the server knows, per server menu: the slots, then the carried stack. */
    private final Map<AbstractContainerMenu, List<ItemStack>> remote = new WeakHashMap<>();
    private ServerPlayer serverPlayer;
    private int containerCounter;
    /** The player's command permission level: 4, as the owner of a single-player world with cheats has. */
    private int permissionLevel = 4;

    private Game() {
    }

    public static Game current() {
        return current;
    }

    /** Loads the mods, starts the server with its commands, and joins one player. */
    public static Game start() throws ReflectiveOperationException {
        // Repeated calls return the first game, so the mods load and the commands register only
        // once per JVM.
        if (current != null) return current;
        current = new Game();
        StandinLoader.load(current.minecraft);
        CommandRegistrationEvent.EVENT.invoker().register(current.dispatcher, new net.minecraft.commands.CommandBuildContext() {},
                Commands.CommandSelection.INTEGRATED);
        current.join(new ListTag());
        return current;
    }

    private void join(ListTag savedInventory) {
        serverPlayer = new ServerPlayer(serverLevel);
        serverPlayer.getInventory().load(savedInventory);
        LocalPlayer player = new LocalPlayer(clientLevel);
        player.getInventory().load(savedInventory);
        minecraft.setScreen(null);
        minecraft.player = player;
    }

    public Minecraft minecraft() { return minecraft; }
    public ServerPlayer serverPlayer() { return serverPlayer; }
    public LocalPlayer clientPlayer() { return minecraft.player; }
    public Level serverLevel() { return serverLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public void queueServer(Runnable task) { serverQueue.add(task); }
    public void queueClient(Runnable task) { clientQueue.add(task); }

    public void countPacket(NetworkManager.Side side, ResourceLocation id) {
        packets.merge(side + " " + id, 1, Integer::sum);
    }

    /** The packets sent so far, by direction and id. */
    public Map<String, Integer> packets() {
        return packets;
    }

    /** One game tick: the server's work and its player, the slot sync, then the client's. */
    public void tick() {
        // Server and client share this thread and run in this fixed order each tick, unlike the
        // real game, whose integrated server ticks on its own thread; the client therefore sees
        // the server's changes within the same tick.
        runQueue(serverQueue);
        serverLevel.tick();
        for (Entity entity : serverLevel.getEntities()) entity.tick();
        serverPlayer.tick();
        TickEvent.PLAYER_POST.invoker().tick(serverPlayer);
        syncSlots(serverPlayer.inventoryMenu, minecraft.player.inventoryMenu);
        syncSlots(serverPlayer.containerMenu, minecraft.player.containerMenu);
        if (ModList.get().isLoaded("curios")) CuriosApi.syncToClient(serverPlayer, minecraft.player);
        runQueue(clientQueue);
        clientLevel.tick();
        minecraft.player.tick();
        TickEvent.PLAYER_POST.invoker().tick(minecraft.player);
        if (minecraft.screen != null) minecraft.screen.tick();
    }

    private static void runQueue(Deque<Runnable> queue) {
        // Only the tasks present when the run starts are taken; a task queued by one of them waits
        // for the next tick.
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
    }

    /** Sends the server menu's slots and carried stack that differ from what the client holds as far as the server knows, as the game's slot sync does. */
    private void syncSlots(AbstractContainerMenu server, AbstractContainerMenu client) {
        // Slots are copied straight into the client menu, with no packets; menus whose ids or slot
        // counts differ are left alone.
        if (server.containerId != client.containerId || server.slots.size() != client.slots.size()) return;
        List<ItemStack> known = remote.get(server);
        // The extra entry holds the carried stack; a null entry means unknown, so a fresh menu
        // sends every slot and the carried stack once.
        if (known == null || known.size() != server.slots.size() + 1) remote.put(server, known = new ArrayList<>(Collections.nCopies(server.slots.size() + 1, (ItemStack) null)));
        for (int i = 0; i <= server.slots.size(); i++) {
            ItemStack stack = i < server.slots.size() ? server.getSlot(i).getItem() : server.getCarried();
            if (known.get(i) != null && ItemStack.matches(stack, known.get(i))) continue;
            known.set(i, stack.copy());
            if (i < server.slots.size()) client.getSlot(i).set(stack.copy());
            else client.setCarried(stack.copy());
        }
    }

    /** Runs a chat command as the player; returns the chat lines it produced. */
    public String runCommand(String line) {
        int before = serverPlayer.chat.size();
        try {
            dispatcher.execute(line, new CommandSourceStack(serverPlayer, permissionLevel));
        } catch (CommandSyntaxException e) {
            serverPlayer.sendSystemMessage(Component.literal(e.getMessage()));
        }
        StringBuilder out = new StringBuilder();
        for (Component message : serverPlayer.chat.subList(before, serverPlayer.chat.size())) {
            out.append(message.getString()).append('\n');
        }
        return out.toString();
    }

    /** Opens a screen: the inventory, a menu on both sides with its screen, or the creative inventory. */
    public void open(String kind) {
        LocalPlayer player = minecraft.player;
        // The counter grows on every open, even for inventory and creative, and never wraps,
        // whereas vanilla cycles container ids from 1 to 100.
        int id = ++containerCounter;
        switch (kind) {
            case "inventory" -> minecraft.setScreen(new InventoryScreen(player));
            case "creative" -> {
                serverPlayer.setCreative(true);
                player.setCreative(true);
                minecraft.setScreen(new CreativeModeInventoryScreen(player));
            }
            case "chest" -> {
                serverPlayer.containerMenu = ChestMenu.threeRows(id, serverPlayer.getInventory());
                ChestMenu menu = ChestMenu.threeRows(id, player.getInventory());
                player.containerMenu = menu;
                minecraft.setScreen(new ContainerScreen(menu, player.getInventory(), Component.literal("Chest")));
            }
            case "crafting" -> {
                serverPlayer.containerMenu = new CraftingMenu(id, serverPlayer.getInventory());
                CraftingMenu menu = new CraftingMenu(id, player.getInventory());
                player.containerMenu = menu;
                minecraft.setScreen(new CraftingScreen(menu, player.getInventory(), Component.literal("Crafting")));
            }
            case "furnace" -> {
                serverPlayer.containerMenu = new FurnaceMenu(id, serverPlayer.getInventory());
                FurnaceMenu menu = new FurnaceMenu(id, player.getInventory());
                player.containerMenu = menu;
                minecraft.setScreen(new FurnaceScreen(menu, player.getInventory(), Component.literal("Furnace")));
            }
            case "storage" -> {
                if (!ModList.get().isLoaded("sophisticatedstorage")) throw new IllegalArgumentException("Sophisticated Storage is not loaded");
                serverPlayer.containerMenu = new StorageContainerMenu(id, serverPlayer);
                StorageContainerMenu menu = new StorageContainerMenu(id, player);
                player.containerMenu = menu;
                minecraft.setScreen(new StorageScreen(menu, player.getInventory(), Component.literal("Storage")));
            }
            default -> throw new IllegalArgumentException("Unknown screen: " + kind);
        }
        tick();
    }

    /** A click the client sent with its predicted slots and carried stack: the server's open menu runs it when the ids match. */
    public void sendClick(int containerId, int slotId, int button, ClickType clickType) {
        AbstractContainerMenu client = minecraft.player.containerMenu;
        if (serverPlayer.containerMenu.containerId == containerId && client.slots.size() == serverPlayer.containerMenu.slots.size()) {
            List<ItemStack> predicted = new ArrayList<>();
            client.slots.forEach(slot -> predicted.add(slot.getItem().copy()));
            predicted.add(client.getCarried().copy());
            // Taking the client's prediction as known means the next syncSlots resends only the
            // slots where the server's result differs from it.
            remote.put(serverPlayer.containerMenu, predicted);
        }
        if (serverPlayer.containerMenu.containerId == containerId) {
            serverPlayer.containerMenu.clicked(slotId, button, clickType, serverPlayer);
        }
    }

    public void sendCloseContainer() {
        serverPlayer.closeContainer();
    }

    /** A creative slot write, or with slot -1 a creative drop. */
    public void sendCreativeSlot(int slot, ItemStack stack) {
        if (slot < 0) serverPlayer.drop(stack, true);
        else serverPlayer.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket((short) slot, stack));
    }

    /** Saves the player's inventory and joins again as a new player with it. */
    public void relog() {
        if (minecraft.screen != null) minecraft.screen.onClose();
        // Only the inventory is saved and loaded into the new players.
        ListTag saved = serverPlayer.getInventory().save(new ListTag());
        join(saved);
        tick();
    }
}
