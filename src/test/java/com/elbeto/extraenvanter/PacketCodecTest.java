/*
 * Checks each wire format by writing the expected bytes by hand with FriendlyByteBuf. The test
 * decodes them with the packet's static decode, then encodes the result again. assertRoundTrip
 * needs the decoder to consume every byte and the re-encoded bytes to equal the hand-written ones.
 * A field added or reordered on only one side therefore fails. Malformed input is written the same
 * way and must make decode throw. Each test calls game() before touching any packet.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.logic.LayoutPreset;
import com.elbeto.extraenvanter.net.ApplyLayoutHistoryPacket;
import com.elbeto.extraenvanter.net.ApplyLayoutPresetPacket;
import com.elbeto.extraenvanter.net.ApplyPersonalLayoutPacket;
import com.elbeto.extraenvanter.net.CorrectModuleSlotCountPacket;
import com.elbeto.extraenvanter.net.SetCraftingPanelColorPacket;
import com.elbeto.extraenvanter.net.SetCraftingPanelPositionPacket;
import com.elbeto.extraenvanter.net.SetCustomLayoutPacket;
import com.elbeto.extraenvanter.net.SetCustomPlacementEnabledPacket;
import com.elbeto.extraenvanter.net.SetMergeGroupPacket;
import com.elbeto.extraenvanter.net.SetModuleColorPacket;
import com.elbeto.extraenvanter.net.SetModuleInventoryEnabledPacket;
import com.elbeto.extraenvanter.net.SetModulePositionPacket;
import com.elbeto.extraenvanter.net.SetSelectedColorsPacket;
import com.elbeto.extraenvanter.net.SyncBeltDataPacket;
import com.elbeto.extraenvanter.serialization.ItemStackIntCountCodec;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Each registered packet decodes what its encoder writes, and each decoder refuses what it must. */
class PacketCodecTest extends GameTestSupport {
    /**
     * Copies the readable bytes starting at the reader index without advancing it, so the same
     * buffer can still be decoded afterwards.
     */
    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.unwrap().getBytes(buf.unwrap().readerIndex(), bytes);
        return bytes;
    }

    private static FriendlyByteBuf written(Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        return buf;
    }

    /** Decodes the written bytes completely, and encoding the packet again gives the same bytes. */
    private static <T> T assertRoundTrip(Consumer<FriendlyByteBuf> writer, Function<FriendlyByteBuf, T> decoder,
                                         BiConsumer<T, FriendlyByteBuf> encoder) {
        // The expected bytes are copied before decoding, because decoding moves the reader index
        // to the end.
        FriendlyByteBuf buf = written(writer);
        byte[] expected = bytes(buf);
        T packet = decoder.apply(buf);
        assertEquals(0, buf.readableBytes());
        assertArrayEquals(expected, bytes(written(again -> encoder.accept(packet, again))));
        return packet;
    }

    /**
     * Writes a varint count of triples, then for each entry a varint module index with x and y as
     * fixed four-byte ints, so negative coordinates such as -5 are allowed.
     */
    private static void writePixels(FriendlyByteBuf buf, int... indexXY) {
        buf.writeVarInt(indexXY.length / 3);
        for (int i = 0; i < indexXY.length; i += 3) {
            buf.writeVarInt(indexXY[i]).writeInt(indexXY[i + 1]).writeInt(indexXY[i + 2]);
        }
    }

    /**
     * Group cells use varints for all three of module, column and row, after a varint cell count.
     */
    private static void writeGroup(FriendlyByteBuf buf, int... moduleColumnRow) {
        buf.writeVarInt(moduleColumnRow.length / 3);
        for (int value : moduleColumnRow) buf.writeVarInt(value);
    }

    @Test
    void fixedFieldPacketsRoundTrip() {
        game();
        // Module 3 goes to the right edge, column 1, row 2, written as varint, enum, varint,
        // varint.
        assertRoundTrip(buf -> buf.writeVarInt(3).writeEnum(LayoutData.Edge.RIGHT).writeVarInt(1).writeVarInt(2),
                SetModulePositionPacket::decode, SetModulePositionPacket::encode);
        assertRoundTrip(buf -> buf.writeBoolean(true), SetCustomPlacementEnabledPacket::decode, SetCustomPlacementEnabledPacket::encode);
        assertRoundTrip(buf -> buf.writeInt(-40).writeInt(75), SetCraftingPanelPositionPacket::decode, SetCraftingPanelPositionPacket::encode);
        assertRoundTrip(buf -> buf.writeInt(0xFF112233), SetCraftingPanelColorPacket::decode, SetCraftingPanelColorPacket::encode);
        assertRoundTrip(buf -> buf.writeEnum(LayoutPreset.ALL_RIGHT), ApplyLayoutPresetPacket::decode, ApplyLayoutPresetPacket::encode);
        assertRoundTrip(buf -> buf.writeVarInt(4).writeInt(0x80FF0000), SetModuleColorPacket::decode, SetModuleColorPacket::encode);
        assertRoundTrip(buf -> buf.writeBoolean(false), SetModuleInventoryEnabledPacket::decode, SetModuleInventoryEnabledPacket::encode);
        assertRoundTrip(buf -> buf.writeVarInt(7).writeVarInt(52).writeVarInt(300),
                CorrectModuleSlotCountPacket::decode, CorrectModuleSlotCountPacket::encode);

        ItemStack belt = stack("expandedinventory:belt_gold", 1);
        // A belt stack saved as NBT through ItemStackIntCountCodec must decode and re-encode to
        // the same tag bytes.
        assertRoundTrip(buf -> buf.writeNbt(ItemStackIntCountCodec.save(belt)), SyncBeltDataPacket::decode, SyncBeltDataPacket::encode);
        // A null tag decodes to a packet that encodes exactly like one built with ItemStack.EMPTY.
        FriendlyByteBuf noTag = written(buf -> buf.writeNbt(null));
        assertArrayEquals(bytes(written(buf -> SyncBeltDataPacket.encode(new SyncBeltDataPacket(ItemStack.EMPTY), buf))),
                bytes(written(buf -> SyncBeltDataPacket.encode(SyncBeltDataPacket.decode(noTag), buf))));
    }

    @Test
    void layoutPacketsRoundTripAndRefuseBadCountsAndIndices() {
        game();
        assertRoundTrip(buf -> writePixels(buf, 0, 10, -5, 4, 20, 30), SetCustomLayoutPacket::decode, SetCustomLayoutPacket::encode);
        assertRoundTrip(buf -> writePixels(buf), SetCustomLayoutPacket::decode, SetCustomLayoutPacket::encode);
        // An empty list round-trips, but a bare count of 7 with nothing after it must be refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SetCustomLayoutPacket.decode(written(buf -> buf.writeVarInt(7))));

        // Pixels for modules 1 and 5, a present crafting position (8,9), then one group that joins
        // modules 1 and 5 side by side.
        assertRoundTrip(buf -> {
            writePixels(buf, 1, 3, 4, 5, -6, 7);
            buf.writeBoolean(true).writeInt(8).writeInt(9);
            buf.writeVarInt(1);
            writeGroup(buf, 1, 0, 0, 5, 1, 0);
        }, ApplyPersonalLayoutPacket::decode, ApplyPersonalLayoutPacket::encode);
        // Refused cases: an empty pixel list, module index 6, module 2 listed twice, a group count
        // of 4 with no groups after it, and a one-cell group.
        assertThrows(IllegalArgumentException.class, () -> ApplyPersonalLayoutPacket.decode(written(buf -> writePixels(buf))));
        assertThrows(IllegalArgumentException.class, () -> ApplyPersonalLayoutPacket.decode(written(buf -> writePixels(buf, 6, 0, 0))));
        assertThrows(IllegalArgumentException.class, () -> ApplyPersonalLayoutPacket.decode(written(buf -> writePixels(buf, 2, 0, 0, 2, 1, 1))));
        assertThrows(IllegalArgumentException.class, () -> ApplyPersonalLayoutPacket.decode(written(buf -> {
            writePixels(buf, 0, 0, 0);
            buf.writeBoolean(false).writeVarInt(4);
        })));
        assertThrows(IllegalArgumentException.class, () -> ApplyPersonalLayoutPacket.decode(written(buf -> {
            writePixels(buf, 0, 0, 0);
            buf.writeBoolean(false).writeVarInt(1);
            writeGroup(buf, 0, 0, 0);
        })));

        // Two grid entries of module, edge, column and row, one pixel entry, two flags, and then
        // zero groups.
        Consumer<FriendlyByteBuf> history = buf -> {
            buf.writeVarInt(2);
            buf.writeVarInt(0).writeEnum(LayoutData.Edge.LEFT).writeVarInt(0).writeVarInt(1);
            buf.writeVarInt(3).writeEnum(LayoutData.Edge.RIGHT).writeVarInt(1).writeVarInt(0);
            writePixels(buf, 2, 11, 12);
            buf.writeBoolean(true).writeBoolean(false);
            buf.writeVarInt(0);
        };
        assertRoundTrip(history, ApplyLayoutHistoryPacket::decode, ApplyLayoutHistoryPacket::encode);
        // Refused cases: no grid entries, module 1 given twice, and a pixel entry for module 9.
        assertThrows(IllegalArgumentException.class, () -> ApplyLayoutHistoryPacket.decode(written(buf -> buf.writeVarInt(0))));
        assertThrows(IllegalArgumentException.class, () -> ApplyLayoutHistoryPacket.decode(written(buf -> {
            buf.writeVarInt(2);
            buf.writeVarInt(1).writeEnum(LayoutData.Edge.LEFT).writeVarInt(0).writeVarInt(0);
            buf.writeVarInt(1);
        })));
        assertThrows(IllegalArgumentException.class, () -> ApplyLayoutHistoryPacket.decode(written(buf -> {
            buf.writeVarInt(1);
            buf.writeVarInt(0).writeEnum(LayoutData.Edge.LEFT).writeVarInt(0).writeVarInt(0);
            writePixels(buf, 9, 0, 0);
        })));
    }

    @Test
    void mergeAndColorSelectionPacketsKeepTheirLimits() {
        game();
        assertRoundTrip(buf -> {
            // A leading varint 2 comes before a two-cell group of modules 2 and 3.
            buf.writeVarInt(2);
            writeGroup(buf, 2, 0, 0, 3, 1, 0);
        }, SetMergeGroupPacket::decode, SetMergeGroupPacket::encode);
        // With nine zero cells, decode still reads all 27 varints and leaves nothing unread, but
        // it keeps only six. The re-encode is therefore 1 leading byte + 1 count byte + 6 cells ×
        // 3 one-byte varints = 20 bytes.
        FriendlyByteBuf nine = written(buf -> {
            buf.writeVarInt(0);
            writeGroup(buf, new int[27]);
        });
        SetMergeGroupPacket clamped = SetMergeGroupPacket.decode(nine);
        assertEquals(0, nine.readableBytes());
        assertEquals(1 + 1 + 6 * 3, bytes(written(buf -> SetMergeGroupPacket.encode(clamped, buf))).length);

        // The count is 3, the module indices are 6, 0 and 2, and then come a four-byte color and a
        // flag.
        assertRoundTrip(buf -> buf.writeVarInt(3).writeVarInt(6).writeVarInt(0).writeVarInt(2).writeInt(0xFF00FF00).writeBoolean(true),
                SetSelectedColorsPacket::decode, SetSelectedColorsPacket::encode);
        // Refused with DecoderException: count 0, count 8, index 1 given twice, and index 7. Index
        // 6, accepted above, is the largest index shown to pass.
        assertThrows(io.netty.handler.codec.DecoderException.class, () -> SetSelectedColorsPacket.decode(written(buf -> buf.writeVarInt(0))));
        assertThrows(io.netty.handler.codec.DecoderException.class, () -> SetSelectedColorsPacket.decode(written(buf -> buf.writeVarInt(8))));
        assertThrows(io.netty.handler.codec.DecoderException.class,
                () -> SetSelectedColorsPacket.decode(written(buf -> buf.writeVarInt(2).writeVarInt(1).writeVarInt(1))));
        assertThrows(io.netty.handler.codec.DecoderException.class,
                () -> SetSelectedColorsPacket.decode(written(buf -> buf.writeVarInt(1).writeVarInt(7))));
    }
}
