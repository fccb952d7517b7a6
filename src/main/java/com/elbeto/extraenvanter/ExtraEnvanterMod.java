package com.elbeto.extraenvanter;

import com.elbeto.extraenvanter.command.ExtraEnvanterCommands;
import com.elbeto.extraenvanter.net.ExtraEnvanterNetwork;
import com.elbeto.extraenvanter.net.ModuleCountCorrectionSync;
import com.elbeto.extraenvanter.registry.ModCreativeTabs;
import com.elbeto.extraenvanter.registry.ModItems;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point of the mod, called by the platform start-up class.
 */
public final class ExtraEnvanterMod {
    /**
     * Shared logger of the mod.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("expandedinventory");

    private ExtraEnvanterMod() {
    }

    /**
     * Runs every common registration once, during mod construction. Items come before the creative
     * tab that lists them, and the packets before the tick hook that sends one of them. The packet
     * transport must already be installed.
     */
    public static void init() {
        ModItems.register();
        ModCreativeTabs.register();
        ExtraEnvanterNetwork.register();
        ExtraEnvanterCommands.register();
        ModuleCountCorrectionSync.register();
    }
}
