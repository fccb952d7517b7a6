// Stand-in of Minecraft's AbstractContainerScreen for the stand-in game: the menu's slots drawn and clicked at their x/y.
package net.minecraft.client.gui.screens.inventory;

import dev.architectury.event.events.client.ClientGuiEvent;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected final T menu;
    protected final Inventory playerInventory;
    protected Slot hoveredSlot;
    private final Set<Slot> quickCraftSlots = new HashSet<>();
    private boolean isQuickCrafting;
    private int quickCraftingButton;
    private Slot lastClickSlot;
    private long lastClickTime;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() {
        return menu;
    }

    /** NeoForge's getters of leftPos and topPos. */
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Background, the background event, widgets, slots, the carried stack, then the hovered slot's tooltip. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
        ClientGuiEvent.RENDER_CONTAINER_BACKGROUND.invoker().render(this, graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            int x = leftPos + slot.x, y = topPos + slot.y;
            // Slot frames are drawn as flat squares here; in the real screen they are part of the
            // background texture.
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
            graphics.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            graphics.renderItem(slot.getItem(), x, y);
            graphics.renderItemDecorations(font, slot.getItem(), x, y);
            if (isHovering(slot, mouseX, mouseY)) {
                hoveredSlot = slot;
                graphics.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
            }
        }
        graphics.drawString(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) {
            graphics.renderItem(carried, mouseX - 8, mouseY - 8);
            graphics.renderItemDecorations(font, carried, mouseX - 8, mouseY - 8);
        }
        if (carried.isEmpty() && hoveredSlot != null && hoveredSlot.hasItem()) {
            // Only the hover name is shown; the real screen shows the item's full tooltip lines
            // and tooltip image.
            graphics.renderTooltip(font, hoveredSlot.getItem().getHoverName(), mouseX, mouseY);
        }
    }

    /** The menu's image: a plain panel, since the game's art is not here. */
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
    }

    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos, y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (slot.isActive() && isHovering(slot, mouseX, mouseY)) return slot;
        }
        return null;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = slot == null && hasClickedOutside(mouseX, mouseY, leftPos, topPos, button);
        int slotId = slot != null ? slot.index : outside ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
        if (slotId == -1) return true;
        long now = System.currentTimeMillis();
        boolean doubleClick = slot != null && slot == lastClickSlot && now - lastClickTime < 250 && button == 0;
        lastClickSlot = slot;
        lastClickTime = now;
        // Pick-all fires on the press here; the real screen decides it on release and checks
        // canTakeItemForPickAll first.
        if (doubleClick && !menu.getCarried().isEmpty()) {
            slotClicked(slot, slotId, button, ClickType.PICKUP_ALL);
        } else if (!menu.getCarried().isEmpty() && slot != null && !hasShiftDown() && (button == 0 || button == 1)) {
            // A press with a carried stack may become a drag across slots; the release decides.
            isQuickCrafting = true;
            quickCraftingButton = button;
            quickCraftSlots.clear();
            quickCraftSlots.add(slot);
        } else if (button == 2) {
            slotClicked(slot, slotId, button, ClickType.CLONE);
        } else {
            slotClicked(slot, slotId, button, hasShiftDown() && slot != null ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Slot slot = findSlot(mouseX, mouseY);
        // Unlike the real screen, the carried count does not cap the drag, so more slots than
        // carried items may be marked.
        if (isQuickCrafting && slot != null && AbstractContainerMenu.canItemQuickReplace(slot, menu.getCarried(), true)
                && slot.mayPlace(menu.getCarried()) && menu.canDragTo(slot)) {
            quickCraftSlots.add(slot);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!isQuickCrafting || button != quickCraftingButton) return false;
        isQuickCrafting = false;
        if (quickCraftSlots.size() == 1) {
            Slot slot = quickCraftSlots.iterator().next();
            slotClicked(slot, slot.index, button, ClickType.PICKUP);
        } else {
            slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, AbstractContainerMenu.getQuickcraftMask(0, button), ClickType.QUICK_CRAFT);
            for (Slot slot : quickCraftSlots) {
                slotClicked(slot, slot.index, AbstractContainerMenu.getQuickcraftMask(1, button), ClickType.QUICK_CRAFT);
            }
            slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, AbstractContainerMenu.getQuickcraftMask(2, button), ClickType.QUICK_CRAFT);
        }
        quickCraftSlots.clear();
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, clickType, minecraft.player);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Only Escape and the inventory key are handled; the real screen also applies hotbar, drop
        // and swap-offhand keys to the hovered slot.
        if (minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    /** Closing the screen does not reach Screen.removed. */
    @Override
    public void removed() {
    }
}
