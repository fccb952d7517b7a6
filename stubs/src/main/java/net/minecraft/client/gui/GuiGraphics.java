// Stand-in of Minecraft's GuiGraphics for the stand-in game: draws into an image in GUI pixels.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.imageio.ImageIO;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphics(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setComposite(AlphaComposite.SrcOver);
    }

    public BufferedImage image() {
        return image;
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() { return image.getWidth(); }
    public int guiHeight() { return image.getHeight(); }

    /**
     * Only the top pose's translation is applied, rounded to whole pixels, so scale and rotation
     * on the pose stack have no effect; the real GuiGraphics transforms by the full matrix.
     */
    private int tx(int x) {
        return x + Math.round(pose.last().pose().getTranslation(new Vector3f()).x());
    }

    private int ty(int y) {
        return y + Math.round(pose.last().pose().getTranslation(new Vector3f()).y());
    }

    /** Fills the half-open rectangle x1..x2, y1..y2 with an ARGB colour; reversed corners are swapped. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(tx(Math.min(x1, x2)), ty(Math.min(y1, y2)), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        blit(texture, x, y, width, height, u, v, width, height, 256, 256);
    }

    /** Stretches the region u,v (uWidth x vHeight of a textureWidth x textureHeight image) over width x height. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        Optional<BufferedImage> art = TEXTURES.computeIfAbsent(texture, GuiGraphics::load);
        if (art.isEmpty()) {
            // Missing art: a blank placeholder.
            fill(x, y, x + width, y + height, 0x40FFFFFF);
            return;
        }
        BufferedImage source = art.get();
        int sx = Math.round(u * source.getWidth() / textureWidth), sy = Math.round(v * source.getHeight() / textureHeight);
        int sw = Math.max(1, uWidth * source.getWidth() / textureWidth), sh = Math.max(1, vHeight * source.getHeight() / textureHeight);
        g.drawImage(source, tx(x), ty(y), tx(x) + width, ty(y) + height, sx, sy, sx + sw, sy + sh, null);
    }

    private static Optional<BufferedImage> load(ResourceLocation texture) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphics.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Text is drawn with a 9-point monospaced AWT font, whose glyphs need not match the 6-pixel
     * widths that Font reports, unlike the game's own glyph font.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        int alpha = color >>> 24 == 0 ? 0xFF000000 : 0;
        if (shadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | (alpha | color & 0xFF000000), true));
            g.drawString(text, tx(x) + 1, ty(y) + 8);
        }
        g.setColor(new Color(color | alpha, true));
        g.drawString(text, tx(x), ty(y) + 7);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** An item is drawn as a square coloured from its id, with its first letter. */
    public void renderItem(ItemStack stack, int x, int y) {
        // A flat square with a letter stands for the item, where the real method renders the
        // item's model.
        if (stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        int color = 0xFF000000 | id.hashCode() & 0x7F7F7F | 0x404040;
        fill(x + 1, y + 1, x + 15, y + 15, color);
        drawString(new Font(), id.getPath().substring(0, 1).toUpperCase(), x + 5, y + 4, 0xFFFFFFFF, false);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn; the real method also draws the durability bar and cooldown
        // overlay.
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = Integer.toString(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count) / 6 * 5, y + 9, 0xFFFFFFFF, true);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        // The tooltip image is ignored here; the real method draws it along with the lines.
        renderComponentTooltip(font, lines, x, y);
    }

    public void renderTooltip(Font font, Component line, int x, int y) {
        renderComponentTooltip(font, List.of(line), x, y);
    }

    /** A dark box with the lines, right of and above the mouse. */
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        if (lines.isEmpty()) return;
        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        int left = x + 12, top = y - 12, height = lines.size() * 10;
        fill(left - 3, top - 3, left + width + 3, top + height + 1, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), left, top + i * 10, 0xFFFFFFFF, true);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(tx(x1), ty(y1), x2 - x1, y2 - y1);
        if (!scissors.isEmpty()) area = area.intersection(scissors.peek());
        scissors.push(area);
        g.setClip(area);
    }

    public void disableScissor() {
        scissors.pop();
        Shape clip = scissors.isEmpty() ? null : scissors.peek();
        g.setClip(clip);
    }
}
