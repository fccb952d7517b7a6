// Stand-in of Curios' API for the stand-in game: an entity's curio inventory.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosItemHandler {
    /** The slots of one slot type; empty when no such type is registered. */
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}
