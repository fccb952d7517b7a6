// Stand-in of REI's EntryStack for the stand-in game: one entry of REI's list, a value of an entry type.
package me.shedaniel.rei.api.common.entry;

import me.shedaniel.rei.api.common.entry.type.EntryType;

public interface EntryStack<T> {
    EntryType<T> getType();

    T getValue();

    static <T> EntryStack<T> of(EntryType<T> type, T value) {
        return new EntryStack<>() {
            @Override public EntryType<T> getType() { return type; }
            @Override public T getValue() { return value; }
        };
    }
}
