/*
 * Client entry points: init registers the layout manager and the panel renderer, and
 * registerKeyMappings registers the module-inventory toggle key.
 */
package com.elbeto.extraenvanter.client;

/** Client tarafinin baslangic girisi. */
public final class ExtraEnvanterClient {
    private ExtraEnvanterClient() {}

    public static void init() {
        ModuleLayoutManager.register();

        ModulePanelRenderer.register();
    }

    public static void registerKeyMappings() {
        ModuleInventoryToggleController.register();
    }
}
