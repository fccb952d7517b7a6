package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.PersonalSettingsData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.architectury.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Kisisel ayarlar: tema, menu rengi, cekmece genisligi ve kayitli duzenler, config klasorunde JSON olarak. */
public final class ClientPersonalSettings {
    private static final String FILE_NAME = "expandedinventory-personal.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first access loads the file.
     */
    private static PersonalSettingsData data;

    private ClientPersonalSettings() {}

    public static PersonalSettingsData.Theme theme() { return data().theme(profileId()); }

    public static void setTheme(PersonalSettingsData.Theme theme) {
        data().setTheme(profileId(), theme);
        save();
    }

    /**
     * Includes a previewed color that is not saved yet.
     */
    public static int menuColor() { return data().menuColor(profileId()); }

    public static void setMenuColor(int color) {
        data().setMenuColor(profileId(), color);
        save();
    }

    /**
     * Changes the color in memory only; persistMenuColor writes it to the file.
     */
    public static void previewMenuColor(int color) { data().setMenuColor(profileId(), color); }

    public static void persistMenuColor() { save(); }

    public static int drawerWidthPercent() { return data().drawerWidthPercent(profileId()); }

    /**
     * Changes the width in memory only, clamped to -25..25; persistDrawerWidthPercent writes it
     * to the file.
     */
    public static void previewDrawerWidthPercent(int percent) { data().setDrawerWidthPercent(profileId(), percent); }

    public static void persistDrawerWidthPercent() { save(); }

    public static boolean hasLayout(int slot, int moduleCount) {
        return data().hasLayout(profileId(), slot, moduleCount);
    }

    public static Optional<PersonalSettingsData.SavedLayout> loadLayout(int slot, int moduleCount) {
        return data().loadLayout(profileId(), slot, moduleCount);
    }

    /**
     * Stores the layout's custom positions, crafting panel position and merge groups. The file is
     * written only when PersonalSettingsData accepts the layout.
     */
    public static void saveLayout(int slot, int moduleCount, LayoutData layout) {
        if (data().saveLayout(profileId(), slot, moduleCount, layout.customPositionSnapshot(moduleCount),
                layout.craftingPanelPosition().orElse(null), layout.mergeGroups())) {
            save();
        }
    }

    /**
     * Settings are kept per local player UUID. Without a player the null id selects the "local"
     * profile.
     */
    private static String profileId() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : player.getUUID().toString();
    }

    private static PersonalSettingsData data() {
        if (data == null) {
            data = load();
        }
        return data;
    }

    /**
     * A missing, unreadable or broken file gives default settings.
     */
    private static PersonalSettingsData load() {
        try (Reader reader = Files.newBufferedReader(file())) {
            PersonalSettingsData loaded = GSON.fromJson(reader, PersonalSettingsData.class);
            // An empty file reads as null.
            if (loaded != null) {
                loaded.normalize();
                return loaded;
            }
        } catch (IOException | RuntimeException e) {
            // Falls through to the defaults below.
        }
        return new PersonalSettingsData();
    }

    /**
     * A failed write keeps the settings in memory; the next change writes the file again.
     */
    private static void save() {
        try {
            Files.writeString(file(), GSON.toJson(data()));
        } catch (IOException e) {
            // Nothing else to do; see above.
        }
    }

    private static Path file() {
        return Platform.getConfigFolder().resolve(FILE_NAME);
    }
}
