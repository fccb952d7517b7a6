// Stand-in of FML's ModList for the stand-in loader: the mods found, plus the partners the standin.mods setting names.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
        loaded.add("architectury");
        for (String id : System.getProperty("standin.mods", "").split(",")) {
            if (!id.isBlank()) loaded.add(id.trim());
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** The loader adds each mod it finds. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
