// The stand-in game's console: reads a player's input lines (stdin or a script file) and prints what comes back.
package standin.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;
import standin.hosts.RecipeViewer;

public final class Console {
    private final Game game;
    private final PrintStream out;

    public Console(Game game, PrintStream out) {
        this.game = game;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Game game = Game.start();
        Reader input = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new Console(game, System.out).run(new BufferedReader(input));
    }

    public void run(BufferedReader reader) throws IOException {
        out.println("Stand-in game started. Type 'help' for the verbs.");
        String line;
        // Blank lines and lines starting with # are skipped without an echo, so script files can
        // hold notes; quit stops reading before the input ends.
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            if (line.equals("quit")) break;
            // A RuntimeException from one line, such as a missing word or a number that cannot be
            // parsed, is printed and reading goes on; shot wraps its IOException unchecked so that
            // it also ends up here.
            try {
                execute(line);
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
        }
    }

    /** Runs one input line. */
    public void execute(String line) {
        if (line.startsWith("/")) {
            out.print(game.runCommand(line.substring(1)));
            game.tick();
            return;
        }
        String[] w = line.split("\\s+");
        Minecraft mc = game.minecraft();
        switch (w[0]) {
            case "help" -> out.println("/<command>, give <item> [count], pickup <item> [count], open inventory|chest|crafting|furnace|creative,"
                    + " close, click <x> <y> [left|right|middle] [shift], press/move/release <x> <y> [button], scroll <x> <y> <amount>,"
                    + " key <name>, tab <n>, tick [n], effect <name>, permission <level>, relog, render [invisible], slots [server], ground, packets, shot <file.png>, quit;"
                    + " partner mods: areas, drop <item> <x> <y>, transfer <recipe>, sidebar, open storage");
            case "give" -> {
                ItemStack stack = new ItemStack(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                String given = stack.toString();
                game.serverPlayer().getInventory().add(stack);
                if (!stack.isEmpty()) game.serverPlayer().drop(stack, false);
                game.tick();
                out.println("gave " + given + (stack.isEmpty() ? "" : ", " + stack.getCount() + " dropped"));
            }
            case "pickup" -> {
                ItemEntity entity = new ItemEntity(game.serverLevel(), new ItemStack(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1));
                game.serverLevel().addFreshEntity(entity);
                entity.playerTouch(game.serverPlayer());
                game.tick();
                out.println(entity.isRemoved() ? "picked up all" : "left on the ground: " + entity.getItem());
            }
            case "open" -> { // the game renders a frame right after a screen opens
                game.open(w[1]);
                if (mc.screen != null) mc.renderFrame();
            }
            case "close" -> {
                if (mc.screen != null) mc.screen.onClose();
                game.tick();
            }
            // The whole click, with its modifier keys held around it, happens within one frame and
            // is followed by a single tick, whereas in play, frames and ticks pass between press
            // and release.
            case "click" -> {
                int button = button(w.length > 3 ? w[3] : "left");
                boolean shift = line.contains(" shift"), ctrl = line.contains(" ctrl");
                if (shift) mc.onKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 1, 0);
                if (ctrl) mc.onKey(GLFW.GLFW_KEY_LEFT_CONTROL, 0, 1, 0);
                mc.mouseHandler.onMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                mc.renderFrame();
                mc.mouseHandler.onPress(button, GLFW.GLFW_PRESS, 0);
                mc.mouseHandler.onPress(button, GLFW.GLFW_RELEASE, 0);
                if (shift) mc.onKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, 0, 0);
                if (ctrl) mc.onKey(GLFW.GLFW_KEY_LEFT_CONTROL, 0, 0, 0);
                game.tick();
            }
            case "press", "release" -> {
                mc.mouseHandler.onMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                mc.renderFrame();
                mc.mouseHandler.onPress(button(w.length > 3 ? w[3] : "left"), w[0].equals("press") ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
                if (w[0].equals("release")) game.tick();
            }
            case "move" -> {
                mc.mouseHandler.onMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                mc.renderFrame();
            }
            // Scrolling renders no frame and runs no tick, unlike move and click.
            case "scroll" -> {
                mc.mouseHandler.onMove(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                mc.mouseHandler.onScroll(Double.parseDouble(w[3]));
            }
            case "key" -> {
                int key = key(w[1]);
                mc.onKey(key, 0, GLFW.GLFW_PRESS, 0);
                mc.onKey(key, 0, GLFW.GLFW_RELEASE, 0);
                game.tick();
            }
            case "tab" -> { // a creative tab by its place in the list, 0 being the inventory; a frame follows as after open
                ((CreativeModeInventoryScreen) mc.screen).selectTabByIndex(Integer.parseInt(w[1]));
                mc.renderFrame();
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) game.tick();
            }
            case "effect" -> mc.player.addEffect(w[1]); // as the server's effect sync gives it to the client player
            case "permission" -> game.setPermissionLevel(Integer.parseInt(w[1])); // the player's command permission level (4 at start)
            case "relog" -> {
                game.relog();
                out.println("relogged");
            }
            // The server word prints the server player's menu; otherwise an open container
            // screen's menu is printed, and the client player's containerMenu only when no such
            // screen is open.
            case "slots" -> printSlots(w.length > 1 && w[1].equals("server")
                    ? game.serverPlayer().containerMenu : mc.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen
                    ? screen.getMenu() : mc.player.containerMenu);
            case "ground" -> {
                for (Entity entity : game.serverLevel().getEntities()) {
                    if (entity instanceof ItemEntity item) out.println("ground: " + item.getItem());
                }
            }
            case "render" -> { // the client player through the wide-arm player renderer and its layers
                mc.player.setInvisible(line.contains("invisible"));
                QuadRecorder quads = new QuadRecorder();
                ((PlayerRenderer) mc.getEntityRenderDispatcher().getSkinMap().get(PlayerSkin.Model.WIDE)).render(mc.player, 0, 0, new PoseStack(), quads, 0xF000F0);
                mc.player.setInvisible(false);
                if (quads.summary().isEmpty()) out.println("nothing drawn");
                quads.summary().forEach((type, summary) -> out.println(type.texture() + ": " + summary));
            }
            case "packets" -> game.packets().forEach((id, count) -> out.println(count + " x " + id));
            case "shot" -> {
                try {
                    File file = new File(w[1]);
                    ImageIO.write(mc.renderFrame().image(), "png", file);
                    out.println("saved " + file);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
            // Partner mods: what each loaded recipe viewer got back, and FTB Library's sidebar button.
            case "areas" -> RecipeViewer.LOADED.forEach(viewer -> out.println(viewer.name() + ": " + viewer.exclusionAreas((AbstractContainerScreen<?>) mc.screen)));
            case "drop" -> RecipeViewer.LOADED.forEach(viewer -> out.println(viewer.name() + ": "
                    + viewer.drop(mc.screen, new ItemStack(item(w[1])), Integer.parseInt(w[2]), Integer.parseInt(w[3]))));
            case "transfer" -> RecipeViewer.LOADED.forEach(viewer -> out.println(viewer.name() + ": " + viewer.transfer((AbstractContainerScreen<?>) mc.screen, w[1])));
            case "sidebar" -> out.println("sidebar drawn at " + SidebarGroupGuiButton.lastDrawnArea + ", clicked " + SidebarGroupGuiButton.clicks + " times");
            default -> out.println("unknown verb: " + w[0] + " (try help)");
        }
    }

    private void printSlots(AbstractContainerMenu menu) {
        out.println(menu.getClass().getSimpleName() + " #" + menu.containerId + ", " + menu.slots.size() + " slots, carried " + menu.getCarried());
        for (Slot slot : menu.slots) {
            out.printf("%3d %-26s x=%4d y=%4d %-8s %s%n", slot.index, slot.getClass().getSimpleName(), slot.x, slot.y,
                    slot.isActive() ? "active" : "inactive", slot.getItem().isEmpty() ? "-" : slot.getItem());
        }
    }

    private static Item item(String name) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(name));
        if (item == null) throw new IllegalArgumentException("Unknown item: " + name);
        return item;
    }

    private static int button(String name) {
        return switch (name) {
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
        };
    }

    /** A GLFW key by its name: a letter or digit, escape, shift. */
    private static int key(String name) {
        // GLFW codes for letters and digits equal their upper-case ASCII codes, so e gives 'E' =
        // 69 = GLFW_KEY_E; any other name uses only its first character, so tab gives T.
        return switch (name.toLowerCase()) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            default -> Character.toUpperCase(name.charAt(0));
        };
    }
}
