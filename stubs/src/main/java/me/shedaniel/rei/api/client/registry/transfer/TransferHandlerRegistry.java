// Stand-in of REI's TransferHandlerRegistry for the stand-in game: where plugins hand REI their transfer handlers.
package me.shedaniel.rei.api.client.registry.transfer;

public interface TransferHandlerRegistry {
    void register(TransferHandler handler);
}
