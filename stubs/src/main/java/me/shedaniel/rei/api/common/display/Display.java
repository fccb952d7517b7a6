// Stand-in of REI's Display for the stand-in game: a recipe as REI shows it, its inputs laid out in a 3x3 grid.
package me.shedaniel.rei.api.common.display;

import java.util.List;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryStack;

public interface Display {
    CategoryIdentifier<?> getCategoryIdentifier();

    List<EntryStack<?>> getInputEntries();
}
