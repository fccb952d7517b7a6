/*
 * Holds the single packet transport for the mod and registers every packet codec on it. The
 * transport is either supplied through installTransport or built lazily on first use as a
 * NetworkChannelTransport over an Architectury NetworkChannel, and both static fields are shared
 * by every caller. Packet classes reach the bus only through CHANNEL, whose send methods look up
 * the transport on each call. installTransport has to run before register, because register sets
 * the flag that rejects any later replacement.
 */
package com.elbeto.extraenvanter.net;

import dev.architectury.networking.NetworkChannel;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Merkezi paket facade'i. gerçek bus tedarigi {@link PacketTransport} arkasindadir. */
public final class ExtraEnvanterNetwork {

    /** paket gönderimleri icin tutamac. */
    public static final Channel CHANNEL = new Channel();

    /**
     * Null until installTransport or the first transport() call fills it. After that, every send
     * and registration goes through the same instance.
     */
    private static PacketTransport transport;
    /**
     * Set only by register and cleared only by resetForTests. Once it is true, installTransport
     * throws.
     */
    private static boolean registered;

    private ExtraEnvanterNetwork() {
    }

    /** Paketler kaydedildikten sonra tasiyici degistirilemez. */
    public static void installTransport(final PacketTransport replacement) {
        // A send made before register does not set this flag. A transport can therefore still be
        // replaced after packets were sent, as long as register has not run.
        if (registered) {
            throw new IllegalStateException("Paketler zaten kaydedildi; tasiyici artik degistirilemez");
        }
        // A null replacement fails here with a NullPointerException and leaves the previous
        // transport in place.
        transport = Objects.requireNonNull(replacement, "replacement");
    }

    /** varsayilan ham bus'i üreten tek yer. */
    private static PacketTransport transport() {
        // Whichever comes first of register, sendToServer or sendToPlayer builds the default
        // channel here. Later calls reuse it.
        if (transport == null) {
            final NetworkChannel channel = NetworkChannel.create(
                    ResourceLocation.fromNamespaceAndPath("expandedinventory", "main"));
            transport = new NetworkChannelTransport(channel);
        }
        return transport;
    }

    /**
     * kaydedilmis paket tipleri icin tasiyiciya ince sarmalayici. her paketin
     * {@code send(...)} statik giris noktasi sunlari cagirir: client-uclarinda
     * {@code CHANNEL.sendToServer(...)} ve sunucu-uclarinda {@code CHANNEL.sendToPlayer(player, ...)}.
     */
    public static final class Channel {
        /**
         * Private, so CHANNEL stays the only instance.
         */
        private Channel() {
        }

        /** oyuncunun sunucuya gönderdigi paket (client -> server). */
        public <T> void sendToServer(final T message) {
            // Resolves the transport on each call, so a replacement installed before register is
            // picked up by later sends.
            transport().sendToServer(message);
        }

        /** sunucunun belirli bir oyuncuya gönderdigi paket (server -> client). */
        public <T> void sendToPlayer(final ServerPlayer player, final T message) {
            transport().sendToPlayer(player, message);
        }
    }

    /** tüm paket kodeklerini kaydeder. */
    public static void register() {
        // Resolving the transport first means that a transport installed earlier receives all the
        // registrations. If none was installed, the default is created here.
        final PacketTransport transport = transport();
        // The flag is set before the registrations, so installTransport stays locked even if one
        // of the register calls below throws.
        registered = true;
        // Fourteen client-to-server packets are registered first, each with its static encode,
        // decode and handle methods.
        transport.register(PacketTransport.Direction.TO_SERVER, SetModulePositionPacket.class,
                SetModulePositionPacket::encode, SetModulePositionPacket::decode,
                SetModulePositionPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetCustomLayoutPacket.class,
                SetCustomLayoutPacket::encode, SetCustomLayoutPacket::decode,
                SetCustomLayoutPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SaveCustomLayoutPacket.class,
                SaveCustomLayoutPacket::encode, SaveCustomLayoutPacket::decode,
                SaveCustomLayoutPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, LoadCustomLayoutPacket.class,
                LoadCustomLayoutPacket::encode, LoadCustomLayoutPacket::decode,
                LoadCustomLayoutPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, ApplyPersonalLayoutPacket.class,
                ApplyPersonalLayoutPacket::encode, ApplyPersonalLayoutPacket::decode,
                ApplyPersonalLayoutPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetCustomPlacementEnabledPacket.class,
                SetCustomPlacementEnabledPacket::encode, SetCustomPlacementEnabledPacket::decode,
                SetCustomPlacementEnabledPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetMergeGroupPacket.class,
                SetMergeGroupPacket::encode, SetMergeGroupPacket::decode,
                SetMergeGroupPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, ApplyLayoutHistoryPacket.class,
                ApplyLayoutHistoryPacket::encode, ApplyLayoutHistoryPacket::decode,
                ApplyLayoutHistoryPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetCraftingPanelPositionPacket.class,
                SetCraftingPanelPositionPacket::encode, SetCraftingPanelPositionPacket::decode,
                SetCraftingPanelPositionPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetCraftingPanelColorPacket.class,
                SetCraftingPanelColorPacket::encode, SetCraftingPanelColorPacket::decode,
                SetCraftingPanelColorPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, ApplyLayoutPresetPacket.class,
                ApplyLayoutPresetPacket::encode, ApplyLayoutPresetPacket::decode,
                ApplyLayoutPresetPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetModuleColorPacket.class,
                SetModuleColorPacket::encode, SetModuleColorPacket::decode,
                SetModuleColorPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetSelectedColorsPacket.class,
                SetSelectedColorsPacket::encode, SetSelectedColorsPacket::decode,
                SetSelectedColorsPacket::handle);
        transport.register(PacketTransport.Direction.TO_SERVER, SetModuleInventoryEnabledPacket.class,
                SetModuleInventoryEnabledPacket::encode, SetModuleInventoryEnabledPacket::decode,
                SetModuleInventoryEnabledPacket::handle);
        // The last two registrations are the server-to-client packets. Their Direction value is
        // passed along, but NetworkChannelTransport does not forward it to the channel.
        transport.register(PacketTransport.Direction.TO_CLIENT, CorrectModuleSlotCountPacket.class,
                CorrectModuleSlotCountPacket::encode, CorrectModuleSlotCountPacket::decode,
                CorrectModuleSlotCountPacket::handle);
        transport.register(PacketTransport.Direction.TO_CLIENT, SyncBeltDataPacket.class,
                SyncBeltDataPacket::encode, SyncBeltDataPacket::decode,
                SyncBeltDataPacket::handle);
    }

    /**
     * Clears both static fields, so the next transport() call builds a fresh default channel and
     * installTransport is accepted again.
     */
    static void resetForTests() {
        transport = null;
        registered = false;
    }
}
