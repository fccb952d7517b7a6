package com.elbeto.extraenvanter.neoforge;

import com.elbeto.extraenvanter.client.ExtraEnvanterClient;
import com.elbeto.extraenvanter.client.ModuleInventoryToggleController;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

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
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Key mappings must be registered during this event or they never reach the controls list.
        event.register(ModuleInventoryToggleController.keyMapping());
    }
}
