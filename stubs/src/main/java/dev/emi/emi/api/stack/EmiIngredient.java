// Stand-in of EMI's EmiIngredient for the stand-in game: the stacks one ingredient may be.
package dev.emi.emi.api.stack;

import java.util.List;

public interface EmiIngredient {
    List<EmiStack> getEmiStacks();
}
