// Stand-in of Minecraft's ItemEntity for the stand-in game: a stack lying on the ground.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item;
    private int pickupDelay;

    public ItemEntity(Level level, ItemStack item) {
        super(level);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public void setPickUpDelay(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    /** A player touching the entity on the server picks up what fits in the inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0) return;
        ItemStack stack = getItem();
        int before = stack.getCount();
        if (player.getInventory().add(stack)) {
            player.take(this, before);
            if (stack.isEmpty()) discard();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
    }
}
