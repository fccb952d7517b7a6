// Stand-in of REI's TransferHandler for the stand-in game: moves a display's inputs into the open menu.
package me.shedaniel.rei.api.client.registry.transfer;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface TransferHandler {
    ApplicabilityResult checkApplicable(Context context);

    /** Runs the transfer; returns what the grid holds afterwards, or why nothing moved. */
    String handle(Context context);

    interface Context {
        AbstractContainerMenu getMenu();

        Display getDisplay();

        AbstractContainerScreen<?> getContainerScreen();
    }

    final class ApplicabilityResult {
        private final boolean applicable;

        private ApplicabilityResult(boolean applicable) {
            this.applicable = applicable;
        }

        public static ApplicabilityResult createApplicable() {
            return new ApplicabilityResult(true);
        }

        public static ApplicabilityResult createNotApplicable() {
            return new ApplicabilityResult(false);
        }

        public boolean isApplicable() {
            return applicable;
        }
    }
}
