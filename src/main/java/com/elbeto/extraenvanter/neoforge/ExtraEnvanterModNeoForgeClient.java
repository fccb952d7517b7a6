package com.elbeto.extraenvanter.neoforge;

import com.elbeto.extraenvanter.client.ExtraEnvanterClient;
import com.elbeto.extraenvanter.client.ModuleInventoryToggleController;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.client.belt.BeltRenderLayer;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * İstemci tarafı NeoForge olayları. {@code @EventBusSubscriber} ile sınıfa işaretlenen tüm
 * {@link SubscribeEvent} metotları NeoForge tarafından otomatik aboneliğe bağlanır.
 *
 * <p>{@code value = Dist.CLIENT} önemlidir: bu sınıfın sunucuda yüklenmesini engeller.
 */
@EventBusSubscriber(modid = "expandedinventory", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ExtraEnvanterModNeoForgeClient {

    /**
     * Holds only static event handlers and is never instantiated.
     */
    private ExtraEnvanterModNeoForgeClient() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup may run off the main thread, so init is queued to run on it.
        event.enqueueWork(ExtraEnvanterClient::init);
        // NeoForge hands the wheel over a screen to the screen's scroll event, never to the raw one.
        NeoForge.EVENT_BUS.addListener(ExtraEnvanterModNeoForgeClient::onScreenMouseScrolled);
    }

    private static void onScreenMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        if (event.getScreen() instanceof AbstractContainerScreen<?> screen
                && ModuleLayoutManager.scrollControlDrawer(screen, event.getMouseX(), event.getMouseY(), event.getScrollDeltaY())) {
            ModuleLayoutManager.applyLayout(screen);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Both player models (wide and slim arms) wear the belt.
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.addLayer(new BeltRenderLayer(renderer));
        }
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Key mappings must be registered during this event or they never reach the controls list.
        event.register(ModuleInventoryToggleController.keyMapping());
    }
}
