/*
 * Bootstraps the mod on NeoForge. The constructor installs platform hooks for finding and
 * equipping the accessory belt, asks Curios for a belt slot when Curios is present, and installs a
 * NeoForge packet transport on the expandedinventory:main channel. Only after all of that does it
 * call the shared initialisation.
 */
package com.elbeto.extraenvanter.neoforge;

import com.elbeto.extraenvanter.ExtraEnvanterMod;
import com.elbeto.extraenvanter.belt.AccessorySlotCompat;
import com.elbeto.extraenvanter.belt.neoforge.AccessorySlotCompatImpl;
import com.elbeto.extraenvanter.neoforge.net.NeoForgePacketTransport;
import com.elbeto.extraenvanter.net.ExtraEnvanterNetwork;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import top.theillusivec4.curios.api.SlotTypeMessage;

/** NeoForge üzerinde, ortak giriş noktasını çağıran platform başlangıç sınıfı. */
@Mod("expandedinventory")
public final class ExtraEnvanterModNeoForge {

    public ExtraEnvanterModNeoForge(IEventBus modEventBus) {
        AccessorySlotCompat.install(
                AccessorySlotCompatImpl::findAccessoryBelt,
                AccessorySlotCompatImpl::tryEquipBelt);
        registerCuriosBeltSlot();
        ExtraEnvanterNetwork.installTransport(new NeoForgePacketTransport(
                ResourceLocation.fromNamespaceAndPath("expandedinventory", "main")));
        ExtraEnvanterMod.init();
    }

    private static void registerCuriosBeltSlot() {
        // When Curios is not loaded, no message is sent. Otherwise one slot type named belt with
        // size 1 is requested, and the supplier builds that message lazily.
        if (!ModList.get().isLoaded("curios")) return;
        InterModComms.sendTo("curios", "register_type",
                () -> new SlotTypeMessage.Builder("belt").size(1).build());
    }
}
