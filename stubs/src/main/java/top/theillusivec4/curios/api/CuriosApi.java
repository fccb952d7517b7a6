// Stand-in of Curios' API for the stand-in game: slot types from IMC, curio slots per entity, synced to the client.
package top.theillusivec4.curios.api;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Slot types come from the "register_type" IMC messages Curios receives; each entity gets its own
 * empty slots of every registered type the first time they are asked for.
 */
public final class CuriosApi {
    /** Slot type identifier to slot count, in registration order. */
    private static final Map<String, Integer> SLOT_TYPES = new LinkedHashMap<>();
    /** The curio slots of each entity, kept while the entity is reachable. */
    private static final Map<LivingEntity, CuriosInventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    /**
     * Called by the stand-in loader with each IMC message sent to "curios". A "register_type"
     * message adds its slot type; a second message for the same type keeps the larger size.
     * Other methods are ignored.
     */
    public static synchronized void receiveImc(String method, Object message) {
        if ("register_type".equals(method) && message instanceof SlotTypeMessage type) {
            SLOT_TYPES.merge(type.getIdentifier(), type.getSize(), Math::max);
        }
    }

    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new CuriosInventory()));
    }

    /**
     * Curios' sync of an entity's curio slots to the client: the stand-in game calls this after
     * each tick with the server player and its client copy. Only stacks that differ are copied.
     */
    public static synchronized void syncToClient(LivingEntity serverEntity, LivingEntity clientEntity) {
        CuriosInventory source = INVENTORIES.get(serverEntity);
        if (source == null) {
            return;
        }
        source.handlers.forEach((identifier, handler) -> {
            IDynamicStackHandler from = handler.getStacks();
            IDynamicStackHandler to = getCuriosInventory(clientEntity).get().getStacksHandler(identifier).get().getStacks();
            for (int slot = 0; slot < from.getSlots(); slot++) {
                if (!ItemStack.matches(from.getStackInSlot(slot), to.getStackInSlot(slot))) {
                    to.setStackInSlot(slot, from.getStackInSlot(slot).copy());
                }
            }
        });
    }

    private static synchronized Optional<Integer> slotTypeSize(String identifier) {
        return Optional.ofNullable(SLOT_TYPES.get(identifier));
    }

    private static final class CuriosInventory implements ICuriosItemHandler {
        private final Map<String, ICurioStacksHandler> handlers = new LinkedHashMap<>();

        @Override
        public synchronized Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
            ICurioStacksHandler handler = handlers.get(identifier);
            if (handler == null) {
                Optional<Integer> size = slotTypeSize(identifier);
                if (size.isEmpty()) {
                    return Optional.empty();
                }
                handler = new StacksHandler(size.get());
                handlers.put(identifier, handler);
            }
            return Optional.of(handler);
        }
    }

    private static final class StacksHandler implements ICurioStacksHandler {
        private final DynamicStackHandler stacks;

        StacksHandler(int size) {
            this.stacks = new DynamicStackHandler(size);
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }
    }

    private static final class DynamicStackHandler implements IDynamicStackHandler {
        private final ItemStack[] stacks;

        DynamicStackHandler(int size) {
            this.stacks = new ItemStack[size];
            Arrays.fill(this.stacks, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
