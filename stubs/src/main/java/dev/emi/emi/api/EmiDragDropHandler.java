// Stand-in of EMI's EmiDragDropHandler for the stand-in game: what a screen does with an ingredient dropped on it.
package dev.emi.emi.api;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Bounds;
import java.util.function.BiPredicate;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

public interface EmiDragDropHandler<T extends Screen> {
    /** True when the handler took the ingredient dropped at x, y. */
    boolean dropStack(T screen, EmiIngredient stack, int x, int y);

    /** Drops on the menu slots the filter lets through; each slot's box is its 18x18 frame. */
    class SlotBased<T extends AbstractContainerScreen<?>> implements EmiDragDropHandler<T> {
        private final BiPredicate<T, Slot> filter;
        private final SlotConsumer<T> consumer;

        public SlotBased(BiPredicate<T, Slot> filter, SlotConsumer<T> consumer) {
            this.filter = filter;
            this.consumer = consumer;
        }

        @Override
        public boolean dropStack(T screen, EmiIngredient stack, int x, int y) {
            for (Slot slot : screen.getMenu().slots) {
                if (filter.test(screen, slot)
                        && new Bounds(screen.getGuiLeft() + slot.x - 1, screen.getGuiTop() + slot.y - 1, 18, 18).contains(x, y)) {
                    consumer.accept(screen, slot, stack);
                    return true;
                }
            }
            return false;
        }
    }

    interface SlotConsumer<T> {
        void accept(T screen, Slot slot, EmiIngredient ingredient);
    }
}
