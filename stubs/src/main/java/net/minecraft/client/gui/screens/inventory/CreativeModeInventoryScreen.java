// Stand-in of Minecraft's creative inventory for the stand-in game: the inventory tab wraps the inventory menu's slots.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public static final CreativeModeTab INVENTORY = new CreativeModeTab(Component.translatable("itemGroup.inventory"), () -> new ItemStack(Items.CHEST));
    private static CreativeModeTab selectedTab = INVENTORY;
    private final LocalPlayer player;

    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(new ItemPickerMenu(player), player.getInventory(), Component.empty());
        this.player = player;
        imageWidth = 195;
        imageHeight = 136;
    }

    /** The tabs: the inventory, then every registered creative tab. */
    public static List<CreativeModeTab> tabs() {
        java.util.ArrayList<CreativeModeTab> tabs = new java.util.ArrayList<>(List.of(INVENTORY));
        BuiltInRegistries.CREATIVE_MODE_TAB.keySet().forEach(id -> tabs.add(BuiltInRegistries.CREATIVE_MODE_TAB.get(id)));
        return tabs;
    }

    /** While open, the screen writes each changed inventory menu slot on the server. */
    @Override
    protected void init() {
        super.init();
        player.inventoryMenu.setSlotListener((slot, stack) -> minecraft.gameMode.handleCreativeModeItemAdd(stack, slot));
        selectTab(selectedTab);
    }

    @Override
    public void removed() {
        player.inventoryMenu.setSlotListener((slot, stack) -> { });
    }

    public void selectTabByIndex(int index) {
        selectTab(tabs().get(index));
    }

    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.slots.clear();
        if (tab == INVENTORY) {
            for (Slot target : player.inventoryMenu.slots) {
                menu.slots.add(new SlotWrapper(target, target.index, target.x, target.y));
            }
        } else {
            List<ItemStack> items = tab.getDisplayItems();
            // Only the first 45 display items appear, with no scrolling as in the real screen.
            for (int i = 0; i < 45; i++) {
                menu.picker.setItem(i, i < items.size() ? items.get(i) : ItemStack.EMPTY);
                Slot slot = new Slot(menu.picker, i, 9 + i % 9 * 18, 18 + i / 9 * 18);
                slot.index = menu.slots.size();
                menu.slots.add(slot);
            }
            for (int i = 0; i < 9; i++) {
                Slot slot = new Slot(player.getInventory(), i, 9 + i * 18, 112);
                slot.index = menu.slots.size();
                menu.slots.add(slot);
            }
        }
    }

    public boolean isInventoryOpen() {
        return selectedTab == INVENTORY;
    }

    /** The inventory tab clicks the inventory menu; an item tab hands out copies of its items. */
    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
        if (slot instanceof SlotWrapper wrapper) {
            player.inventoryMenu.clicked(wrapper.target.index, button, clickType, player);
            minecraft.gameMode.handleCreativeModeItemAdd(wrapper.target.getItem(), wrapper.target.index);
        } else if (slot != null && slot.container == menu.picker) {
            if (slot.hasItem()) menu.setCarried(slot.getItem().copyWithCount(button == 0 ? slot.getItem().getMaxStackSize() : 1));
        } else if (slot != null) {
            menu.clicked(slot.index, button, clickType, player);
            int inventoryIndex = 36 + slot.getContainerSlot();
            minecraft.gameMode.handleCreativeModeItemAdd(slot.getItem(), inventoryIndex);
        } else if (slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && !menu.getCarried().isEmpty()) {
            minecraft.gameMode.handleCreativeModeItemDrop(menu.getCarried());
            menu.setCarried(ItemStack.EMPTY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tab and scroll-bar clicks are not handled, unlike the real screen, so tabs change only
        // through selectTabByIndex.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // The real creative screen also treats clicks on its tabs as inside.
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(null);
    }

    /** A slot of the creative menu standing for a slot of the inventory menu. */
    static class SlotWrapper extends Slot {
        final Slot target;

        SlotWrapper(Slot target, int index, int x, int y) {
            super(target.container, target.getContainerSlot(), x, y);
            this.target = target;
            this.index = index;
        }

        @Override public boolean isActive() { return target.isActive(); }
        @Override public boolean mayPlace(ItemStack stack) { return target.mayPlace(stack); }
        @Override public ItemStack getItem() { return target.getItem(); }
        @Override public void set(ItemStack stack) { target.set(stack); }
        @Override public int getMaxStackSize() { return target.getMaxStackSize(); }
        @Override public int getMaxStackSize(ItemStack stack) { return target.getMaxStackSize(stack); }
    }

    /** The creative menu; its carried stack is the inventory menu's. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        final SimpleContainer picker = new SimpleContainer(45);
        private final Player player;

        public ItemPickerMenu(Player player) {
            super(null, 0);
            this.player = player;
        }

        @Override public ItemStack getCarried() { return player.inventoryMenu.getCarried(); }
        @Override public void setCarried(ItemStack carried) { player.inventoryMenu.setCarried(carried); }
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
        @Override public boolean stillValid(Player player) { return true; }
    }
}
