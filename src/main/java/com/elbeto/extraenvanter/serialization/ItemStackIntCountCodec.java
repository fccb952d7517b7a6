/*
 * Saves and loads item stacks as NBT, keeping the real stack size outside the vanilla encoding.
 * Vanilla code only ever sees a copy with count 1, and the actual count is written to or read from
 * a separate int, with the older "Count" key accepted on load.
 */
package com.elbeto.extraenvanter.serialization;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class ItemStackIntCountCodec {
    private static final String COUNT_KEY = "count";
    private static final String LEGACY_COUNT_KEY = "Count";

    private ItemStackIntCountCodec() {
    }

    public static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }

        // Encode a single item through the vanilla codec, then store the real count separately
        CompoundTag tag = (CompoundTag) stack.copyWithCount(1).saveOptional(registries);
        // This int replaces the count of 1 written above, so large stack sizes survive the round
        // trip.
        tag.putInt(COUNT_KEY, stack.getCount());
        return tag;
    }

    public static ItemStack load(CompoundTag tag, HolderLookup.Provider registries) {
        int count = readCount(tag);
        // A missing string id or a count of zero or below, such as a "count" of 0, gives EMPTY
        // without parsing.
        if (count <= 0 || !tag.contains("id", Tag.TAG_STRING)) {
            return ItemStack.EMPTY;
        }

        // The copy leaves the caller's tag unchanged, and forcing the count to 1 mirrors what save
        // wrote.
        CompoundTag vanillaTag = tag.copy();
        vanillaTag.putInt(COUNT_KEY, 1);
        ItemStack stack = ItemStack.parseOptional(registries, vanillaTag);
        if (!stack.isEmpty()) {
            stack.setCount(count);
        }

        return stack;
    }

    private static int readCount(CompoundTag tag) {
        // TAG_ANY_NUMERIC also accepts byte or short counts. The newer key wins over the legacy
        // one, and if neither is present the count is 1.
        if (tag.contains(COUNT_KEY, Tag.TAG_ANY_NUMERIC)) {
            return tag.getInt(COUNT_KEY);
        }

        if (tag.contains(LEGACY_COUNT_KEY, Tag.TAG_ANY_NUMERIC)) {
            return tag.getInt(LEGACY_COUNT_KEY);
        }

        return 1;
    }

    /**
     * These overloads use RegistryAccess.EMPTY, so no registry lookups are available.
     */
    public static CompoundTag save(ItemStack stack) {
        return save(stack, RegistryAccess.EMPTY);
    }

    public static ItemStack load(CompoundTag tag) {
        return load(tag, RegistryAccess.EMPTY);
    }
}
