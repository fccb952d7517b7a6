/*
 * Holds the state of one item pickup per thread. begin stores the item entity and player,
 * recordInventoryAdd adds the amount placed into modules and the vanilla add outcome, and end
 * clears the state and may report the pickup. Calls must run begin, record, then end on one
 * thread; a new begin replaces any unfinished state.
 */
package com.elbeto.extraenvanter.logic;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Bir esya alma islemi suresince (thread basina) alinan esyayi, oyuncuyu ve
 * modullere yerlestirilen miktari tutar.
 */
public final class ItemPickupContext {
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    private ItemPickupContext() {
    }

    public static void begin(ItemEntity alimSahibi, Player oyuncu) {
        CURRENT.set(new State(alimSahibi, oyuncu));
    }

    public static boolean matches(Player oyuncu) {
        State state = CURRENT.get();
        return state != null && state.oyuncu == oyuncu;
    }

    public static void recordInventoryAdd(int modullereYerlestirilen, boolean vanillaSonucu) {
        State state = CURRENT.get();
        if (state == null) {
            return;
        }
        // Negative amounts count as zero and amounts add up across calls, while the vanilla flags
        // keep only the latest call's outcome.
        state.modullereYerlestirilen += Math.max(0, modullereYerlestirilen);
        state.vanillaYerlesimiDenendi = true;
        state.vanillaYerlesimiBasarili = vanillaSonucu;
    }

    public static void end(ItemEntity alimSahibi, Player oyuncu) {
        State state = CURRENT.get();
        // Removed before the checks, so an end with a mismatched entity or player still leaves no
        // state on the thread.
        CURRENT.remove();
        if (state == null || state.alimSahibi != alimSahibi || state.oyuncu != oyuncu) {
            return;
        }
        // Vanilla ekleme basarisiz olsa da modullere yerlestirilen miktar icin alma bildirilir.
        if (state.modullereYerlestirilen > 0
                && !alimSahibi.getItem().isEmpty()
                && state.vanillaYerlesimiDenendi
                && !state.vanillaYerlesimiBasarili) {
            // Reports only the module amount, and only when vanilla reported failure and the
            // entity still holds items.
            oyuncu.take(alimSahibi, state.modullereYerlestirilen);
        }
    }

    private static final class State {
        private final ItemEntity alimSahibi;
        private final Player oyuncu;
        private int modullereYerlestirilen;
        private boolean vanillaYerlesimiDenendi;
        private boolean vanillaYerlesimiBasarili;

        private State(ItemEntity alimSahibi, Player oyuncu) {
            this.alimSahibi = alimSahibi;
            this.oyuncu = oyuncu;
        }
    }
}
