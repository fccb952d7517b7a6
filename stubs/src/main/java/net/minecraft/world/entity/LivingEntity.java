// Stand-in of Minecraft's LivingEntity for the stand-in game.
package net.minecraft.world.entity;

import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    /** The armour slot an item goes to, the main hand otherwise. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        return equipable != null ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    /** The pickup animation of an entity taken by this one; nothing is animated here. */
    public void take(Entity entity, int amount) {
    }
    private final java.util.List<String> activeEffects = new java.util.ArrayList<>();

    public boolean hasActiveEffects() {
        return !activeEffects.isEmpty();
    }

    public void addEffect(String effect) {
        activeEffects.add(effect);
    }
}
