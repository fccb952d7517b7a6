// Stand-in of Minecraft's AbstractContainerMenu for the stand-in game: slots, the carried stack and the clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private BiConsumer<Integer, ItemStack> slotListener = (slot, stack) -> { };

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        // Returns null for a menu built without a type, such as the inventory menu; the game's
        // menu throws UnsupportedOperationException instead.
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Called when a container of the menu changed. */
    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** Tells the slot listener of each slot changed since the last broadcast (the server's slots reach the client after each tick). */
    public void broadcastChanges() {
        // Only the one local callback hears of changes here; the game's menu keeps a list of
        // listeners and also sends slots, the carried stack and data slots to the client through
        // its synchronizer.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (i == lastSlots.size()) lastSlots.add(ItemStack.EMPTY);
            if (ItemStack.matches(lastSlots.get(i), stack)) continue;
            lastSlots.set(i, stack.copy());
            slotListener.accept(i, stack);
        }
    }

    /** The creative screen listens to the inventory menu while it is open, told of changes from the current contents on. */
    public void setSlotListener(BiConsumer<Integer, ItemStack> listener) {
        slotListener = (slot, stack) -> { };
        broadcastChanges();
        slotListener = listener;
    }

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        // Always puts the stack back into the inventory, on client and server alike; the game does
        // this only for server players, and drops the stack when the player is dead or
        // disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives a container's contents back to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            // As in removed, nothing is dropped for a dead or disconnected player here, unlike the
            // game.
            player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
        }
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Exceptions pass straight through; the game's menu wraps them in a crash report naming
        // the menu, slot and click.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
                return;
            }
            if (slotId < 0) return;
            if (clickType == ClickType.QUICK_MOVE) {
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
                return;
            }
            pickup(slots.get(slotId), button, player);
        } else if (clickType == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            swap(slots.get(slotId), button, player);
        } else if (clickType == ClickType.CLONE && player.isCreative() && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            player.drop(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            pickupAll(slots.get(slotId), button, player);
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        // The game first lets the carried item or the slot's item override the click, as bundles
        // do; this stub never does.
        ItemStack present = slot.getItem();
        if (present.isEmpty()) {
            if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? present.getCount() : (present.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    carried = taken;
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(present, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = present;
                    slot.setByPlayer(carried);
                    carried = previous;
                }
            } else if (ItemStack.isSameItemSameComponents(present, carried)) {
                slot.tryRemove(present.getCount(), carried.getMaxStackSize() - carried.getCount(), player).ifPresent(taken -> {
                    carried.grow(taken.getCount());
                    slot.onTake(player, taken);
                });
            }
        }
        slot.setChanged();
    }

    /** Swaps the slot with a hotbar slot (0-8) or the offhand (40). */
    private void swap(Slot slot, int button, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack other = inventory.getItem(button);
        ItemStack present = slot.getItem();
        if (other.isEmpty() && present.isEmpty()) return;
        if (other.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, present);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, present);
            }
        } else if (present.isEmpty()) {
            if (slot.mayPlace(other)) {
                int max = slot.getMaxStackSize(other);
                slot.setByPlayer(other.getCount() > max ? other.split(max) : other);
                if (other.getCount() <= max) inventory.setItem(button, ItemStack.EMPTY);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(other) && other.getCount() <= slot.getMaxStackSize(other)) {
            slot.setByPlayer(other);
            inventory.setItem(button, present);
            slot.onTake(player, present);
        }
    }

    /** Double click: gathers matching stacks from the other slots onto the carried one. */
    private void pickupAll(Slot clicked, int button, Player player) {
        if (carried.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                if (slot.hasItem() && canItemQuickReplace(slot, carried, true) && slot.mayPickup(player)
                        && canTakeItemForPickAll(carried, slot)) {
                    ItemStack present = slot.getItem();
                    if (pass == 0 && present.getCount() == present.getMaxStackSize()) continue;
                    ItemStack taken = slot.safeTake(present.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
        }
    }

    /** A drag across slots: start (status 0), add a slot (1), then spread the carried stack (2). */
    private void quickCraft(int slotId, int button, Player player) {
        int previousStatus = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((previousStatus != 1 || quickcraftStatus != 2) && previousStatus != quickcraftStatus) {
            resetQuickCraft();
        } else if (carried.isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == 0) {
            quickcraftType = getQuickcraftType(button);
            if (isValidQuickcraftType(quickcraftType, player)) {
                quickcraftStatus = 1;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == 1) {
            Slot slot = slotId >= 0 && slotId < slots.size() ? slots.get(slotId) : null;
            if (slot != null && canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() > quickcraftSlots.size()) && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == 2) {
            // A drag that covered one slot is spread like any other here; the game treats it as a
            // plain pickup click on that slot instead.
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int left = carried.getCount();
                for (Slot slot : quickcraftSlots) {
                    if (slot != null && canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                            && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() >= quickcraftSlots.size()) && canDragTo(slot)) {
                        int present = slot.hasItem() ? slot.getItem().getCount() : 0;
                        int max = Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source));
                        int placed = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, source) + present, max);
                        left -= placed - present;
                        slot.setByPlayer(source.copyWithCount(placed));
                    }
                }
                source.setCount(left);
                carried = source;
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    private void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static int getQuickcraftType(int mask) {
        return mask >> 2 & 3;
    }

    public static int getQuickcraftHeader(int mask) {
        return mask & 3;
    }

    public static int getQuickcraftMask(int header, int type) {
        return header & 3 | (type & 3) << 2;
    }

    public static boolean isValidQuickcraftType(int type, Player player) {
        return type == QUICKCRAFT_TYPE_CHARITABLE || type == QUICKCRAFT_TYPE_GREEDY || type == QUICKCRAFT_TYPE_CLONE && player.isCreative();
    }

    /** True when the slot is empty or holds the same item with room for it. */
    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> stack.getCount() / slots.size();
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            default -> stack.getMaxStackSize();
        };
    }

    /**
     * Moves the stack into the slots start..end (backwards when reverse): first onto matching
     * stacks, then into empty slots that accept it. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack present = slot.getItem();
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int max = slot.getMaxStackSize(present);
                    int room = max - present.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        stack.shrink(amount);
                        present.grow(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(amount));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
