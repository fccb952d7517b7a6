package com.elbeto.extraenvanter.logic;

import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Kemer kapasitesi hesaplamalari: efektif modul sayisi ve yukseltmelere gore
 * efektif yigin limiti.
 */
public final class CapacityMath {
    public static final int MAX_MODULES = 6;
    public static final int BASE_STACK_LIMIT = 64;

    private CapacityMath() {
    }

    /**
     * Efektif modul sayisi: kademenin modul sayisi, en fazla {@value #MAX_MODULES}.
     */
    public static int effectiveModuleCount(BeltTier tier, List<ItemStack> upgradeStacks) {
        // Clamped to MAX_MODULES, so a tier reporting 8 modules yields 6.
        return Math.min(MAX_MODULES, tier.moduleCount());
    }

    /**
     * Efektif yigin limiti: minimum {@value #BASE_STACK_LIMIT}, en yuksek yigin
     * yukseltmesinin limiti kazanir.
     */
    public static int effectiveStackLimit(List<ItemStack> upgradeStacks) {
        if (upgradeStacks == null || upgradeStacks.isEmpty()) {
            return BASE_STACK_LIMIT;
        }
        // Starting from the base means an upgrade below 64 never lowers the limit; upgrades of 32
        // and 256 give 256.
        int limit = BASE_STACK_LIMIT;
        for (int i = 0; i < upgradeStacks.size(); i++) {
            UpgradeKind kind = UpgradeKind.resolve(upgradeStacks.get(i));
            // Stacks that resolve to no kind, or to a non-stack upgrade, leave the limit
            // unchanged.
            if (kind != null && kind.isStackUpgrade()) {
                limit = Math.max(limit, kind.stackLimit());
            }
        }
        return limit;
    }

    /**
     * {@link #effectiveStackLimit(List)} ile ayni kurali dogrudan
     * {@link UpgradeKind} degerleri uzerinde uygular.
     */
    static int effectiveStackLimitForKinds(Iterable<UpgradeKind> kinds) {
        // A null iterable and null elements both fall back to the base limit.
        int limit = BASE_STACK_LIMIT;
        if (kinds == null) {
            return limit;
        }
        for (UpgradeKind kind : kinds) {
            if (kind != null && kind.isStackUpgrade()) {
                limit = Math.max(limit, kind.stackLimit());
            }
        }
        return limit;
    }
}
