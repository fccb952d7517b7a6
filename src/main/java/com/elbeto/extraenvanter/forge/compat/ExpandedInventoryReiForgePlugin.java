package com.elbeto.extraenvanter.forge.compat;

import com.elbeto.extraenvanter.compat.rei.ExpandedInventoryReiPlugin;

import me.shedaniel.rei.forge.REIPluginClient;

/**
 * REI plugin entrypoint.
 */
@REIPluginClient
public final class ExpandedInventoryReiForgePlugin extends ExpandedInventoryReiPlugin {
}
